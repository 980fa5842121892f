package com.hyprmx.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.hyprmx.android.sdk.assert_.ThreadAssert
import java.text.DateFormat

/**
 * The countdown shown over a video until the offer may be closed at [b] ms of playback: [d] is its
 * label, [k] its time format, [e] and [f] the last played and remaining ms; [g] hears it shown (a),
 * hidden (b) and run out (c); [h] hidden once, [i] run out, [j] kept visible.
 */
@SuppressLint("ViewConstructor")
class ProgressView(context: Context, val b: Int, val c: ThreadAssert) : FrameLayout(context) {
    interface Listener {
        fun a()
        fun b()
        fun c()
    }

    val d = TextView(context).also { addView(it) }
    var e = 0
    var f = 0
    var g: Listener? = null
    var h = false
    var i = false
    var j = false
    val k: DateFormat = minutesSeconds()
}
