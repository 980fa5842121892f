package app.ui.coroutines

import android.content.Intent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

/**
 * Passes an activity result on to the controller.
 */
class ActivityResultCoroutine(
    private val controller: HyprMXBaseViewController,
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?,
) {
    suspend operator fun invoke():Unit = controller.run {
        // Only the activity's application context is passed on.
        val safeContext = controller.activity.applicationContext
        activityResults.onActivityResult(safeContext, requestCode, resultCode, data, controller)
    }
}
