package com.hyprmx.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Shows the time left of a video: [label] is the label, [timeFormat] formats milliseconds as minutes:seconds.
 */
@SuppressLint("ViewConstructor")
class TimeView(context: Context) : FrameLayout(context) {
    val label = TextView(context).also { addView(it) }
    /**
     * 75000 ms formats as 1:15. UTC keeps the local offset out, and "m" has no hours, so 3600000
     * ms shows 0:00.
     */
    val timeFormat: DateFormat = minutesSeconds()
}

/** Formats milliseconds as minutes:seconds. */
internal fun minutesSeconds(): DateFormat =
    SimpleDateFormat("m:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
