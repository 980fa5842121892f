/*
 * Backs the script's HYPRLocalStorage with a private SharedPreferences file that holds string
 * values.
 */
package preferences

import android.content.Context
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import js.JsEngine

/**
 * The core script's local storage (HYPRLocalStorage), kept in the app's preferences.
 */
class LocalStorageController(context: Context, jsEngine: JsEngine) {
    private val preferences = context.getSharedPreferences("hyprmx_local_storage", Context.MODE_PRIVATE)

    init {
        jsEngine.addInterface(this, "HYPRLocalStorage")
    }

    /**
     * A missing key returns null, which the script sees as undefined.
     */
    @RetainMethodSignature
    fun getItem(key: String): String? = preferences.getString(key, null)

    @RetainMethodSignature
    fun setItem(key: String, value: String) {
        // apply writes to disk in the background, but getItem sees the new value at once.
        preferences.edit().putString(key, value).apply()
    }

    @RetainMethodSignature
    fun removeItem(key: String) {
        preferences.edit().remove(key).apply()
    }
}
