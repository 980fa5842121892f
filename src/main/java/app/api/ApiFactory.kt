/*
 * Turns a version response from the service into a set of client components. createApi first
 * rebuilds an AIDLVersion from the response's JSON by reflection and maps its feature list to
 * handler objects. Those handlers and the caller's arguments go into an ApiComponents.Builder,
 * whose per-component configs give the client and service versions that each construction step
 * checks. One RequestAdapter and one InstallSettingsImpl are built first, because every request,
 * command, installer and provider object built after them takes both.
 */
package app.api

import android.content.Context
import annotations.FieldName
import app.components.ApiComponents
import app.delete.DeleteRequest
import app.feature.CrossPost
import app.feature.Favoritable
import app.feature.Homeable
import app.feature.InAppBrowser
import app.feature.Indexable
import app.feature.Installable
import app.feature.Loggable
import app.feature.Preloadable
import app.feature.SdkFeature
import app.feature.Viewable
import install.IgniteInstaller
import app.install.Installer
import install.InstallerBase
import app.log.LogRequest
import app.params.InstallSettingsParams
import app.provider.ProviderRequest
import app.read.ReadRequest
import app.reauth.ReAuthCommand
import app.request.RequestAdapter
import app.session.InstallSettings
import app.session.InstallSettingsImpl
import app.write.WriteRequest
import com.welsavel.ignite.cl.aidl.internal.models.AIDLVersion
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.IgniteServiceApi
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * Holds no state, so each createApi call builds a fresh set of components that shares nothing with
 * earlier calls.
 */
class ApiFactory {

    /**
     * Order matters: the version JSON is parsed before the builder is filled, and the adapter and
     * settings exist before the objects that take them.
     */
    fun createApi(
        api: IgniteServiceApi,
        versionResponseString: String,
        context: Context,
        connectCallback: InstallSettings.ConnectCallback,
        version: String?,
        clientSecret: String
    ): ApiComponents {
        val kClass = AIDLVersion::class
        // The response is unwrapped to its inner JSON string first; JSONObject throws
        // JSONException if that string is not a JSON object.
        val data = Data.fromJson(versionResponseString).jsonData
        val json = JSONObject(data)
        val props = kClass.memberProperties
        val invokable = kClass.primaryConstructor
        // Constructor arguments are read from the JSON, keyed by @FieldName or the property name
        val params = invokable?.parameters?.map { parameter ->
            val property = props.find { it.name == parameter.name }
            // A constructor parameter with no property of the same name gets null.
            when (property) {
                null -> null
                else -> {

                    // The key comes from a @FieldName annotation on the backing field, so a
                    // property without a backing field always falls back to its own name.
                    val fieldName = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value
                    val key = fieldName ?: property.name
                    val type = property.returnType
                    when (type) {
                        // For the four non-null types, org.json's getters throw JSONException when
                        // the key is missing or its value cannot be converted.
                        Boolean::class.createType() -> json.getBoolean(key)
                        Int::class.createType() -> json.getInt(key)
                        String::class.createType() -> json.getString(key)
                        Double::class.createType() -> json.getDouble(key)
                        String::class.createType().withNullability(true) -> json.getStringOrNull(key)
                        Int::class.createType().withNullability(true) -> json.getIntOrNull(key)
                        Double::class.createType().withNullability(true) -> json.getDoubleOrNull(key)
                        Boolean::class.createType().withNullability(true) -> json.getBooleanOrNull(key)
                        else -> {

                            // This is true when the property's erased class is List or a supertype
                            // of it.
                            val isList = property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)
                            if(isList) {
                                val genericType: Type? = property.javaGetter?.genericReturnType
                                if (genericType is ParameterizedType) {
                                    // The cast needs the first type argument to be a plain Class;
                                    // any other Type kind throws ClassCastException.
                                    val typeArg = genericType.actualTypeArguments.first() as Class<*>
                                    when {
                                        // isAssignableFrom also matches supertypes here, so an
                                        // element class of CharSequence takes the string-list
                                        // path.
                                        typeArg.isAssignableFrom(String::class.java) -> json.getStringListOrNull(key)
                                        typeArg.isAssignableFrom(java.lang.Integer::class.java) -> json.getIntListOrNull(key)
                                        else -> {
                                            val result = mutableListOf<Any?>()
                                            // A missing key makes optJSONArray return null, so the
                                            // parameter is null; an empty array yields an empty
                                            // list.
                                            json.optJSONArray(key)?.run {
                                                val length = length()
                                                if(length > 0) {
                                                    for(index in 0 until length) {
                                                        // Each element must itself be a JSON object. It is
                                                        // serialized again and handed to fromJson together
                                                        // with the element class.
                                                        val element = getJSONObject(index)
                                                        result.add(fromJson(element.toString(), typeArg.kotlin))
                                                    }
                                                }
                                                result
                                            }
                                        }
                                    }
                                } else null
                            } else if(!json.isNull(key)) {
                                fromJson(
                                    json.getJSONObject(key).toString(),
                                    property.returnType.jvmErasure
                                )
                            } else null
                        }
                    }
                }
            }
        }?.toTypedArray()

