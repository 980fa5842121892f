/*
 * Sends install requests for a batch of uris or ids and turns failures into InstallationError
 * callbacks. installApplications resolves and validates each entry, sends all accepted ones as one
 * payload, then starts the queue. InstallResponseCallback keeps that payload and later parses it
 * back to report one error per requested application. The metadata Bundle is shared state: under
 * an application's uri it may hold JSON of InstallByFileInfo, which both error paths use to
 * rebuild the reported Application. The reflective deserializeObject and mapParameterValue helpers
 * build those objects from JSON.
 */
package install

import app.session.InstallSettings
import android.content.Context
import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import com.welsavel.ignite.cl.aidl.internal.models.InstallByFileInfo
import ignite.IgniteServiceApi
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import logging.Logger
import app.api.postOnMainThread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import params.InstallParams
import annotations.FieldName as JsonName
import service.ApplicationResolver
import service.RequestDispatcher.ApplicationRequestCallback
import app.api.fromJson
import app.api.getBooleanOrNull
import app.api.getDoubleOrNull
import app.api.getIntListOrNull
import app.api.getIntOrNull
import app.api.getStringListOrNull
import app.api.getStringOrNull

internal open class InstallRequestHandler(service: IgniteServiceApi, logger: Logger, installSettings: InstallSettings) :
    BaseInstallRequestHandler(service, logger, installSettings) {
    /**
     * Added to every extras Bundle built by buildExtras, under the key "sdkFeatureVersionCode".
     */
    val sdkFeatureVersionCode = 2

    /**
     * Keeps the base Bundle's entries and adds this one, replacing any existing value under the
     * same key.
     */
    override fun buildExtras(context: Context?, metadata: Bundle): Bundle =
        super.buildExtras(context, metadata).apply {
            putInt("sdkFeatureVersionCode", sdkFeatureVersionCode)
        }

    override fun installApplications(
        data: List<String>,
        metadata: Bundle,
        params: InstallParams,
        isConnected: Boolean,
        metadataInvalid: Boolean,
    ) {
        // mapNotNull drops each entry that fails validation, so one rejected uri or id does not
        // stop the others from being sent; validateRequest is also given the caller's callback.
        val resolvedUris = data.mapNotNull { uriOrId ->
            val uriData = resolver.resolve(
                uriOrId,
                metadata,
                params.context,
                ApplicationResolver.Mode.INSTALL
            )

            if (validateRequest(
                    isConnected,
                    metadataInvalid,
                    uriData,
                    metadata,
                    uriOrId,
                    params.callback
                )
            ) {
                resolver.toRequestData(uriData!!)
            } else {
                null
            }
        }
        // When every entry was rejected, nothing is sent and startQueuedRequests is not called.
        if (resolvedUris.isEmpty()) {
            return
        }
        // The list's string form is both the request payload and what InstallResponseCallback
        // later parses with JSONArray, so applications are only recovered there when each element
        // prints as a JSON object.
        val applicationsRequestData = resolvedUris.toString()
        val callback = params.callback
        sendApplicationsRequest(
            applicationsRequestData,
            callback,
            metadata,
            params.action,
            InstallResponseCallback(
                callback,
                applicationsRequestData,
                metadata
            )
        )
        // The queue is started once per call, after the send, however many applications went out.
        startQueuedRequests()
    }

    override fun parseError(
        errorCode: Int,
        message: String,
        metadata: Bundle,
        application: Application?,
        data: InstallationError.ErrorData?
    ): InstallationError {
        // Looks up file info stored under the application's uri; when found, the error reports
        // that info's initialFileUri and packageName instead of the given application, and data is
        // not used.
        val packageInfoUri = metadata.getString(application?.uri)
        return (packageInfoUri?.let {
            // A malformed stored string makes JSONObject or deserializeObject throw JSONException
            // out of parseError rather than falling back to super.
            val jsonObject = JSONObject(it)
            deserializeObject<InstallByFileInfo>(jsonObject)
        })?.run {
            InstallationError(
                errorCode,
                message,
                application = Application(
                    uri = this.initialFileUri,
                    packageName = this.packageName
                ),
                partnerMetadata = metadata.getString("partnerMetadata")
            )
        } ?: super.parseError(errorCode, message, metadata, application, data)
    }

    /**
     * Holds the sent payload and metadata so a single response can be mapped back to every
     * application in the request.
     */
    class InstallResponseCallback(
        val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        val applicationsRequestData: String,
        val metadata: Bundle
    ) : ApplicationRequestCallback {

        /**
         * value is a Data JSON string; its error body is deserialized again for each application,
         * so each gets its own InstallationError carrying the same taskId.
         */
        override fun handleResponse(value: String) {
            // If the payload cannot be parsed, applications is null and no callback is made at
            // all.
            val applications = try {
                val jsonArray = JSONArray(applicationsRequestData)
                sequence<ApplicationRequestData> {
                    for (i in 0 until jsonArray.length()) {
                        yield(
                            fromJson(
                                jsonArray.getJSONObject(i).toString(),
                                ApplicationRequestData::class
                            )
                        )
                    }
                }.toList().map { it.data }
            } catch (_: Exception) {
                null
            }

            applications?.forEach { app ->
                val errorData: InstallationError
                // With a uri, the reported application is rebuilt from the file info stored under
                // that uri; if that entry is missing or unparsable, both its uri and packageName
                // are null.
                if (app.uri != null) {
                    val fileInfoJson = metadata.getString(app.uri)
                    val fileInfo = try {
                        fileInfoJson?.let { fromJson(it, InstallByFileInfo::class) }
                    } catch (_: Exception) {
                        null
                    }
                    // Unlike the file info, parsing the response is not wrapped in try, so a
                    // malformed value throws out of handleResponse.
                    val dataObject = Data.fromJson(value)
                    val jsonData = JSONObject(dataObject.jsonData)
                    errorData = deserializeObject<InstallationError>(jsonData)
                    errorData.taskId = dataObject.taskId
                    errorData.application = Application(
                        uri = fileInfo?.initialFileUri,
                        packageName = fileInfo?.packageName
                    )
                } else {
                    val dataObject = Data.fromJson(value)
                    val jsonData = JSONObject(dataObject.jsonData)
                    errorData = deserializeObject<InstallationError>(jsonData)
                    errorData.taskId = dataObject.taskId
                    // Without a uri, the requested application is reported unchanged.
                    errorData.application = app
                }

                // Each error is delivered on the main thread; with a null callback nothing is
                // delivered.
                postOnMainThread {
                    callback?.onError(errorData)
                }
            }
        }
    }
}

