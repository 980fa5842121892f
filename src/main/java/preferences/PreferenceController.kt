/*
 * Lets scripts read, as HYPRPreferences, any value in the app's default shared preferences,
 * whatever its stored type.
 */
package preferences

import android.content.Context
import android.preference.PreferenceManager
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import js.JsEngine
import kotlinx.coroutines.CoroutineScope

/**
 * The app's own preferences, read by the core script (HYPRPreferences).
 */
interface PreferenceController {
    fun getPreference(key: String): String?
}

class PreferenceControllerImpl(
    private val context: Context,
    jsEngine: JsEngine,
    private val scope: CoroutineScope,
    private val threadAssert: ThreadAssert
) : PreferenceController {
    init {
        jsEngine.addInterface(this, "HYPRPreferences")
    }

    /**
     * Every value is turned into text, so a stored Int 5 reads as "5" and a Boolean as "true"; a
     * missing key gives null.
     */
    @RetainMethodSignature
    override fun getPreference(key: String): String? =
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(context).all[key]?.toString()
}
