/*
 * Helpers for calling the service and for moving model objects to and from JSON. runSafely wraps a
 * service call so that a null result, or one of a set of runtime and remote exceptions, gives back
 * a caller-supplied default. runOnMainThread and postOnMainThread send work to the main looper.
 * toJsonObject and fromJson mirror each other by reflection: both take each key from the FieldName
 * annotation on the backing field, or else the property name, and both recurse into lists and
 * nested objects.
 */
package app.api

import android.os.BadParcelableException
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.util.Log
import annotations.FieldName
import caller.CallerContext
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs [command] and returns its result, or [default] when it returns null
 * or fails with one of the handled service exceptions.
 */
internal fun <R> CallerContext.runSafely(
  default: R,
  logger: Logger?,
  command: () -> R,
): R = try {
  // A null result also yields default, so a command that returns null cannot be told apart from
  // one that failed.
  command.invoke() ?: default
} catch (e: Throwable) {
  // Only the listed types are handled here; any other Throwable, errors included, goes to the else
  // branch and propagates unchanged.
  when (e) {
    is SecurityException, is BadParcelableException,
    is IllegalArgumentException, is NullPointerException,
    is IllegalStateException, is NetworkOnMainThreadException,
    is UnsupportedOperationException, is RemoteException,
    -> {
      // Service SDK exceptions are passed on to the caller.
      if (e is IgniteServiceSdkException) {
        // This check sits inside the listed branch, so only an IgniteServiceSdkException that is
        // also one of those types reaches it.
        throw e
      }
      if (logger != null) {
        logger.logError(e)
      } else {
        Log.e("[Ignite Services SDK]", "logger exception", e)
      }
      default
    }

    else -> throw e
  }
}

internal fun runOnMainThread(action: () -> Unit) {
  // When already on the main thread, the action runs before this returns; otherwise it is queued
  // and runs later.
  if (Looper.myLooper() == Looper.getMainLooper()) {
    action()
  } else {
    postOnMainThread(action)
  }
}

internal fun postOnMainThread(action: () -> Unit) {
  // This always queues, even when called from the main thread, so the action runs after the
  // current message finishes.
  Handler(Looper.getMainLooper()).post { action() }
}

/**
 * Writes the properties of [obj] into a [JSONObject]; each key is the [FieldName]
 * value of the backing field, or the property name.
 */
internal fun <V : Any> toJsonObject(obj: V, clazz: KClass<*>): JSONObject {
  val json = JSONObject()

  // Member properties include inherited ones, and each is read by calling it on obj.
  clazz.memberProperties.forEach { property ->
    val value = property.call(obj)
    val fieldName = property.javaField?.annotations
      ?.filterIsInstance<FieldName>()
      ?.firstOrNull()
      ?.value ?: property.name

    // Types are matched exactly, so only Int, String, Boolean and Double, nullable or not, are
    // written as they are; any other type, such as Long, falls to the else branch.
    when (property.returnType) {
      Boolean::class.createType() -> {
        json.put(fieldName, value)
      }

      Int::class.createType() -> {
        json.put(fieldName, value)
      }

      String::class.createType() -> {
        json.put(fieldName, value)
      }

      Double::class.createType() -> {
        json.put(fieldName, value)
      }

      // For a nullable property holding null, org.json's put removes the key instead of storing
      // null; fromJson's isNull check reads the missing key back as null.
      Boolean::class.createType().withNullability(true) -> {
        json.put(fieldName, value)
      }

      String::class.createType().withNullability(true) -> {
        json.put(fieldName, value)
      }

      Int::class.createType().withNullability(true) -> {
        json.put(fieldName, value)
      }

      Double::class.createType().withNullability(true) -> {
        json.put(fieldName, value)
      }

      else -> {
        when {
          // This tests whether the property's class is List or a supertype of it, such as
          // Collection, not whether it is a subtype.
          property.returnType.jvmErasure.java
            .isAssignableFrom(List::class.java) -> {
            property.javaGetter?.genericReturnType?.let { listType ->
              if (listType is ParameterizedType) {
                val argType = listType.actualTypeArguments.first() as Class<*>
                if (argType.isAssignableFrom(String::class.java) ||
                  argType.isAssignableFrom(java.lang.Integer::class.java)
                ) {
                  // A null list passes null to put, so the key is dropped.
                  json.put(fieldName, (value as List<*>?)?.let { JSONArray(it) })
                } else {
                  // Each element is written as its JSON object, as fromJson reads it back.
                  json.put(fieldName, JSONArray((value as List<*>).map { it?.let { item -> toJsonObject(item, argType.kotlin) } }))
                }
              }
            }
          }

          else -> {
            // A nested object is written by recursion on its erased class; unlike the primitive
            // branches, a null here is stored as JSONObject.NULL, so the key stays present.
            json.put(
              fieldName,
              value?.let { toJsonObject(it, property.returnType.jvmErasure) } ?: JSONObject.NULL,
            )
          }
        }
      }
    }
  }
  return json
}

/**
 * Reads [json] into a new instance of [clazz], built through its primary constructor.
 */