// Builds an instance through its primary constructor, reading every constructor
// parameter from the json value of the property with the same name.
@Throws(JSONException::class)
private inline fun <reified T : Any> deserializeObject(jsonObject: JSONObject): T {

    val kClass = T::class
    val properties = kClass.memberProperties

    // A constructor parameter with no property of the same name gets null. Every parameter is
    // passed explicitly, so default values are never used.
    val klassParameterToJsonElement: List<Any?>? =
        kClass.primaryConstructor?.parameters?.map { klassParameter ->
            properties.firstOrNull { it.name == klassParameter.name }
                ?.let { mapParameterValue(it, jsonObject) }
        }

    // A class without a primary constructor ends in JSONException.
    return kClass.primaryConstructor?.call(
        *(klassParameterToJsonElement?.toTypedArray()
            ?: emptyArray())
    ) ?: throw JSONException("Unable to parse json")
}

// The json key is the property's JsonName value if present, otherwise the property name.
@Throws(JSONException::class)
private fun mapParameterValue(
    property: KProperty1<*, *>,
    jsonObject: JSONObject
): Any? {
    // The annotation is read from the backing field, so a property without one is always looked up
    // by its own name.
    val serializedName = property.javaField?.annotations
        ?.filterIsInstance<JsonName>()
        ?.firstOrNull()
        ?.value
        ?: property.name
    // Types are matched exactly, nullability included: non-null types use the plain getters, which
    // throw JSONException for a missing key, while nullable types use the OrNull helpers.
    return with(property.returnType) {
        when {
            this == Boolean::class.createType() -> jsonObject.getBoolean(serializedName)
            this == Int::class.createType() -> jsonObject.getInt(serializedName)
            this == String::class.createType() -> jsonObject.getString(serializedName)
            this == Double::class.createType() -> jsonObject.getDouble(serializedName)
            this == String::class.createType().withNullability(true) ->
                jsonObject.getStringOrNull(serializedName)
            this == Int::class.createType().withNullability(true) ->
                jsonObject.getIntOrNull(serializedName)
            this == Double::class.createType().withNullability(true) ->
                jsonObject.getDoubleOrNull(serializedName)
            this == Boolean::class.createType().withNullability(true) ->
                jsonObject.getBooleanOrNull(serializedName)
            // Matches when the declared type is List or any supertype of List; the item type then
            // comes from the getter's generic return type.
            jvmErasure.java.isAssignableFrom(List::class.java) -> {
                val genericType = property.javaGetter?.genericReturnType
                if (genericType is ParameterizedType) {
                    // Takes the first type argument, e.g. String for List<String>; this cast needs
                    // the argument to be a plain class.
                    val itemClass = genericType.actualTypeArguments.first() as Class<*>
                    when {
                        itemClass.isAssignableFrom(String::class.java) ->
                            jsonObject.getStringListOrNull(serializedName)
                        itemClass.isAssignableFrom(java.lang.Integer::class.java) ->
                            jsonObject.getIntListOrNull(serializedName)
                        else -> {
                            // Other item types parse each array element with fromJson; a missing
                            // key gives null rather than an empty list.
                            val list = ArrayList<Any?>()
                            val array = jsonObject.optJSONArray(serializedName)
                            if (array != null) {
                                for (i in 0 until array.length()) {
                                    list.add(
                                        fromJson(
                                            array.getJSONObject(i).toString(),
                                            itemClass.kotlin
                                        )
                                    )
                                }
                                list
                            } else {
                                null
                            }
                        }
                    }
                } else {
                    // Without generic information the list value is null.
                    null
                }
            }
            // Any other type is read as a nested object with fromJson; a missing key or a JSON
            // null gives null.
            !jsonObject.isNull(serializedName) ->
                fromJson(
                    jsonObject.getJSONObject(serializedName).toString(),
                    property.returnType.jvmErasure
                )
            else -> null
        }
    }
}
