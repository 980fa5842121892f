/*
 * Builds ApplicationRequestData objects from a JSONArray by reflection and emits them one by one
 * as a Flow. Each primary constructor parameter is matched by name to a member property. The JSON
 * key comes from a FieldName annotation on the backing field, or else from the property name. The
 * value is read by declared type: scalars and their nullable forms directly, string and int lists
 * through helper readers, and other lists and nested objects through fromJson.
 */
package install

import annotations.FieldName
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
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

fun JSONArray.fromJsonArray(): Flow<ApplicationRequestData> {
    val items = this
    val target = ApplicationRequestData::class
    // The flow is cold, so parsing starts only on collection and restarts at index zero for each
    // collector; a JSONException from a missing required key stops the flow at that element.
    return flow {
        for (i in 0 until items.length()) {
            val jsonObject = JSONObject(items.getJSONObject(i).toString())
            val properties = target.memberProperties
            val constructor = target.primaryConstructor

            val args = constructor?.parameters?.map { param ->
                val property = properties.find { it.name == param.name }
                // A parameter with no property of the same name receives null as its argument.
                if (property == null) null
                else {
                    val fieldRef = property.javaField
                    // For example, a field annotated FieldName with value "id" is read from key
                    // "id" whatever the property is called.
                    val fieldName = fieldRef?.annotations?.filterIsInstance<FieldName>()?.firstOrNull()?.value ?: property.name

                    // Types are compared exactly, so non-null scalars use the throwing getters
                    // while their nullable forms use the OrNull helpers.
                    when (property.returnType) {
                        Boolean::class.createType() -> {
                            jsonObject.getBoolean(fieldName)
                        }

                        Int::class.createType() -> {
                            jsonObject.getInt(fieldName)
                        }

                        String::class.createType() -> {
                            jsonObject.getString(fieldName)
                        }

                        Double::class.createType() -> {
                            jsonObject.getDouble(fieldName)
                        }

                        String::class.createType().withNullability(true) -> {
                            jsonObject.getStringOrNull(fieldName)
                        }

                        Int::class.createType().withNullability(true) -> {
                            jsonObject.getIntOrNull(fieldName)
                        }

                        Double::class.createType().withNullability(true) -> {
                            jsonObject.getDoubleOrNull(fieldName)
                        }

                        Boolean::class.createType().withNullability(true) -> {
                            jsonObject.getBooleanOrNull(fieldName)
                        }

                        else -> {
                            val type = property.returnType

                            // True when the erased class is List or one of its supertypes.
                            if (type.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                val javaType = property.javaGetter?.genericReturnType

                                if (javaType is ParameterizedType) {
                                    // The element class comes from the getter's generic return
                                    // type, because the erased Kotlin type no longer holds it.
                                    val argType = javaType.actualTypeArguments.first() as Class<*>
                                    if (argType.isAssignableFrom(java.lang.String::class.java)) {
                                        jsonObject.getStringListOrNull(fieldName)
                                    } else if (argType.isAssignableFrom(java.lang.Integer::class.java)) {
                                        jsonObject.getIntListOrNull(fieldName)
                                    } else {
                                        // Any other element type expects an array of objects, each
                                        // parsed with fromJson; a missing key yields null.
                                        jsonObject.optJSONArray(fieldName)?.let { t ->
                                            val items = mutableListOf<Any?>()

                                            for (i in 0 until t.length()) {
                                                val target = (t.getJSONObject(i).toString())
                                                items.add(fromJson(target, argType.kotlin))
                                            }
                                            items
                                        }
                                    }
                                } else null
                            } else {
                                // isNull is true for both a missing key and a JSON null, so either
                                // gives null instead of an exception.
                                if (jsonObject.isNull(fieldName)) null
                                else
                                    fromJson(jsonObject.getJSONObject(fieldName).toString(), type.jvmErasure)

                            }
                        }
                    }
                }
            }?.toTypedArray() ?: arrayOf()
            // Arguments are in constructor parameter order, so the spread call lines them up by
            // position; without a primary constructor the element fails with JSONException.
            emit(constructor?.call(*args) ?: throw JSONException("Unable to parse json"))
        }
    }
}
