/*
 * Turns a list of application request strings into queued install commands and reports failures
 * through the caller's callback. launch works out the connection and metadata checks once, then
 * hands off to InstallTask. installAll gives each item its own metadata copy, builds and validates
 * an Application, and queues a connect, install, re-auth, install chain for each valid item in the
 * shared CommandBatch before starting it. Error responses from a chain come back through
 * CommandCallback, which rebuilds an InstallationError from JSON by reflection and delivers it on
 * the main thread.
 */
package install

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import api.ApiRequestBase
import api.RequestDataHelper
import app.commands.CommandBatch
import commands.ConnectCommand
import commands.InstallCommand
import commands.ReAuthCommand
import ignite.IgniteServiceApi
import annotations.FieldName as JsonName
import logging.Logger
import app.api.runOnMainThread
import app.session.InstallSettings
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONException
import org.json.JSONObject
import app.api.fromJson
import app.api.getBooleanOrNull
import app.api.getDoubleOrNull
import app.api.getIntListOrNull
import app.api.getIntOrNull
import app.api.getStringListOrNull
import app.api.getStringOrNull

/**
 * With no installSettings, launch treats the service as disconnected, so every otherwise valid
 * item fails validation with code 25. Each installer gets its own CommandBatch by default, shared
 * by Notifier, installApplication and installAll.
 */