        // The JSONException is thrown only when AIDLVersion has no primary constructor. With a
        // null params array the constructor is called with no arguments.
        val aidlVersion = kClass.primaryConstructor?.call(* params ?: arrayOf()) ?: throw JSONException("Unable to parse json")
        val featureHandlers = aidlVersion.features
            ?.map { feature ->
                val sdkFeature = try {
                    // valueOf matches the exact constant name, so "Viewable" gives a Viewable
                    // handler, while a name it does not know, or a name in different case, throws
                    // and is mapped to null.
                    SdkFeature.valueOf(feature.type)
                } catch (e: IllegalArgumentException) {
                    null
                }
                // Unknown features drop out through filterNotNull. If the parsed features list is
                // null, featureHandlers is null as well.
                sdkFeature?.let {
                    when (it) {
                        SdkFeature.InAppBrowser -> InAppBrowser(feature.versionCode, feature.description)
                        SdkFeature.Viewable -> Viewable(feature.versionCode, feature.description)
                        SdkFeature.Indexable -> Indexable(feature.versionCode, feature.description)
                        SdkFeature.Installable -> Installable(feature.versionCode, feature.description)
                        SdkFeature.Favoritable -> Favoritable(feature.versionCode, feature.description)
                        SdkFeature.Homeable -> Homeable(feature.versionCode, feature.description)
                        SdkFeature.Preloadable -> Preloadable(feature.versionCode, feature.description)
                        SdkFeature.Loggable -> Loggable(feature.versionCode, feature.description)
                        SdkFeature.CrossPost -> CrossPost(feature.versionCode, feature.description)
                    }
                }
            }?.filterNotNull()

        val builder = ApiComponents.Builder()
        // The init lambda has the builder as its receiver, so its assignments fill the client
        // fields on that builder.
        val init: ApiComponents.Builder.() -> Unit = {
            this.clientFeatures = featureHandlers
            this.clientApi = api
            this.clientAppContext = context
            this.clientConnectCallback = connectCallback
            this.clientToken = version
            this.clientSecret = clientSecret
        }
        // The per-component configs below are read only after init has set these client fields.
        builder.init()

        val requestAdapterConfig = builder.requestAdapterConfig
        // Both versions must be above 1 for the first branch. For example, client 2 with service 1
        // takes the else branch. Either branch gives a RequestAdapter over the config's api.
        val requestAdapter = if (requestAdapterConfig.clientVersion > 1 && requestAdapterConfig.serviceVersion > 1) {
            RequestAdapter(requestAdapterConfig.api)
        } else {
            RequestAdapter(requestAdapterConfig.api)
        }

        val installSettingsConfig = builder.installSettingsConfig
        val installSettingsParams = InstallSettingsParams(
            requestAdapter,
            installSettingsConfig.api,
            installSettingsConfig.context,
            installSettingsConfig.connectCallback,
            installSettingsConfig.version,
            installSettingsConfig.clientSecret
        )
        // The Context and connect callback are held only through WeakReference, so the settings
        // object never keeps them from being garbage-collected, and get() can return null once
        // they are cleared.
        val installSettings = if (installSettingsConfig.clientVersion > 1 && installSettingsConfig.serviceVersion > 1) {
            InstallSettingsImpl(
                installSettingsParams.requestHandler,
                installSettingsParams.api,
                WeakReference(installSettingsParams.context),
                WeakReference(installSettingsParams.connectCallback),
                installSettingsParams.version,
                installSettingsParams.clientSecret
            )
        } else {
            InstallSettingsImpl(
                installSettingsParams.requestHandler,
                installSettingsParams.api,
                WeakReference(installSettingsParams.context),
                WeakReference(installSettingsParams.connectCallback),
                installSettingsParams.version,
                installSettingsParams.clientSecret
            )
        }

