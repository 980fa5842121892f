/*
 * Handles replies to a get-task-info command. A failure is logged and passed to parseError. An ack
 * is parsed from JSON into a TaskInfo by reflection, wrapped in a TaskInfoResponse and given to
 * notifySuccess. Both paths share the completion listener and the optional callback.
 * fallbackOnError is only forwarded to the ResponseHandler superclass.
 */
package app.install

import annotations.FieldName
import app.commands.CommandCompleteListener
import logging.Logger
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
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
 * Logging is skipped when logger is null.
 */
class TaskInfoResponseHandler(
    val logger: Logger?,
    val commandCompleteListener: CommandCompleteListener,
    val callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    override fun onFailure(data: String?) {
        logger?.debug("Get task info failed with data: " + data)
        // data may be null; parseError receives it unchanged.
        parseError(data, commandCompleteListener, callback)
    }

    override fun onAck(data: String?) {
        logger?.debug("Get task info success $data")

        // A null payload does nothing here, so this method neither calls notifySuccess nor
        // completes the command; malformed JSON makes the JSONObject constructor throw
        // JSONException out of onAck.
        data?.let { json ->
            val jsonObject = JSONObject(json)
            // TaskInfo is built through its primary constructor; each parameter is read from the
            // JSON key given by the property's FieldName annotation, or else by the property name.
            val properties = TaskInfo::class.memberProperties
            // The map keeps constructor parameter order, so the spread call below lines up each
            // value with its parameter by position.
            val args = TaskInfo::class.primaryConstructor?.parameters?.map { parameter ->
                val property = properties.firstOrNull { it.name == parameter.name }
                // A parameter with no same-named property gets null, so a non-nullable parameter
                // of that kind makes the constructor call fail.
                if (property == null) {
                    null
                } else {
                    // Only annotations on the backing field are read, so a property without a
                    // backing field always uses its Kotlin name.
                    val name = property.javaField?.annotations
                        ?.filterIsInstance<FieldName>()
                        ?.firstOrNull()
                        ?.value
                        ?: property.name
                    val returnType = property.returnType
                    when {
                        // Non-null scalars use strict getters, which throw JSONException when the
                        // key is missing or its value cannot be converted.
                        returnType == Boolean::class.createType() -> jsonObject.getBoolean(name)
                        returnType == Int::class.createType() -> jsonObject.getInt(name)
                        returnType == String::class.createType() -> jsonObject.getString(name)
                        returnType == Double::class.createType() -> jsonObject.getDouble(name)
                        // createType() yields a non-null type, so a String? property fails the
                        // String test above and is matched only here.
                        returnType == String::class.createType().withNullability(true) ->
                            jsonObject.getStringOrNull(name)
                        returnType == Int::class.createType().withNullability(true) ->
                            jsonObject.getIntOrNull(name)
                        returnType == Double::class.createType().withNullability(true) ->
                            jsonObject.getDoubleOrNull(name)
                        returnType == Boolean::class.createType().withNullability(true) ->
                            jsonObject.getBooleanOrNull(name)
                        // This branch is taken when the erased property type is List or a
                        // supertype of it, such as Collection.
                        property.returnType.jvmErasure.java.isAssignableFrom(List::class.java) -> {
                            val genericType = property.javaGetter?.genericReturnType
                            // A getter whose return type has no type arguments gives null for the
                            // whole property.
                            if (genericType is ParameterizedType) {
                                // Only the first type argument is used, and it must be a plain
                                // Class; an argument such as List<Int> inside List<List<Int>>
                                // fails this cast.
                                val itemClass = genericType.actualTypeArguments.first() as Class<*>
                                if (itemClass.isAssignableFrom(String::class.java)) {
                                    jsonObject.getStringListOrNull(name)
                                } else if (itemClass.isAssignableFrom(java.lang.Integer::class.java)) {
                                    jsonObject.getIntListOrNull(name)
                                } else {
                                    // Any other item type is read as an array of JSON objects,
                                    // each converted by fromJson to itemClass; a missing key or a
                                    // non-array value gives null.
                                    val list = mutableListOf<Any?>()
                                    val array = jsonObject.optJSONArray(name)
                                    if (array != null) {
                                        // getJSONObject throws for an element that is not an
                                        // object, so [1, {}] fails at index 0.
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
                            } else {
                                null
                            }
                        }
                        // Remaining types are treated as nested objects; isNull is true for both a
                        // missing key and JSON null, and both give null.
                        !jsonObject.isNull(name) ->
                            fromJson(
                                jsonObject.getJSONObject(name).toString(),
                                property.returnType.jvmErasure
                            )
                        else -> null
                    }
                }
            }?.toTypedArray()

            // Every argument is passed explicitly, so constructor default values are never
            // applied; without a primary constructor the call yields null and JSONException is
            // thrown.
            val result = TaskInfo::class.primaryConstructor?.call(*(args ?: arrayOf()))
                ?: throw JSONException("Unable to parse json")
            // The taskId and partnerMetadata are copied out of the parsed TaskInfo into the
            // response beside the TaskInfo itself.
            notifySuccess(
                TaskInfoResponse(result, result.taskId, result.partnerMetadata),
                callback, commandCompleteListener
            )
        }
    }
}