internal fun <V : Any> fromJson(json: String, clazz: KClass<V>): V {
  // Throws JSONException if json does not parse as a JSON object.
  val jsonObject = JSONObject(json)
  val element = clazz.memberProperties

  // Each constructor parameter is matched by name to exactly one property, or single throws, so
  // every constructor parameter must be declared as a property.
  val arg = clazz.primaryConstructor?.let { kc ->
    kc.parameters
      .map { param ->
        val property = element.single { it.name == param.name }
        // The key is chosen the same way toJsonObject chooses it, so both directions agree.
        val valueKey = property.javaField?.annotations
          ?.filterIsInstance<FieldName>()
          ?.firstOrNull()
          ?.value ?: property.name

        when (property.returnType) {
          // Non-null types use the strict getters, which throw JSONException when the key is
          // missing or null.
          Boolean::class.createType() -> {
            jsonObject.getBoolean(valueKey)
          }

          Int::class.createType() -> {
            jsonObject.getInt(valueKey)
          }

          String::class.createType() -> {
            jsonObject.getString(valueKey)
          }

          Double::class.createType() -> {
            jsonObject.getDouble(valueKey)
          }

          // Nullable types give null both for a missing key and for an explicit JSON null.
          Boolean::class.createType().withNullability(true) -> {
            jsonObject.getBooleanOrNull(valueKey)
          }

          String::class.createType().withNullability(true) -> {
            jsonObject.getStringOrNull(valueKey)
          }

          Int::class.createType().withNullability(true) -> {
            jsonObject.getIntOrNull(valueKey)
          }

          Double::class.createType().withNullability(true) -> {
            jsonObject.getDoubleOrNull(valueKey)
          }

          else -> {
            when {
              property.returnType.jvmErasure.java
                .isAssignableFrom(List::class.java) -> {
                property.javaGetter?.genericReturnType?.let { listType ->
                  if (listType is ParameterizedType) {
                    val argType = listType.actualTypeArguments.first() as Class<*>
                    if (argType.isAssignableFrom(String::class.java)) {
                      // String and Integer element types are copied into a list; a missing key
                      // gives null.
                      jsonObject.getStringArrayOrNull(valueKey)
                    } else if (argType.isAssignableFrom(java.lang.Integer::class.java)) {
                      jsonObject.getIntListOrNull(valueKey)
                    } else {
                      // Other element types are rebuilt one by one from each element's JSON text;
                      // optJSONArray gives null for a missing key or a non-array value.
                      jsonObject
                        .optJSONArray(valueKey)
                        ?.let { array ->
                          mutableListOf<Any?>().apply {
                            for (i in 0 until array.length()) {
                              add(
                                fromJson(
                                  array.getJSONObject(i).toString(),
                                  argType.kotlin,
                                ),
                              )
                            }
                          }
                        }
                    }
                  } else {
                    null
                  }
                }
              }

              else -> {
                // A nested object is turned back into text and parsed by its erased class; a
                // missing key or a JSON null gives null.
                if (!jsonObject.isNull(valueKey)) {
                  fromJson(
                    jsonObject
                      .getJSONObject(valueKey)
                      .toString(),
                    property.returnType.jvmErasure,
                  )
                } else {
                  null
                }
              }
            }
          }
        }
      }.toTypedArray()
  }

  // Arguments are passed by position, in the constructor's parameter order as built above.
  return clazz.primaryConstructor?.call(*arg.orEmpty()) as V
}

/**
 * A missing key and a JSON null both give null; otherwise the strict getter runs and throws on a
 * value it cannot convert.
 */
internal fun JSONObject.getBooleanOrNull(key: String): Boolean? =
  if (!isNull(key)) getBoolean(key) else null

internal fun JSONObject.getDoubleOrNull(key: String): Double? =
  if (!isNull(key)) getDouble(key) else null

internal fun JSONObject.getIntOrNull(key: String): Int? =
  if (!isNull(key)) getInt(key) else null

internal fun JSONObject.getStringOrNull(key: String): String? =
  if (!isNull(key)) getString(key) else null

internal fun JSONObject.getStringListOrNull(key: String): List<String>? =
  if (!isNull(key)) getJSONArray(key).toStringList() else null

/**
 * Gives the same result as getStringListOrNull; fromJson uses this one.
 */
internal fun JSONObject.getStringArrayOrNull(key: String): List<String>? =
  if (!isNull(key)) getJSONArray(key).toStringList() else null

/**
 * Elements are read with getInt in array order, so [1, 2] gives listOf(1, 2).
 */
internal fun JSONObject.getIntListOrNull(key: String): List<Int>? =
  if (!isNull(key)) getJSONArray(key).let { array -> List(array.length()) { array.getInt(it) } } else null

/**
 * [toJsonObject] as an extension of the value.
 */
internal fun Any.toJson(clazz: KClass<*>): JSONObject = toJsonObject(this, clazz)

/**
 * Copies elements in index order; an empty array gives an empty list.
 */
internal fun JSONArray.toStringList(): List<String> {
  val list = ArrayList<String>()
  for (i in 0 until length()) {
    list.add(getString(i))
  }
  return list
}
