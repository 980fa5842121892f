/*
 * Turns the service's replies to an installed-application list request into callback events. A
 * failure reply is handed to the inherited parseError. An acknowledgement is unwrapped from its
 * Data envelope, rebuilt into ApplicationListData by reflection, and sent to notifySuccess as an
 * AppListResponse that carries the partner metadata. Update and notify replies go unchanged to
 * startTask and scheduleTask. Every path uses the same logger, listener and callback given at
 * construction.
 */
package app.install

import app.commands.CommandCompleteListener
import annotations.FieldName
import logging.Logger
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.ApplicationListData
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.Response
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import app.api.fromJson
import app.api.getBooleanOrNull
import app.api.getDoubleOrNull
import app.api.getIntListOrNull
import app.api.getIntOrNull
import app.api.getStringListOrNull
import app.api.getStringOrNull

/**
 * Reads the answer to an installed application list request and reports the result through callback;
 * commandCompleteListener is told when the command finishes, whether it succeeds or fails.
 */
internal class AppListResponseHandler(
    private val logger: Logger?,
    private val commandCompleteListener: CommandCompleteListener,
    private val callback: IResponseCallback<AppListResponse, Error, Progress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    /**
     * The raw error text, which may be null, goes to the inherited parseError along with both the
     * listener and the callback.
     */
    override fun onFailure(errorJson: String?) {
        logger?.error("Get Applications failed for with error: $errorJson")
        parseError(
            json = errorJson,
            commandCompleteListener = commandCompleteListener,
            callback = callback
        )
    }

    override fun onAck(dataJson: String?) {
        logger?.debug("Get applications success $dataJson")
        // A null payload returns at once, so neither the callback nor the listener hears anything
        // for this acknowledgement.
        if (dataJson == null) return

        val data = Data.fromJson(dataJson)
        // The envelope's jsonData is parsed as a JSON object. Text that is not an object makes
        // JSONObject throw JSONException, and that exception leaves onAck.
        val jsonObject: JSONObject = JSONObject(data.jsonData)

        // Fill the primary constructor from the JSON, matching each parameter to the property of the same name
        val properties = ApplicationListData::class.memberProperties
        // Arguments are built in constructor-parameter order so the array can be spread straight
        // into call. A parameter is paired with the member property that has the same name.
        val arguments = ApplicationListData::class.primaryConstructor?.parameters?.map { parameter ->
            val property = properties.find { it.name == parameter.name }
            if (property != null) {
                // The JSON key is the value of a FieldName annotation on the backing field, or the
                // property name if there is none. For example, a property applications annotated
                // FieldName("apps") is read from key "apps".
                val name = property.javaField?.annotations
                    ?.filterIsInstance<FieldName>()
                    ?.firstOrNull()
                    ?.value
                    ?: property.name
                // Types are matched exactly. A non-null Int uses getInt, which throws when the key
                // is missing, while Int? uses getIntOrNull, which tolerates it.
                when (property.returnType) {
                    Boolean::class.createType() -> jsonObject.getBoolean(name)
                    Int::class.createType() -> jsonObject.getInt(name)
                    String::class.createType() -> jsonObject.getString(name)
                    Double::class.createType() -> jsonObject.getDouble(name)
                    String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(name)
                    Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(name)
                    Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(name)
                    Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(name)
                    else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val genericType = property.javaGetter?.genericReturnType
                        // The element type comes from the Java getter's generic return type.
                        // Without a parameterized getter, the argument is null.
                        if (genericType is ParameterizedType) {
                            // A first type argument that is not a plain Class, such as a wildcard
                            // or a nested generic, throws ClassCastException here.
                            val elementClass = genericType.actualTypeArguments.first() as Class<*>
                            if (elementClass.isAssignableFrom(String::class.java)) {
                                jsonObject.getStringListOrNull(name)
                            } else if (elementClass.isAssignableFrom(java.lang.Integer::class.java)) {
                                jsonObject.getIntListOrNull(name)
                            } else {
                                val list = ArrayList<Any?>()
                                // optJSONArray yields null when the key is missing or not an
                                // array, and then the argument is null. An empty array gives an
                                // empty list. Each element must be a JSON object, and it is
                                // decoded into elementClass.
                                val array = jsonObject.optJSONArray(name)
                                if (array != null) {
                                    for (i in 0 until array.length()) {
                                        list.add(fromJson(array.getJSONObject(i).toString(), elementClass.kotlin))
                                    }
                                    list
                                } else {
                                    null
                                }
                            }
                        } else {
                            null
                        }
                    } else if (!jsonObject.isNull(name)) {
                        fromJson(jsonObject.getJSONObject(name).toString(), property.returnType.jvmErasure)
                    } else {
                        null
                    }
                }
            } else {
                // With no same-named property, null is passed, so that parameter must accept null.
                null
            }
        }?.toTypedArray()
        // With no primary constructor, both arguments and the call are null, and the elvis
        // operator turns that into JSONException.
        val listData = ApplicationListData::class.primaryConstructor?.call(*(arguments ?: emptyArray()))
            ?: throw JSONException("Unable to parse json")

        // Only the applications list goes into the response. Partner metadata is set on it after
        // it is built.
        val response = AppListResponse(listData.applications)
        response.partnerMetaData = data.partnerMetadata
        notifySuccess(
            response = response,
            callback = callback,
            commandCompleteListener = commandCompleteListener
        )
    }

    override fun onUpdate(dataJson: String?) {
        logger?.debug("Get applications start $dataJson")
        // The raw update payload goes to the inherited startTask with the callback.
        startTask(dataJson, callback)
    }

    override fun onNotify(dataJson: String?) {
        logger?.debug("Get applications scheduled")
        // The payload is passed on to scheduleTask even though it is not logged.
        scheduleTask(dataJson, callback)
    }
}
