package com.hyprmx.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.hyprmx.android.sdk.assert_.ThreadAssert
import java.text.DateFormat

/**
 * The countdown shown over a video until the offer may be closed at [closeAtMs] ms of playback:
 * [label] is its label, [timeFormat] its time format, [playedMs] and [remainingMs] the last played and
 * remaining ms; [listener] hears it shown, hidden and run out; [hidden] hidden once, [runOut] run
 * out, [keptVisible] kept visible.
 */
@SuppressLint("ViewConstructor")
class ProgressView(context: Context, val closeAtMs: Int, val threadAssert: ThreadAssert) : FrameLayout(context) {
    interface Listener {
        fun onShown()
        fun onHidden()
        fun onRunOut()
    }

    val label = TextView(context).also { addView(it) }
    /**
     * Both values are milliseconds of playback.
     */
    var playedMs = 0
    var remainingMs = 0
    var listener: Listener? = null
    var hidden = false
    var runOut = false
    var keptVisible = false
    /**
     * Each view gets its own formatter from minutesSeconds, since SimpleDateFormat is not
     * thread-safe.
     */
    val timeFormat: DateFormat = minutesSeconds()
}
