/*
 * Builds a JSON description of an analytics event and broadcasts it to the package that hosts a
 * matching remote service. The event model's properties are read by reflection, and each is keyed
 * by its FieldName annotation or else its property name. Booleans, ints, strings, doubles and
 * lists are stored as they are, while other types go through toJsonObject. Nothing is sent when no
 * such service is installed.
 */
package app.analytics

import android.content.Context
import android.content.Intent
import annotations.FieldName
import com.welsavel.ignite.cl.aidl.internal.models.AnalyticsEvent
import org.json.JSONObject
import app.api.toJsonObject
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

object AnalyticsSender {
    fun sendEvent(context: Context, eventType: Int, props: String?) {
        val action = "com.welsavel.ignite.service.action.CLIENT_DATA"
        val intent = Intent()
        intent.setAction(action);
        // Only the installer service's own package receives the event.
        val servicePackage = context.packageManager
            .queryIntentServices(Intent("com.welsavel.ignite.cl.IgniteRemoteService"), 0)
            .firstOrNull()?.serviceInfo?.packageName ?: return
        intent.setPackage(servicePackage)

        val packageName = context.packageName
        // The event pairs the caller's type and properties string with the sending app's own
        // package name.
        val event = AnalyticsEvent(type = eventType, packageName = packageName, eventProperties = props)
        val json = JSONObject()
        AnalyticsEvent::class.memberProperties.forEach { property ->
            val fieldName = (property.javaField?.getAnnotations()?.filter { it is FieldName }?.firstOrNull() as FieldName?)?.value ?: property.name
            var value = property.call(event)
            when (property.returnType) {
                // Boolean, Int, String and Double values, nullable or not, fall through and are
                // stored directly.
                Boolean::class.createType(), Int::class.createType(), String::class.createType(), Double::class.createType(), Boolean::class.createType().withNullability(true), String::class.createType().withNullability(true), Int::class.createType().withNullability(true), Double::class.createType().withNullability(true) -> Unit
                else -> {
                    // A list property whose getter carries no generic type information is left out
                    // of the JSON.
                    if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val listType = property.javaGetter?.getGenericReturnType()
                        if (listType is ParameterizedType) {
                            val lt = listType.getActualTypeArguments().first() as Class<*>
                            if (!lt.isAssignableFrom(String::class.java) && !lt.isAssignableFrom(Int::class.java)) {
                                value = value as List<*>
                            }
                        } else return@forEach
                    } else {
                        // Values of other types are converted to their JSON form
                        json.put(fieldName, if (value == null) JSONObject.NULL else toJsonObject(value, property.returnType.jvmErasure))
                        return@forEach
                    }
                }
            }
            // Simple values and lists are put under the resolved key.
            json.put(fieldName, value)
        }

        val message = json.toString()
        intent.putExtra("com.dt.ignite.service.extras.ANALYTICS_EVENT", message);
        // One broadcast is sent after all properties are processed, with the whole event as a
        // single string extra.
        context.sendBroadcast(intent)
    }
}
