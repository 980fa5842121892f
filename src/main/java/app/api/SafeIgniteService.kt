/*
 * Forwards calls to a remote IgniteServiceApi binder, but only when the binder answers a ping.
 * Every override routes through runWhenConnected. Several forwarders first write
 * IgniteServiceClient.packageName into one of the caller's Bundles under a fixed key. When the
 * ping fails, methods that take a callback receive a failure JSON built by reflection from an
 * Error. Otherwise the failure is logged and the call yields null, and version() falls back to a
 * fixed string.
 */
package app.api

import android.os.Bundle
import android.util.Log
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.IgniteCallback
import ignite.IgniteServiceApi
import app.api.toJsonObject as toJsonValue
import org.json.JSONObject
import annotations.FieldName
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * Safe implementation of [IgniteServiceApi]
 * Checks that the remote service is alive before each call
 */
class SafeIgniteService(
    private val service: IgniteServiceApi
) : IgniteServiceApi.Stub() {

    override fun initialize(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        // also() writes the key into the caller's own Bundle and passes that same object on. A
        // null arguments Bundle stays null and carries no package name.
        runWhenConnected(callback) { service.initialize(
            arguments?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            options,
            callback
        ) }
    }

    override fun sendEvent(category: String?, action: String?, extras: Bundle?, callback: IgniteCallback?) {
        // Only extras is tagged here. category and action pass through unchanged.
        runWhenConnected(callback) { service.sendEvent(
            category,
            action,
            extras?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            callback
        ) }
    }

    override fun startSession(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        runWhenConnected(callback) { service.startSession(
            arguments?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            options,
            callback
        ) }
    }

    override fun updateSession(sessionId: String?, arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        // sessionId is forwarded as given, even when null.
        runWhenConnected(callback) { service.updateSession(
            sessionId,
            arguments?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            options,
            callback
        ) }
    }

    override fun fetchContent(contentId: String?, actionType: String, options: Bundle?, callback: IgniteCallback?) {
        // Unlike the other callback-taking forwarders, no Bundle here is tagged with the host
        // package name.
        runWhenConnected(callback) { service.fetchContent(contentId, actionType, options, callback) }
    }

    override fun queryStatus(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        runWhenConnected(callback) { service.queryStatus(
            offerId,
            options?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            callback
        ) }
    }

    override fun requestOffers(placementId: String?, options: Bundle?, config: Bundle?, callback: IgniteCallback?) {
        // The package name goes into options, not config.
        runWhenConnected(callback) { service.requestOffers(
            placementId,
            options?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            config,
            callback
        ) }
    }

    override fun loadOffer(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        runWhenConnected(callback) { service.loadOffer(
            offerId,
            options?.also { it.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceClient.packageName) },
            callback
        ) }
    }

    /**
     * Falls back to VERSION_ERROR both when the ping fails and when the remote call itself returns
     * null.
     */
    override fun version(): String =
        runWhenConnected { service.version() } ?: VERSION_ERROR

    override fun setPlacement(position: Int, offerId: String?) {
        // With no callback, a disconnect here is only logged and the call is silently dropped.
        runWhenConnected { service.setPlacement(position, offerId) }
    }

    /**
     * Checks if the service is connected before performing an action.
     * On disconnect, the callback is invoked with an error.
     * On connect, this performs the provided block.
     * @param callback The callback that receives the error on disconnect
     */
    private fun <R> runWhenConnected(callback: IgniteCallback? = null, block: () -> R): R? =
        if (service.asBinder().pingBinder()) {
            // The ping and the call are separate binder transactions, so a service that dies in
            // between still fails inside the block.
            block.invoke()
        } else {
            // With a callback, the error goes to onFailure. With no callback, the elvis branch
            // logs SERVICE_ERROR instead.
            callback?.let {
                val error = Error(25, "Ignite Service is not connected", null, null)
                val jsonObject = JSONObject()
                // Serializes each property of the error, using the FieldName annotation as key when present
                for (property in Error::class.memberProperties) {
                    // Reads each property's current value reflectively from the freshly built
                    // error.
                    var value: Any? = property.call(error)
                    // The annotation is read from the backing Java field, not the getter.
                    // Properties without a FieldName keep their Kotlin name as the JSON key.
                    val name = property.javaField?.annotations
                        ?.filterIsInstance<FieldName>()
                        ?.firstOrNull()
                        ?.value
                        ?: property.name
                    // Types are compared exactly, so only these eight scalar types, nullable or
                    // not, skip conversion and keep their raw value for the put below.
                    when (property.returnType) {
                        Boolean::class.createType(),
                        Int::class.createType(),
                        String::class.createType(),
                        Double::class.createType(),
                        Boolean::class.createType().withNullability(true),
                        String::class.createType().withNullability(true),
                        Int::class.createType().withNullability(true),
                        Double::class.createType().withNullability(true) -> Unit
                        else -> {
                            // Applies when the erased type is not a supertype of List. Such values
                            // are converted with toJsonValue, and null becomes JSONObject.NULL.
                            if (!property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                jsonObject.put(
                                    name,
                                    if (value == null) JSONObject.NULL
                                    else toJsonValue(value, property.returnType.jvmErasure)
                                )
                                // Skips the generic put below, so the converted value is not
                                // overwritten.
                                continue
                            }
                            val genericType = property.javaGetter?.genericReturnType
                            if (genericType !is ParameterizedType) {
                                // A list property whose getter type carries no type arguments is
                                // left out of the JSON entirely.
                                continue
                            }
                            // Expects the first type argument to be a plain Class, such as String
                            // for List<String>.
                            val elementClass = genericType.actualTypeArguments.first() as Class<*>
                            if (!elementClass.isAssignableFrom(String::class.java) &&
                                !elementClass.isAssignableFrom(Int::class.java)
                            ) {
                                value = value as List<*>
                            }
                        }
                    }
                    jsonObject.put(name, value)
                }
                // The callback receives the object wrapped under a data key, for example {"data":
                // {...}}.
                it.onFailure("{\"data\": $jsonObject}")
            } ?: Log.e(TAG, SERVICE_ERROR)
            // Signals disconnection to callers such as version(), whatever the callback outcome.
            null
        }

    companion object {
        /**
         * Logging tag
         */
        private const val TAG = "[IgniteServiceAPISafe]"

        /**
         * Bundle key for the host package name
         */
        private const val HOST_CONTEXT_PACKAGE_NAME = "hostContextPackageName"

        /**
         * Default error message for a disconnect
         */
        private const val SERVICE_ERROR = "Remote Service not connected"

        /**
         * Version returned when the service is not connected
         */
        private const val VERSION_ERROR = "Remote Service not connected"
    }
}