open class IgniteInstaller(
    connector: IgniteServiceApi? = null,
    logger: Logger? = null,
    private val installSettings: InstallSettings? = null,
    val requestDataHelper: RequestDataHelper = RequestDataHelper(),
    private val apiCommandProcessor: CommandBatch = CommandBatch()
) : InstallerBase(connector, logger) {

    /**
     * Starts the queued install commands once a request is handed off.
     */
    inner class Notifier {
        /**
         * Being an inner class, this advances the same CommandBatch that installApplication fills,
         * so it only affects commands queued on this installer.
         */
        fun notifyChange() = apiCommandProcessor.runNext()
    }

    /**
     * One Notifier is created per installer and lives as long as it does.
     */
    val notifier = Notifier()

    override fun launch(params: InstallerBase.Params) {
        // Null settings count as not connected.
        val isConnected = installSettings?.isConnected() ?: false
        // Metadata with more than five entries is rejected
        val metadataInvalid = params.metadata.size() > 5
        // The count uses the caller's metadata as given, before InstallTask adds the attribution
        // extras.
        runSafely(Unit) {
            // Both flags are computed once here and passed down, so every item in one launch sees
            // the same connection and metadata state.
            InstallTask(this, params, isConnected, metadataInvalid).invoke()
        }
    }

    fun installApplication(
        applicationRequestData: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        reAuthErrorAdapter: ApiRequestBase.ReAuthErrorAdapter
    ) {
        // Install once, re-authenticate on failure and then install again
        val finalCommand = ConnectCommand(connector, logger)
            .runNext(
                InstallCommand(
                    connector, logger, installSettings,
                    InstallCommand.InstallCommandParams(applicationRequestData, callback, metadata, action, true)
                )
            )
            .runNext(ReAuthCommand(installSettings, ReAuthCommand.ReAuthParams(reAuthErrorAdapter)))
            .runNext(
                InstallCommand(
                    connector, logger, installSettings,
                    InstallCommand.InstallCommandParams(applicationRequestData, callback, metadata, action, false)
                )
            )
        // Only the last command of the chain is enqueued, and this method never calls runNext;
        // installAll starts the queue once all chains are added.
        apiCommandProcessor.enqueue(finalCommand)
    }

    open fun installAll(
        data: List<String>,
        metadata: Bundle,
        params: InstallerBase.Params,
        isConnected: Boolean,
        metadataInvalid: Boolean
    ) {
        // Items that fail validation are dropped here after their error has already gone to the
        // callback. For example, with three strings where the second yields no Application, two
        // chains are queued and the second item gets error 24.
        val applicationData: List<Pair<String, Bundle>> = data.mapNotNull { item ->
            val uniqueMetadata = when {
                // deepCopy also copies nested Bundles on API 26 and above, while the copy
                // constructor on older versions shares nested values. Either way each item gets
                // its own top-level metadata, so changes made for one item do not reach the
                // others.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> metadata.deepCopy()
                else -> Bundle(metadata)
            }

            val application = requestDataHelper.createApplication(item, uniqueMetadata, params.context)
            // Validation runs after createApplication, so an unparseable item is reported as error
            // 24 with the raw item string as its error data.
            val validity = validateRequest(isConnected, metadataInvalid, application, uniqueMetadata, item, params.callback)

            // A true result means application is non-null, because validateRequest returns false
            // for a null application before any other check.
            if (!validity) null else requestDataHelper.toRequestData(application!!) to uniqueMetadata
        }

        // The re-auth adapter gets the same request data and metadata copy as the install
        // commands, so a later error can be tied back to this item.
        applicationData.forEach { (applicationRequestData, uniqueMetadata) ->
            installApplication(
                applicationRequestData,
                params.callback,
                uniqueMetadata,
                params.action,
                CommandCallback(params.callback, applicationRequestData, uniqueMetadata)
            )
        }

        // One runNext starts the queue after all valid chains have been enqueued.
        apiCommandProcessor.runNext()
    }

    /**
     * Checks run in a fixed order: missing application (24), then invalid metadata (23), then
     * connection (25). A disconnected call with a valid application and seven metadata keys
     * reports 23, not 25. On failure the message is logged, sent to the callback and the logger,
     * and false is returned.
     */
    fun validateRequest(
        isConnected: Boolean,
        metadataInvalid: Boolean,
        application: Application?,
        metadata: Bundle,
        appIdentifier: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?
    ): Boolean {
        val message: String?
        val error: InstallationError?
        when {
            application == null -> {
                message = "Input Data is not valid: $appIdentifier"
                error = createError(
                    24, message, metadata, null,
                    InstallationError.ErrorData(appIdentifier)
                )
            }

            metadataInvalid -> {
                message = "Metadata is not valid"
                error = createError(23, message, metadata, application)
            }

            isConnected -> {
                message = null
                error = null
            }

            else -> {
                message = "Ignite Service is not connected"
                error = createError(25, message, metadata, application)
            }
        }
        // Every failing branch sets both values and the connected branch sets neither, so this
        // test tells the two outcomes apart.
        if (message != null && error != null) {
            Log.e("[Ignite Services SDK]", message)
            callback?.onError(error)
            logger?.log("install(): $message")
            return false
        }
        return true
    }

    /**
     * The two extras are added on top of whatever prepareMetadata returns. With a null context
     * nothing is added.
     */
    open fun addAttributionExtras(context: Context?, metadata: Bundle): Bundle =
        prepareMetadata(metadata).apply {
            context?.resources?.also {
                putBoolean("attributionRequired", it.getBoolean(R.bool.a))
                putInt("sdkFlowTypeKey", it.getInteger(R.integer.a))
            }
        }

    open fun createError(
        errorCode: Int,
        message: String,
        metadata: Bundle,
        application: Application?,
        data: InstallationError.ErrorData? = null
    ): InstallationError {
        // applicationId comes from the Application alone, while packageName prefers the
        // Application and falls back to the metadata key.
        val applicationId = application?.applicationId
        val fileUri = metadata.getString("initialFileUri")
        val packageName = application?.packageName ?: metadata.getString("application_to_install_package_name")
        // An Application is attached only if at least one of the three values exists. For example,
        // a null application with only initialFileUri set gives Application(null, uri, null).
        val errorApplication = if (applicationId != null || fileUri != null || packageName != null) {
            Application(applicationId, fileUri, packageName)
        } else null
        return InstallationError(
            errorCode,
            message,
            partnerMetadata = metadata.getString("partnerMetadata"),
            application = errorApplication,
            errorData = data
        )
    }

    /**
     * Receives an error response for one queued install and turns it into an InstallationError for
     * the caller.
     */
    class CommandCallback(
        private val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        private val applicationRequestData: String,
        private val metadata: Bundle
    ) : ApiRequestBase.ReAuthErrorAdapter {

        override fun onErrorResponse(value: String) {
            // The original request data is parsed again to recover the application id and package
            // name, since the error JSON is not relied on for them.
            val application = parseJson(Data.fromJson(applicationRequestData).jsonData, Application::class)
            val data = Data.fromJson(value)
            val errorDetails = parseJson(data.jsonData, InstallationError::class)
            // taskId and application are set after parsing, so they replace whatever the error
            // JSON contained for those fields.
            errorDetails.taskId = data.taskId
            errorDetails.application = Application(
                application.applicationId,
                metadata.getString("initialFileUri"),
                application.packageName
            )
            // Parsing errors throw before this point, so the callback is never reached for
            // malformed JSON.
            runOnMainThread {
                callback?.onError(errorDetails)
            }
        }

        // Builds an instance through the primary constructor, reading each parameter from the JSON object
        private fun <T : Any> parseJson(json: String, type: KClass<T>): T {
            // Throws JSONException right away if json is not a JSON object.
            val jsonObject = JSONObject(json)
            val properties = type.memberProperties
            // One argument is built per constructor parameter, in order. A parameter with no
            // property of the same name gets null.
            val arguments = type.primaryConstructor?.parameters?.map { parameter ->
                val property = properties.firstOrNull { it.name == parameter.name } ?: return@map null
                // The key comes from the field's JsonName annotation, else from the property name
                val key = property.javaField?.annotations
                    ?.filterIsInstance<JsonName>()
                    ?.firstOrNull()
                    ?.value ?: property.name
                val returnType = property.returnType
                // Non-null scalar types use get* calls, which throw when the key is missing. The
                // nullable variants use the OrNull helpers instead.
                when {
                    returnType == Boolean::class.createType() -> jsonObject.getBoolean(key)
                    returnType == Int::class.createType() -> jsonObject.getInt(key)
                    returnType == String::class.createType() -> jsonObject.getString(key)
                    returnType == Double::class.createType() -> jsonObject.getDouble(key)
                    returnType == String::class.createType().withNullability(true) ->
                        jsonObject.getStringOrNull(key)
                    returnType == Int::class.createType().withNullability(true) ->
                        jsonObject.getIntOrNull(key)
                    returnType == Double::class.createType().withNullability(true) ->
                        jsonObject.getDoubleOrNull(key)
                    returnType == Boolean::class.createType().withNullability(true) ->
                        jsonObject.getBooleanOrNull(key)
                    // List properties are read by element type: String and Integer use the list
                    // helpers, and any other element type is parsed object by object with
                    // fromJson.
                    property.returnType.jvmErasure.java.isAssignableFrom(List::class.java) -> {
                        val genericType = property.javaGetter?.genericReturnType
                        if (genericType is ParameterizedType) {
                            // The first type argument is cast to Class, so an element type that is
                            // itself generic would fail here with ClassCastException.
                            val itemClass = genericType.actualTypeArguments.first() as Class<*>
                            when {
                                itemClass.isAssignableFrom(String::class.java) ->
                                    jsonObject.getStringListOrNull(key)
                                itemClass.isAssignableFrom(java.lang.Integer::class.java) ->
                                    jsonObject.getIntListOrNull(key)
                                else -> {
                                    // A missing or non-array key gives a null argument instead of
                                    // an empty list.
                                    val array = jsonObject.optJSONArray(key)
                                    if (array != null) {
                                        val items = ArrayList<Any?>()
                                        for (i in 0 until array.length()) {
                                            items.add(
                                                fromJson(
                                                    array.getJSONObject(i).toString(),
                                                    itemClass.kotlin
                                                )
                                            )
                                        }
                                        items
                                    } else null
                                }
                            }
                        } else null
                    }
                    // isNull is true for both an absent key and JSON null, so either one gives a
                    // null argument. Otherwise the value is parsed as a nested object of the
                    // property's erased class.
                    !jsonObject.isNull(key) ->
                        fromJson(
                            jsonObject.getJSONObject(key).toString(),
                            property.returnType.jvmErasure
                        )
                    else -> null
                }
            }?.toTypedArray()
            // A class without a primary constructor ends in JSONException. The arguments are
            // otherwise passed to the constructor exactly as built above.
            return type.primaryConstructor?.call(*(arguments ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")
        }
    }
}
