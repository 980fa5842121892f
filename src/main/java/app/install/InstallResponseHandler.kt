/*
 * Turns raw string callbacks about an installation task into typed results and forwards them to a
 * client response callback. Failure, acknowledgement and progress messages each arrive as a string
 * that Data.fromJson unwraps. Its jsonData is then rebuilt by reflection into
 * AIDLInstallationError, Application or InstallationProgressData, reading each primary constructor
 * argument from the JSON according to its declared type. Errors go to the inherited handleError,
 * acknowledgements go to notifySuccess with the command completion listener, and progress goes to
 * the callback's onProgress on the main thread. Start and schedule messages skip parsing and go
 * straight to the inherited startTask and scheduleTask.
 */
package app.install

import logging.Logger
import app.api.runOnMainThread
import app.commands.CommandCompleteListener
import annotations.FieldName
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgressData
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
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
import app.api.getStringArrayOrNull
import app.api.getStringOrNull

/**
 * Handles the responses for one installation request. When logger or callback is null, logging or
 * client delivery is skipped; commandCompleteListener is handed to notifySuccess on
 * acknowledgement, and fallbackOnError is passed unchanged to ResponseHandler.
 */
class InstallResponseHandler(
    val logger: Logger?,
    val commandCompleteListener: CommandCompleteListener,
    val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    /**
     * A null error string is only logged. Otherwise the payload is parsed and handed on, and any
     * JSONException from building the JSONObject or mapping its fields propagates to whoever
     * called onFailure.
     */
    override  fun onFailure(error: String?) {
        logger?.error("Installation failed for with error: $error")
        if (error != null) {
            // The outer Data envelope carries the task id and partnerMetadata alongside the inner
            // jsonData string, and only jsonData is mapped by reflection below.
            val data: Data = Data.fromJson(error)
            val jsonString = data.jsonData

            val jsonAdapter = AIDLInstallationError::class
            val jsonObject = JSONObject(jsonString)

            // Each primary constructor argument is read from the JSON under the @FieldName key
            // of the property with the same name, or under the property name itself.
            val properties = jsonAdapter.memberProperties
            // Arguments are produced in primary constructor order so the array can be spread
            // straight into call, and a parameter with no property of the same name gets null.
            val parameters = jsonAdapter.primaryConstructor?.parameters?.map { param ->
                val property = properties.firstOrNull { it.name == param.name }

                if (property != null) {
                    val field = property.javaField

                    // The annotation is looked up on the backing Java field, so a property without
                    // a backing field, or whose @FieldName is not on that field, is read under its
                    // own name. For example, a field annotated with value "task_id" is read from
                    // "task_id", while an unannotated property named status is read from "status".
                    val fieldNameAnnotation = field?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()
                    val jsonKey = fieldNameAnnotation?.value ?: property.name

                    val returnType = property.returnType

                    // Matching compares whole KTypes including nullability, so a String property
                    // hits only the non-null branch and a String? property only the nullable one.
                    // The plain org.json getters throw JSONException when the key is missing or
                    // the value cannot be coerced, while nullable types use the OrNull helpers.
                    when (returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(jsonKey)
                        Int::class.createType() -> jsonObject.getInt(jsonKey)
                        String::class.createType() -> jsonObject.getString(jsonKey)
                        Double::class.createType() -> jsonObject.getDouble(jsonKey)

                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(jsonKey)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(jsonKey)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(jsonKey)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(jsonKey)

                        else -> {
                            val listClass = List::class.java
                            // This branch is taken when the erased class is List itself or one of
                            // its supertypes, so a property declared as List<Foo> lands here. Any
                            // other unmatched type, such as Long or a nested model class, goes to
                            // the object branch below.
                            if (returnType.jvmErasure.java.isAssignableFrom(listClass)) {
                                val getter = property.javaGetter

                                val type = getter?.genericReturnType
                                val listType = if (type is ParameterizedType) {
                                    // The element class comes from the getter's generic return
                                    // type; for example, List<String> gives String. A getter type
                                    // that is not parameterized leaves listType null, so the
                                    // argument is null.
                                    type.actualTypeArguments.first() as Class<*>
                                } else null

                                listType?.let {
                                    // isAssignableFrom accepts String or any supertype of it. So
                                    // List<String> is read with getStringArrayOrNull, List<Int>
                                    // (boxed Integer on the JVM) is read with getIntListOrNull,
                                    // and any other element class falls through to per-item
                                    // parsing.
                                    if (it.isAssignableFrom(String::class.java)) {
                                        jsonObject.getStringArrayOrNull(jsonKey)
                                    } else if (it.isAssignableFrom(java.lang.Integer::class.java)) {
                                        jsonObject.getIntListOrNull(jsonKey)
                                    } else {
                                        // optJSONArray yields null for a missing key or a
                                        // non-array value, which makes the argument null.
                                        // Otherwise every entry must be a JSON object, because
                                        // getJSONObject throws JSONException for anything else,
                                        // and each entry is converted by fromJson into the element
                                        // class.
                                        val jsonArray = jsonObject.optJSONArray(jsonKey)
                                        jsonArray?.let { array ->
                                            (0 until array.length()).map { index ->
                                                fromJson(array.getJSONObject(index).toString(), it.kotlin)
                                            }
                                        }
                                    }
                                }

                            } else {
                                // isNull is true both for a missing key and for an explicit JSON
                                // null, so either gives a null argument. Any other value must be a
                                // JSON object; for example, the number 5 under a Long property
                                // makes getJSONObject throw JSONException.
                                if(jsonObject.isNull(jsonKey)) null
                                else {
                                    val value = jsonObject.getJSONObject(jsonKey)
                                    fromJson(value.toString(), returnType.jvmErasure)
                                }
                            }
                        }
                    }
                } else null
            }?.toTypedArray()
            // call passes every argument by position, so constructor default values are not
            // applied. The JSONException here is reached only when the class has no primary
            // constructor.
            val instance: AIDLInstallationError = jsonAdapter.primaryConstructor?.call(
                *(parameters ?: emptyArray())
            ) ?: throw JSONException("Unable to parse json")
            // taskId comes from the envelope rather than from jsonData and is set after
            // construction, before the error is handed to the failure and completion handlers.
            instance.taskId = data.taskId
            // The inherited handleError receives the parsed error together with two prepared
            // actions, a failure handler and a completion handler, each built around this handler;
            // the choice between them is made there.
            handleError(
                instance,
                usualAction = InstallationFailureHandler(this, instance),
                handledAction = InstallationCompletionHandler(this))
        }
    }

    /**
     * A null data string is only logged. Otherwise jsonData goes through the same reflective
     * mapping as in onFailure, here building an Application.
     */
    override  fun onAck(data: String?) {
        logger?.info("Installation successful for $data")
        data?.let {
            val data: Data = Data.fromJson(it)
            val jsonString = data.jsonData

            val jsonAdapter = Application::class
            val jsonObject = JSONObject(jsonString)

            // Each primary constructor argument is read from the JSON under the @FieldName key
            // of the property with the same name, or under the property name itself.
            val properties = jsonAdapter.memberProperties
            val parameters = jsonAdapter.primaryConstructor?.parameters?.map { param ->
                val property = properties.firstOrNull { it.name == param.name }

                if (property != null) {
                    val field = property.javaField

                    val fieldNameAnnotation = field?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()
                    val jsonKey = fieldNameAnnotation?.value ?: property.name

                    val returnType = property.returnType

                    when (returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(jsonKey)
                        Int::class.createType() -> jsonObject.getInt(jsonKey)
                        String::class.createType() -> jsonObject.getString(jsonKey)
                        Double::class.createType() -> jsonObject.getDouble(jsonKey)

                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(jsonKey)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(jsonKey)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(jsonKey)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(jsonKey)

                        else -> {
                            val listClass = List::class.java
                            if (returnType.jvmErasure.java.isAssignableFrom(listClass)) {
                                val getter = property.javaGetter

                                val type = getter?.genericReturnType
                                val listType = if (type is ParameterizedType) {
                                    type.actualTypeArguments.first() as Class<*>
                                } else null

                                listType?.let {
                                    if (it.isAssignableFrom(String::class.java)) {
                                        jsonObject.getStringArrayOrNull(jsonKey)
                                    } else if (it.isAssignableFrom(java.lang.Integer::class.java)) {
                                        jsonObject.getIntListOrNull(jsonKey)
                                    } else {
                                        val jsonArray = jsonObject.optJSONArray(jsonKey)
                                        jsonArray?.let { array ->
                                            (0 until array.length()).map { index ->
                                                fromJson(array.getJSONObject(index).toString(), it.kotlin)
                                            }
                                        }
                                    }
                                }

                            } else {
                                if(jsonObject.isNull(jsonKey)) null
                                else {
                                    val value = jsonObject.getJSONObject(jsonKey)
                                    fromJson(value.toString(), returnType.jvmErasure)
                                }
                            }
                        }
                    }
                } else null
            }?.toTypedArray()
            val instance: Application = jsonAdapter.primaryConstructor?.call(
                *(parameters ?: emptyArray())
            ) ?: throw JSONException("Unable to parse json")
            // taskId is asserted non-null, so an acknowledgement envelope without a task id throws
            // NullPointerException before notifySuccess runs. The response bundles that id, the
            // parsed Application and the envelope's partnerMetadata.
            notifySuccess(InstallationResponse(data.taskId!!, instance, data.partnerMetadata), callback, commandCompleteListener)
        }
    }

    /**
     * Progress messages are parsed into InstallationProgressData on the calling thread with the
     * same mapping as onFailure; only the callback invocation is handed to runOnMainThread.
     */
    override  fun onResult(data: String?) {
        logger?.info("data=$data")
        data?.let {
            val data: Data = Data.fromJson(it)
            val jsonString = data.jsonData

            val jsonAdapter = InstallationProgressData::class
            val jsonObject = JSONObject(jsonString)

            // Each primary constructor argument is read from the JSON under the @FieldName key
            // of the property with the same name, or under the property name itself.
            val properties = jsonAdapter.memberProperties
            val parameters = jsonAdapter.primaryConstructor?.parameters?.map { param ->
                val property = properties.firstOrNull { it.name == param.name }

                if (property != null) {
                    val field = property.javaField

                    val fieldNameAnnotation = field?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()
                    val jsonKey = fieldNameAnnotation?.value ?: property.name

                    val returnType = property.returnType

                    when (returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(jsonKey)
                        Int::class.createType() -> jsonObject.getInt(jsonKey)
                        String::class.createType() -> jsonObject.getString(jsonKey)
                        Double::class.createType() -> jsonObject.getDouble(jsonKey)

                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(jsonKey)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(jsonKey)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(jsonKey)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(jsonKey)

                        else -> {
                            val listClass = List::class.java
                            if (returnType.jvmErasure.java.isAssignableFrom(listClass)) {
                                val getter = property.javaGetter

                                val type = getter?.genericReturnType
                                val listType = if (type is ParameterizedType) {
                                    type.actualTypeArguments.first() as Class<*>
                                } else null

                                listType?.let {
                                    if (it.isAssignableFrom(String::class.java)) {
                                        jsonObject.getStringArrayOrNull(jsonKey)
                                    } else if (it.isAssignableFrom(java.lang.Integer::class.java)) {
                                        jsonObject.getIntListOrNull(jsonKey)
                                    } else {
                                        val jsonArray = jsonObject.optJSONArray(jsonKey)
                                        jsonArray?.let { array ->
                                            (0 until array.length()).map { index ->
                                                fromJson(array.getJSONObject(index).toString(), it.kotlin)
                                            }
                                        }
                                    }
                                }

                            } else {
                                if(jsonObject.isNull(jsonKey)) null
                                else {
                                    val value = jsonObject.getJSONObject(jsonKey)
                                    fromJson(value.toString(), returnType.jvmErasure)
                                }
                            }
                        }
                    }
                } else null
            }?.toTypedArray()
            val instance: InstallationProgressData = jsonAdapter.primaryConstructor?.call(
                *(parameters ?: emptyArray())
            ) ?: throw JSONException("Unable to parse json")

            // Because callback is called with a safe call, a null callback means none of the
            // arguments are evaluated, including taskId!!. With a callback present, a missing task
            // id throws inside the block handed to runOnMainThread rather than in onResult's own
            // statements.
            runOnMainThread {
                // InstallationProgress flattens the nested progress value and action, together
                // with the envelope's task id and partnerMetadata and the application taken from
                // the parsed data.
                callback?.onProgress(InstallationProgress(
                    data.taskId!!,
                    instance.progress.value,
                    instance.progress.action,
                    data.partnerMetadata,
                    instance.application
                ))
            }
        }
    }

    /**
     * Start notifications are not parsed here; the raw string and the callback go to the inherited
     * startTask.
     */
    override  fun onUpdate(task: String?) {
        logger?.info("Installation started for $task")
        startTask(task, callback)
    }

    /**
     * Scheduling notifications likewise pass the raw string, unparsed, to the inherited
     * scheduleTask together with the callback.
     */
    override  fun onNotify(data: String?) {
        logger?.info("Installation scheduled")
        scheduleTask(data, callback)
    }
}
