/*
 * Converts JSON strings into typed TaskInfo and Error objects and hands them to an
 * IResponseCallback, while reporting command status to a CommandCompleteListener. scheduleTask,
 * startTask and parseError use the same reflective mapper: each primary-constructor parameter is
 * matched to the property of the same name, and its value is read from a JSON key chosen by the
 * property's declared type. parseError first unwraps a Data envelope, then stamps the envelope's
 * taskId onto the error. It then lets handleError choose between the FAILURE path and the HANDLED
 * path. Callback invocations go through runOnMainThread, while listener status calls happen on the
 * calling thread.
 */
package app.install

import app.api.fromJson
import app.api.getBooleanOrNull
import app.api.getDoubleOrNull
import app.api.getIntListOrNull
import app.api.getIntOrNull
import app.api.getStringArrayOrNull
import app.api.getStringListOrNull
import app.api.getStringOrNull
import app.api.runOnMainThread
import app.commands.ApiCommand
import app.commands.CommandCompleteListener
import annotations.FieldName
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Response
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.IgniteCallback
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONException
import org.json.JSONObject

/**
 * fallbackOnError is fixed at construction and is the only state this class holds; it decides
 * whether handleError can take the handled branch.
 */
abstract class ResponseHandler(private val fallbackOnError: Boolean) :
    IgniteCallback.Stub() {

    /**
     * Notify success of the command based on response
     * trigger both command complete listener and success response callback
     * */
    fun <R : Response<*>, E : com.welsavel.ignite.cl.aidl.client.models.error.Error> notifySuccess(
        response: R,
        callback: IResponseCallback<R, E, *>?,
        commandCompleteListener: CommandCompleteListener,
    ) {
        // The listener is told SUCCESS on the calling thread before onSuccess is handed to
        // runOnMainThread, and it is told even when callback is null.
        commandCompleteListener.onComplete(ApiCommand.Status.SUCCESS)
        runOnMainThread {
            callback?.onSuccess(response)
        }
    }

    /**
     * These callback overrides ignore their JSON, so the parsers below are reached only when other
     * code calls them.
     */
    override fun onAck(json: String?) {}

    /**
     * On error, determine if fallback should be attempted
     * code 14 =>  fallback
     * else show Error
     * */
    fun handleError(
        error: Error,
        usualAction: () -> Unit,
        handledAction: () -> Unit,
    ) {
        // Exactly one action runs. With fallbackOnError=true and code 14, handledAction runs. With
        // fallbackOnError=false and code 14, or with any other code, usualAction runs.
        if (fallbackOnError && error.code == 14) {
            handledAction()
        } else {
            usualAction()
        }
    }

    override fun onResult(json: String?) {}

    override fun onUpdate(json: String?) {}

    override fun onNotify(json: String?) {}

    /**
     * Scheduling a task initializes task info from the json provided
     * and triggers the onScheduled listener
     * */
    fun <E : com.welsavel.ignite.cl.aidl.client.models.error.Error> scheduleTask(
        json: String?,
        callback: IResponseCallback<*, E, *>?,
    ) {
        // A null payload returns without calling the callback. Non-null text that is not a JSON
        // object makes the JSONObject constructor throw JSONException.
        if (json == null) {
            return
        }
        val json = JSONObject(json)
        val members = TaskInfo::class.memberProperties
        val constructor = TaskInfo::class.primaryConstructor
        // Parameters are mapped in constructor order. A parameter with no same-named property
        // becomes a null argument at that position.
        val arguments = constructor?.parameters?.map { p ->
            val property = members.firstOrNull { it.name == p.name } ?: return@map null
            // The key is the value of a FieldName annotation on the backing field if present,
            // otherwise the property name. A property named a with FieldName value b reads key b.
            val fieldName = property.javaField?.annotations
                ?.filterIsInstance<FieldName>()?.firstOrNull()?.value
                ?: property.name
            // Types are compared exactly, so a nullable String falls through to the second group.
            // The non-null org.json getters throw JSONException when the key is missing or cannot
            // be coerced.
            when (property.returnType) {
                Boolean::class.createType() -> json.getBoolean(fieldName)
                Int::class.createType() -> json.getInt(fieldName)
                String::class.createType() -> json.getString(fieldName)
                Double::class.createType() -> json.getDouble(fieldName)

                String::class.createType().withNullability(true) -> json.getStringOrNull(fieldName)
                Int::class.createType().withNullability(true) -> json.getIntOrNull(fieldName)
                Double::class.createType().withNullability(true) -> json.getDoubleOrNull(fieldName)
                Boolean::class.createType().withNullability(true) -> json.getBooleanOrNull(fieldName)

                else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                    // A getter whose generic return type is not parameterized, or a property with
                    // no Java getter, yields null.
                    when (val genericType = property.javaGetter?.genericReturnType) {
                        is ParameterizedType -> {
                            // The first type argument must be a plain class, because this cast
                            // fails on a wildcard or nested generic argument.
                            val arg = genericType.actualTypeArguments.first() as Class<*>
                            when {
                                arg.isAssignableFrom(String::class.java) -> json.getStringArrayOrNull(fieldName)
                                // A Kotlin List<Int> surfaces through reflection as List<Integer>,
                                // which is why Integer is checked here.
                                arg.isAssignableFrom(java.lang.Integer::class.java) -> json.getIntListOrNull(fieldName)
                                else -> json.optJSONArray(fieldName)?.let { array ->
                                    val list = mutableListOf<Any?>()
                                    // Every element must be a JSON object, since getJSONObject
                                    // throws otherwise. A missing key gives null rather than an
                                    // empty list.
                                    for (i in 0 until array.length()) {
                                        list.add(fromJson(array.getJSONObject(i).toString(), arg.kotlin))
                                    }
                                    list
                                }
                            }
                        }

                        else -> null
                    }
                } else if (!json.isNull(fieldName)) {
                    // A present, non-null value must be a JSON object. It is re-serialised and
                    // decoded into the property's erased class.
                    fromJson(json.getJSONObject(fieldName).toString(), property.returnType.jvmErasure)
                } else {
                    null
                }
            }
        }
        // The arguments are spread positionally into the constructor. If TaskInfo has no primary
        // constructor, a JSONException is thrown instead of calling back.
        val info = TaskInfo::class.primaryConstructor?.call(*(arguments?.toTypedArray() ?: emptyArray()))
            ?: throw JSONException("Unable to parse json")
        runOnMainThread {
            // Only onScheduled fires here, and no CommandCompleteListener is involved.
            callback?.onScheduled(info)
        }
    }

    /**
     * parse error from json, initialized with the task_id provided
     * handle the error to show it or attempt fallback
     * */
    fun parseError(
        json: String?,
        commandCompleteListener: CommandCompleteListener,
        callback: IResponseCallback<*, Error, *>?,
    ) {
        // A null payload returns before the listener is told anything, so the command gets no
        // status from this call.
        if (json == null) {
            return
        }
        // The error fields come from the envelope's jsonData, while taskId comes from the envelope
        // itself.
        val data = Data.fromJson(json)
        val json = JSONObject(data.jsonData)
        val members = Error::class.memberProperties
        val constructor = Error::class.primaryConstructor
        // This is the same name-to-key mapping as in scheduleTask, applied to Error's constructor.
        val arguments = constructor?.parameters?.map { p ->
            val property = members.firstOrNull { it.name == p.name } ?: return@map null
            val fieldName = property.javaField?.annotations
                ?.filterIsInstance<FieldName>()?.firstOrNull()?.value
                ?: property.name
            when (property.returnType) {
                Boolean::class.createType() -> json.getBoolean(fieldName)
                Int::class.createType() -> json.getInt(fieldName)
                String::class.createType() -> json.getString(fieldName)
                Double::class.createType() -> json.getDouble(fieldName)

                String::class.createType().withNullability(true) -> json.getStringOrNull(fieldName)
                Int::class.createType().withNullability(true) -> json.getIntOrNull(fieldName)
                Double::class.createType().withNullability(true) -> json.getDoubleOrNull(fieldName)
                Boolean::class.createType().withNullability(true) -> json.getBooleanOrNull(fieldName)

                else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                    when (val genericType = property.javaGetter?.genericReturnType) {
                        is ParameterizedType -> {
                            val arg = genericType.actualTypeArguments.first() as Class<*>
                            when {
                                arg.isAssignableFrom(String::class.java) -> json.getStringArrayOrNull(fieldName)
                                arg.isAssignableFrom(java.lang.Integer::class.java) -> json.getIntListOrNull(fieldName)
                                else -> json.optJSONArray(fieldName)?.let { array ->
                                    val list = mutableListOf<Any?>()
                                    for (i in 0 until array.length()) {
                                        list.add(fromJson(array.getJSONObject(i).toString(), arg.kotlin))
                                    }
                                    list
                                }
                            }
                        }

                        else -> null
                    }
                } else if (!json.isNull(fieldName)) {
                    fromJson(json.getJSONObject(fieldName).toString(), property.returnType.jvmErasure)
                } else {
                    null
                }
            }
        }
        // taskId is assigned after construction, so the envelope value wins over anything the
        // constructor set. A missing constructor throws before handleError runs.
        val error = Error::class.primaryConstructor?.call(*(arguments?.toTypedArray() ?: emptyArray()))
            ?.apply { taskId = data.taskId }
            ?: throw JSONException("Unable to parse json")
        // The handled path reports HANDLED to the listener. Otherwise the listener hears FAILURE
        // and the error is posted to the callback through ErrorReporter, if there is one.
        handleError(
            error = error,
            usualAction = {
                commandCompleteListener.onComplete(ApiCommand.Status.FAILURE)
                callback?.let { runOnMainThread(ErrorReporter(it, error)) }
            },
            handledAction = {
                commandCompleteListener.onComplete(ApiCommand.Status.HANDLED)
            },
        )
    }

    /**
     * Start a task parses task info from json provided and triggers start of a task
     * */
    fun <E : com.welsavel.ignite.cl.aidl.client.models.error.Error> startTask(
        json: String?,
        callback: IResponseCallback<*, E, *>?,
    ) {
        // A null payload returns silently, as in scheduleTask, and onStart is not called.
        if (json == null) {
            return
        }
        val json = JSONObject(json)
        val members = TaskInfo::class.memberProperties
        val constructor = TaskInfo::class.primaryConstructor
        // This is the same reflective mapping as scheduleTask. Both methods build the same
        // TaskInfo, and they differ only in which callback method receives it.
        val arguments = constructor?.parameters?.map { p ->
            val property = members.firstOrNull { it.name == p.name } ?: return@map null
            val fieldName = property.javaField?.annotations
                ?.filterIsInstance<FieldName>()?.firstOrNull()?.value
                ?: property.name
            when (property.returnType) {
                Boolean::class.createType() -> json.getBoolean(fieldName)
                Int::class.createType() -> json.getInt(fieldName)
                String::class.createType() -> json.getString(fieldName)
                Double::class.createType() -> json.getDouble(fieldName)

                String::class.createType().withNullability(true) -> json.getStringOrNull(fieldName)
                Int::class.createType().withNullability(true) -> json.getIntOrNull(fieldName)
                Double::class.createType().withNullability(true) -> json.getDoubleOrNull(fieldName)
                Boolean::class.createType().withNullability(true) -> json.getBooleanOrNull(fieldName)

                else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                    when (val genericType = property.javaGetter?.genericReturnType) {
                        is ParameterizedType -> {
                            val arg = genericType.actualTypeArguments.first() as Class<*>
                            when {
                                arg.isAssignableFrom(String::class.java) -> json.getStringArrayOrNull(fieldName)
                                arg.isAssignableFrom(java.lang.Integer::class.java) -> json.getIntListOrNull(fieldName)
                                else -> json.optJSONArray(fieldName)?.let { array ->
                                    val list = mutableListOf<Any?>()
                                    for (i in 0 until array.length()) {
                                        list.add(fromJson(array.getJSONObject(i).toString(), arg.kotlin))
                                    }
                                    list
                                }
                            }
                        }

                        else -> null
                    }
                } else if (!json.isNull(fieldName)) {
                    fromJson(json.getJSONObject(fieldName).toString(), property.returnType.jvmErasure)
                } else {
                    null
                }
            }
        }
        // Constructor failures propagate to the caller of startTask, and the callback does not
        // hear about them.
        val info = TaskInfo::class.primaryConstructor?.call(*(arguments?.toTypedArray() ?: emptyArray()))
            ?: throw JSONException("Unable to parse json")
        runOnMainThread {
            // onStart is posted on the main thread, and a null callback makes this a no-op.
            callback?.onStart(info)
        }
    }
}
