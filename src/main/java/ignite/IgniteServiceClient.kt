/*
 * Implements IIgniteService by delegating each call to the IgniteApi it wraps. Most query methods
 * pass their callbacks and Bundles straight through. version() first checks the connection, then
 * builds a Version from the returned JSON by reflecting over its primary constructor. If that
 * fails, it builds an Error from the same JSON and throws it. Every install overload turns
 * RequestConfig's declared properties into a JSON string, stores it under "requestConfig" in a
 * Bundle and then forwards the package data as a List. That Bundle is either a new one or the
 * caller's metadata, which is changed in place.
 */
package ignite

import android.os.Bundle
import android.util.Log

import com.welsavel.ignite.cl.aidl.IIgniteService
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.Version
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException
import com.welsavel.ignite.cl.aidl.internal.models.Data

import app.api.IgniteApi
import app.api.ServiceBinder

import app.api.fromJson
import app.api.getBooleanOrNull
import app.api.getDoubleOrNull
import app.api.getIntListOrNull as getIntList
import app.api.getIntOrNull
import app.api.getStringListOrNull as getStringList
import app.api.getStringOrNull
import app.api.toJson

import annotations.FieldName

import org.json.JSONException
import org.json.JSONObject

import java.lang.reflect.ParameterizedType

import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * The only state is the public connection, and every method reads it. Because connect and
 * disconnect cast it to ServiceBinder, the object passed in must implement both IgniteApi and
 * ServiceBinder.
 */
