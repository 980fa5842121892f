/*
 * Turns the service's replies to a package inventory request into callback events. Failures go to
 * the inherited parseError. An acknowledgement is unwrapped from its Data envelope, rebuilt into
 * ApplicationPackageListData by reflection, and reduced to a list of package names. That list, the
 * task id and the partner metadata are sent to notifySuccess in an AppsPackagesResponse. Update
 * and notify replies go to startTask and scheduleTask, and every path uses the logger, listener
 * and callback given at construction.
 */
package app.install

import app.commands.CommandCompleteListener
import annotations.FieldName
import logging.Logger
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.ApplicationPackageListData
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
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
 * Reads the answer to a package inventory request and reports only the package names through callback;
 * commandCompleteListener is told when the command finishes.
 */
internal class InventoryResponseHandler(
    private val logger: Logger?,
    private val commandCompleteListener: CommandCompleteListener,
    private val callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    /**
     * Unlike the failure path for the application list, the error is logged at debug level. The
     * nullable error text is then passed to parseError with the listener and callback.
     */
    override fun onFailure(errorJson: String?) {
        logger?.debug("Get inventory error $errorJson")
        parseError(
            json = errorJson,
            commandCompleteListener = commandCompleteListener,
            callback = callback
        )
    }

    override fun onAck(dataJson: String?) {
        logger?.debug("Get inventory succeeded $dataJson")
        // With a null payload nothing is reported for the acknowledgement.
        if (dataJson == null) return

        val data = Data.fromJson(dataJson)
        // Non-object jsonData makes JSONObject throw JSONException, and that exception leaves
        // onAck.
        val jsonObject = JSONObject(data.jsonData)

        // Fill the primary constructor from the JSON, matching each parameter to the property of the same name
        val properties = ApplicationPackageListData::class.memberProperties
        // Each constructor parameter gets one argument, in order, taken from the member property
        // with the same name.
        val arguments = ApplicationPackageListData::class.primaryConstructor?.parameters?.map { parameter ->
            val property = properties.find { it.name == parameter.name }
            if (property != null) {
                // The key comes from a FieldName annotation on the backing field, or else from the
                // property name.
                val name = property.javaField?.annotations
                    ?.filterIsInstance<FieldName>()
                    ?.firstOrNull()
                    ?.value
                    ?: property.name
                // Non-null primitives and String use the throwing getters. Their nullable forms
                // use the OrNull helpers.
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
                        if (genericType is ParameterizedType) {
                            // The element class is the getter's first generic argument. A
                            // non-Class argument throws ClassCastException.
                            val elementClass = genericType.actualTypeArguments.first() as Class<*>
                            if (elementClass.isAssignableFrom(String::class.java)) {
                                jsonObject.getStringListOrNull(name)
                            } else if (elementClass.isAssignableFrom(java.lang.Integer::class.java)) {
                                jsonObject.getIntListOrNull(name)
                            } else {
                                val list = ArrayList<Any?>()
                                // A missing or non-array key gives null, and an empty array gives
                                // an empty list. Each element object is decoded with fromJson into
                                // the element class.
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
                // Parameters without a matching property receive null.
                null
            }
        }?.toTypedArray()
        // A missing primary constructor gives null here, which is reported as JSONException.
        val response: ApplicationPackageListData =
            ApplicationPackageListData::class.primaryConstructor?.call(*(arguments ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")

        // Only packageName is kept from each package, in the original order, so two packages give
        // two names. A null taskId becomes an empty string, and partner metadata is passed through
        // the constructor.
        notifySuccess(
            response = AppsPackagesResponse(
                response.packages.map { it.packageName },
                data.taskId ?: "",
                data.partnerMetadata
            ),
            callback = callback,
            commandCompleteListener = commandCompleteListener
        )
    }

    override fun onUpdate(dataJson: String?) {
        logger?.debug("Get inventory started $dataJson")
        // The update payload goes to the inherited startTask with the callback.
        startTask(dataJson, callback)
    }

    override fun onNotify(dataJson: String?) {
        logger?.debug("Get inventory scheduled $dataJson")
        // The notify payload goes to the inherited scheduleTask with the callback.
        scheduleTask(dataJson, callback)
    }
}
