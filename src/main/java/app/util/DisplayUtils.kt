/*
 * Pixels to dp, truncated: 301 px at density 2.0 gives 150.
 */
package app.util

import android.content.Context

object DisplayUtils {
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()
}