class IgniteServiceClient (
    val connection: IgniteApi
) : IIgniteService
{
    // The cast uses Kotlin's unchecked `as`, so a connection that is not a ServiceBinder throws
    // ClassCastException here rather than returning.
    override fun connect(callback: IConnectionCallback) =
        (connection as ServiceBinder).connect(callback)

    // The nullable callback is handed on as is, and the same ServiceBinder cast applies.
    override fun disconnect(iConnectionCallback: IConnectionCallback?) =
        (connection as ServiceBinder).disconnect(iConnectionCallback)

    // Unlike checkConnected, this returns the state without logging anything.
    override fun isConnected(): Boolean = connection.isConnected()

    // Gives the same answer as isConnected but also logs an error when the connection is down.
    // version() uses it as a guard before touching the connection.
    fun checkConnected(): Boolean {
        val isConnected: Boolean = connection.isConnected()
        if (!isConnected)
        {
            Log.e("[Ignite Services SDK]", "Ignite Service is not connected")
        }
        return isConnected
    }

    // A pure pass-through: the callback may be null, and the metadata and action Bundles are not
    // inspected here.
    override fun getInventory(
        iResponseCallback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) = connection.getInventory(iResponseCallback, metadata, action)

    // The three getApplications overloads differ only in which Bundles they forward, and each maps
    // to the connection overload with the same arguments.
    override fun getApplications(iResponseCallback: IResponseCallback<AppListResponse, Error, Progress>?) =
        connection.getApplications(iResponseCallback)
    override fun getApplications(
        iResponseCallback: IResponseCallback<AppListResponse, Error, Progress>?,
        metadata: Bundle
    ) = connection.getApplications(iResponseCallback, metadata)
    override fun getApplications(
        iResponseCallback: IResponseCallback<AppListResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) = connection.getApplications(iResponseCallback, metadata, action)

    // Returns whatever the connection's cancelTask returns, with no connection check first.
    override fun cancelTask(taskId: String, metadata: Bundle) =
        connection.cancelTask(taskId, metadata)

    // The connection takes metadata before the callback, so the argument order is swapped when
    // forwarding, unlike the interface signature above.
    override fun getTaskInfo(
        taskId: String,
        iResponseCallback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
        metadata: Bundle
    ) = connection.getTaskInfo(taskId, metadata, iResponseCallback)

    // The arguments are forwarded in the same order they are declared.
    override fun performAction(
        packageName: String,
        actionType: String,
        metadata: Bundle,
        iResponseCallback: IResponseCallback<PerformActionResponse, Error, Progress>?
    ) = connection.performAction(packageName, actionType, metadata, iResponseCallback)

    // The data string reaches the connection untouched, and no JSON handling happens in the
    // getApplicationDetails overloads.
    override fun getApplicationDetails(
        data: String,
        iResponseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?) =
        connection.getApplicationDetails(data, iResponseCallback)

    override fun getApplicationDetails(
        data: String,
        iResponseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        metadata: Bundle
    ) = connection.getApplicationDetails(data, iResponseCallback, metadata)

    override fun getApplicationDetails(
        data: String,
        iResponseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) = connection.getApplicationDetails(data, iResponseCallback, metadata, action)

    // Returns null when the guard fails or the connection gives no JSON. Otherwise it returns a
    // Version, throws IgniteServiceSdkException when the payload reads as an Error, or lets other
    // exceptions escape from the fallback parse.
    override fun version(): Version? {
        if (!checkConnected())
        {
            return null
        }
        // The elvis return keeps a null payload from reaching Data.fromJson.
        val json = connection.version() ?: return null
        // Both the try and the catch branch parse data.jsonData, so the whole method hinges on
        // this one string.
        val data: Data = Data.fromJson(json)
        // A payload that cannot be read as a version is read as an error model and thrown
        try {
            // A malformed string throws here and goes to the catch, which builds a JSONObject from
            // the same text again. That second failure propagates to the caller as a
            // JSONException.
            val jsonObject = JSONObject(data.jsonData)
            // memberProperties includes inherited properties, so a constructor parameter can be
            // matched against a property declared in a supertype.
            val properties = Version::class.memberProperties
            // Each primary-constructor parameter is paired with the property of the same name. A
            // parameter with no such property gets null, and the resulting array keeps constructor
            // order for the spread call below.
            val args = Version::class.primaryConstructor?.parameters?.map { parameter ->
                val property = properties.firstOrNull { it.name == parameter.name }
                if (property == null) {
                    null
                } else {
                    // The JSON key is the FieldName annotation's value on the backing field, else
                    // the Kotlin property name. For example, a property `code` annotated
                    // FieldName("err") reads the key "err".
                    val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
                    // The `when` compares whole KTypes by equality, so nullability counts. A
                    // property typed Int matches only the getInt branch, and Int? matches only the
                    // getIntOrNull branch.
                    val type = property.returnType
                    when (type) {
                        // The strict getters throw JSONException when the key is missing or cannot
                        // be coerced. In this try block that sends control to the Error fallback.
                        Boolean::class.createType() -> jsonObject.getBoolean(name)
                        Int::class.createType() -> jsonObject.getInt(name)
                        String::class.createType() -> jsonObject.getString(name) as Any
                        Double::class.createType() -> jsonObject.getDouble(name)
                        // The nullable types go through the OrNull helpers imported from app.api
                        // instead of the strict org.json getters.
                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(name)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(name)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(name)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(name)
                        else -> {
                            // This test passes when the erased class is List or any supertype of
                            // it, such as Collection, Iterable or Any. A property typed Any would
                            // therefore also enter this branch.
                            if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                // The Java getter's generic return type keeps the element type
                                // that the Kotlin erasure drops, for example
                                // java.util.List<java.lang.String>.
                                val genericType = property.javaGetter?.genericReturnType
                                if (genericType is ParameterizedType) {
                                    // Only the first type argument is used. If it is not a plain
                                    // Class, the cast throws ClassCastException, which the catch
                                    // below treats like any other parse failure.
                                    val tp = genericType.actualTypeArguments.first() as Class<*>
                                    when {
                                        // isAssignableFrom is true when the element class is
                                        // String or one of its supertypes, so a List<String>
                                        // property is read with the string-list helper.
                                        tp.isAssignableFrom(String::class.java) -> jsonObject.getStringList(name)
                                        // The boxed Integer class is the one that appears in a
                                        // generic signature, so List<Int> properties land here.
                                        tp.isAssignableFrom(java.lang.Integer::class.java) -> jsonObject.getIntList(name)
                                        else -> {
                                            // Any other element type is read as an array of JSON
                                            // objects, each parsed through fromJson into the
                                            // element's Kotlin class. optJSONArray yields null for
                                            // an absent or non-array key, which makes the argument
                                            // null.
                                            val list = ArrayList<Any?>()
                                            val array = jsonObject.optJSONArray(name)
                                            if (array != null) {
                                                for (i in 0 until array.length()) {
                                                    list.add(fromJson(array.getJSONObject(i).toString(), tp.kotlin))
                                                }
                                                list
                                            } else {
                                                null
                                            }
                                        }
                                    }
                                } else {
                                    // A raw or getter-less list property has no element type to
                                    // parse with, so it becomes null.
                                    null
                                }
                            } else if (!jsonObject.isNull(name)) {
                                // getJSONObject throws if the value is not an object, for example
                                // a number. Here that throw also falls through to the Error
                                // fallback.
                                fromJson(jsonObject.getJSONObject(name).toString(), type.jvmErasure)
                            } else {
                                null
                            }
                        }
                    }
                }
            }?.toTypedArray()
            // Construction fails with an exception when a null reaches a non-nullable parameter.
            // The explicit JSONException covers a class without a primary constructor. Both are
            // caught below.
            return Version::class.primaryConstructor?.call(*(args ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")
        } catch (e: Exception) {
            // The same reflective mapping is repeated against Error. Exceptions raised from here
            // on are not caught in this method and reach the caller as they are.
            val jsonObject = JSONObject(data.jsonData)
            // Parameter-to-property matching and null defaults work exactly as in the Version
            // branch.
            val properties = Error::class.memberProperties
            val args = Error::class.primaryConstructor?.parameters?.map { parameter ->
                val property = properties.firstOrNull { it.name == parameter.name }
                if (property == null) {
                    null
                } else {
                    // The same FieldName rule decides the JSON key for each Error property.
                    val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
                    val type = property.returnType
                    // Strict getters here throw JSONException directly to the caller when a
                    // required Error field is missing.
                    when (type) {
                        Boolean::class.createType() -> jsonObject.getBoolean(name)
                        Int::class.createType() -> jsonObject.getInt(name)
                        String::class.createType() -> jsonObject.getString(name) as Any
                        Double::class.createType() -> jsonObject.getDouble(name)
                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(name)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(name)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(name)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(name)
                        else -> {
                            // The list branch applies the same List-supertype test and
                            // element-type dispatch as above.
                            if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                val genericType = property.javaGetter?.genericReturnType
                                if (genericType is ParameterizedType) {
                                    val tp = genericType.actualTypeArguments.first() as Class<*>
                                    when {
                                        tp.isAssignableFrom(String::class.java) -> jsonObject.getStringList(name)
                                        tp.isAssignableFrom(java.lang.Integer::class.java) -> jsonObject.getIntList(name)
                                        else -> {
                                            // Object-typed list elements are parsed one by one,
                                            // and a non-object element makes getJSONObject throw
                                            // out of version().
                                            val list = ArrayList<Any?>()
                                            val array = jsonObject.optJSONArray(name)
                                            if (array != null) {
                                                for (i in 0 until array.length()) {
                                                    list.add(fromJson(array.getJSONObject(i).toString(), tp.kotlin))
                                                }
                                                list
                                            } else {
                                                null
                                            }
                                        }
                                    }
                                } else {
                                    null
                                }
                            } else if (!jsonObject.isNull(name)) {
                                // Nested Error fields are parsed into their erased class through
                                // fromJson.
                                fromJson(jsonObject.getJSONObject(name).toString(), type.jvmErasure)
                            } else {
                                null
                            }
                        }
                    }
                }
            }?.toTypedArray()
            // A null from the reflective call is impossible for a constructor, so the elvis only
            // triggers when there is no primary constructor.
            val error = Error::class.primaryConstructor?.call(*(args ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")
            // The message joins the parsed code and message with " - ". For example, code 7 and
            // message "Denied" give "7 - Denied".
            throw IgniteServiceSdkException("${error.code} - ${error.message}")
        }
    }

    // Sends the packages with no callback. A new Bundle carries only the serialized config, and
    // the array is copied into a List for the connection.
    override fun install(
        data: Array<String>,
        config: RequestConfig
    ) {
        // The Bundle is created per call, so nothing from a previous install can leak into it.
        val b = Bundle()
        val jsonObject = JSONObject()
        // declaredMemberProperties lists only properties declared in RequestConfig itself, unlike
        // the memberProperties used in version(), so inherited properties are not sent.
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            // Calling the property with the config instance runs its getter, so v is the current
            // value and may be null.
            val v = property.call(config)
            // The key follows the same FieldName-or-name rule used when parsing, so a round trip
            // uses matching keys.
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                // Scalars go in with put as is. In org.json, putting a null value removes the key,
                // so a null nullable scalar is left out of the JSON entirely rather than written
                // as null.
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    // List-like properties are recognised with the same supertype test as in
                    // version().
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        // When the getter type carries no type arguments, `continue` skips the
                        // property, so it does not appear in the JSON at all.
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        // All three branches store the list object itself under the key. The
                        // element type only selects which branch runs.
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        // Non-list objects are turned into JSON with the toJson helper for their
                        // erased class. A null is stored as JSONObject.NULL, so the key is present
                        // with an explicit null, unlike the scalar case.
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        // The config travels as a single JSON string, not as separate Bundle entries.
        val requestConfig = jsonObject.toString()
        // The "requestConfig" key is the only entry in this Bundle.
        b.putString("requestConfig", requestConfig)
        // No callback is passed, and metadata is given by name to select the matching connection
        // overload.
        connection.install(data.toList(), metadata = b)
    }

    // Same serialization as the array overload above; the single package string is wrapped in a
    // one-element list.
    override fun install(
        data: String,
        config: RequestConfig
    ) {
        val b = Bundle()
        val jsonObject = JSONObject()
        // Properties are walked in the order reflection returns them. The JSON text's key order
        // follows from that, and the loop does not sort them.
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        b.putString("requestConfig", requestConfig)
        // listOf turns the string into a one-element list, so the connection receives the same
        // shape as for an array.
        connection.install(listOf(data), metadata = b)
    }

    // Like the first array overload, but it passes the caller's callback on with a new Bundle.
    override fun install(
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        data: Array<String>,
        config: RequestConfig
    ) {
        // A new Bundle again, so this overload sends only requestConfig as metadata.
        val b = Bundle()
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        b.putString("requestConfig", requestConfig)
        // Arguments are passed by position here, with the callback between the data and the
        // Bundle.
        connection.install(data.toList(), iResponseCallback, b)
    }

    // Writes the config into the caller's own metadata Bundle. Any earlier "requestConfig" entry
    // is overwritten, and the caller still sees the new entry after the call.
    override fun install(
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        data: Array<String>,
        config: RequestConfig
    ) {
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        // This change to the caller's Bundle happens before the connection is called, so it
        // remains even if install fails.
        metadata.putString("requestConfig", requestConfig)
        connection.install(data.toList(), iResponseCallback, metadata)
    }

    // Same as the metadata overload, plus an action Bundle that is forwarded without being read or
    // changed.
    override fun install(
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        data: Array<String>,
        config: RequestConfig
    ) {
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        // Only metadata receives requestConfig; the action Bundle is left as the caller built it.
        metadata.putString("requestConfig", requestConfig)
        // The connection overload taking both Bundles is used, in the order metadata then action.
        connection.install(data.toList(), iResponseCallback, metadata, action)
    }

    // Single-package form with both Bundles. The caller's metadata is changed in place, as in the
    // array version.
    override fun install(
        data: String,
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        config: RequestConfig
    ) {
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        // The put writes into the caller's metadata, replacing any earlier requestConfig value.
        metadata.putString("requestConfig", requestConfig)
        // The single string is wrapped in a one-element list before reaching the connection.
        connection.install(listOf(data), iResponseCallback, metadata, action)
    }

    // Single-package form with a callback but no caller Bundle, so a new Bundle holds the config.
    override fun install(
        data: String,
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        config: RequestConfig
    ) {
        // Only requestConfig is placed in this Bundle, matching the other no-metadata overloads.
        val b = Bundle()
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        b.putString("requestConfig", requestConfig)
        // Callback and Bundle are passed by position, with no action Bundle.
        connection.install(listOf(data), iResponseCallback, b)
    }

    // Single-package form with a callback and caller metadata, which receives the requestConfig
    // entry in place.
    override fun install(
        data: String,
        iResponseCallback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        config: RequestConfig
    ) {
        val jsonObject = JSONObject()
        for (property in RequestConfig::class.declaredMemberProperties)
        {
            val v = property.call(config)
            val name = property.javaField?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name
            val type = property.returnType
            when (type) {
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(),
                Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true),
                Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> jsonObject.put(name, v)
                else -> {
                    if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val tp =
                            ((property.javaGetter?.genericReturnType as? ParameterizedType ?: continue)
                                .actualTypeArguments.first() as Class<*>)
                        when {
                            tp.isAssignableFrom(String::class.java) -> jsonObject.put(name, v)
                            tp.isAssignableFrom(Int::class.java) -> jsonObject.put(name, v)
                            else -> jsonObject.put(name, v as List<*>)
                        }
                    }
                    else {
                        jsonObject.put(name, if (v == null) JSONObject.NULL else v.toJson(type.jvmErasure))
                    }
                }
            }
        }
        val requestConfig = jsonObject.toString()
        // Overwrites any earlier requestConfig in the caller's Bundle before forwarding.
        metadata.putString("requestConfig", requestConfig)
        // This is the three-argument connection overload: one-element list, callback, then the
        // caller's metadata.
        connection.install(listOf(data), iResponseCallback, metadata)
    }
}