        val readRequestConfig = builder.readRequestConfig
        // Read, write, log, delete and re-auth objects all receive the same requestAdapter and
        // installSettings instance built above.
        val readRequestInfrastructure = if (readRequestConfig.clientVersion > 1 && readRequestConfig.serviceVersion > 1) {
            ReadRequest(readRequestConfig.api, requestAdapter, installSettings)
        } else {
            ReadRequest(readRequestConfig.api, requestAdapter, installSettings)
        }

        val writeRequestConfig = builder.writeRequestConfig
        val writeRequestInfrastructure = if (writeRequestConfig.clientVersion > 1 && writeRequestConfig.serviceVersion > 1) {
            WriteRequest(writeRequestConfig.api, requestAdapter, installSettings)
        } else {
            WriteRequest(writeRequestConfig.api, requestAdapter, installSettings)
        }

        val logRequestConfig = builder.logRequestConfig
        val logRequestInfrastructure = if (logRequestConfig.clientVersion > 1 && logRequestConfig.serviceVersion > 1) {
            LogRequest(logRequestConfig.api, requestAdapter, installSettings)
        } else {
            LogRequest(logRequestConfig.api, requestAdapter, installSettings)
        }

        val deleteRequestConfig = builder.deleteRequestConfig
        val deleteRequestInfrastructure = if (deleteRequestConfig.clientVersion > 1 && deleteRequestConfig.serviceVersion > 1) {
            DeleteRequest(deleteRequestConfig.api, requestAdapter, installSettings)
        } else {
            DeleteRequest(deleteRequestConfig.api, requestAdapter, installSettings)
        }

        val reAuthCommandConfig = builder.reAuthCommandConfig
        val reAuthCommand = if (reAuthCommandConfig.clientVersion > 1 && reAuthCommandConfig.serviceVersion > 1) {
            ReAuthCommand(reAuthCommandConfig.api, requestAdapter, installSettings)
        } else {
            ReAuthCommand(reAuthCommandConfig.api, requestAdapter, installSettings)
        }

        val installerConfig = builder.installerConfig
        // Every branch builds an IgniteInstaller (InstallerBase is abstract); the version checks are
        // kept alike for every component.
        val installerBase: Installer = if (installerConfig.clientVersion > 1 && installerConfig.serviceVersion > 1) {
            if (installerConfig.clientVersion >= 2 && installerConfig.serviceVersion >= 2) {
                IgniteInstaller(installerConfig.api, requestAdapter, installSettings)
            } else {
                IgniteInstaller(installerConfig.api, requestAdapter, installSettings)
            }
        } else {
            IgniteInstaller(installerConfig.api, requestAdapter, installSettings)
        }

        val providerRequestConfig = builder.providerRequestConfig
        // Only when both versions are below 1 does the provider get a null api and null settings.
        // Client 0 with service 0 gives ProviderRequest(null, requestAdapter, null), while client
        // 0 with service 2 gets the full arguments.
        val providerRequest = if (providerRequestConfig.clientVersion < 1 && providerRequestConfig.serviceVersion < 1) {
            ProviderRequest(null, requestAdapter, null)
        } else {
            ProviderRequest(providerRequestConfig.api, requestAdapter, installSettings)
        }

        // The argument order must follow ApiComponents' constructor, which takes the shared
        // adapter and settings ahead of the seven built objects.
        return ApiComponents(
            requestAdapter,
            installSettings,
            readRequestInfrastructure,
            writeRequestInfrastructure,
            logRequestInfrastructure,
            deleteRequestInfrastructure,
            reAuthCommand,
            installerBase,
            providerRequest
        )
    }
}
