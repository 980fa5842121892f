package app.ui.coroutines

import android.view.View
import com.hyprmx.android.R
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.delay

/**
 * Refreshes the remaining-time display and the progress view every 200 ms.
 */
class DurationUpdateCoroutine(private val controller: HyprMXVastViewController) {
    suspend operator fun invoke():Unit = controller.run {
        while (true) {
            val timeView = timeView()
            // Can go negative near the end; the label then keeps its last value.
            val timeLeft = videoView().duration - videoView().currentPosition
            if (timeLeft >= 0) {
                timeView.label.text = timeView.timeFormat.format(timeLeft)
            }
            // Skips progress work while the view is detached from a parent.
            progressView?.takeIf { it.parent != null }?.let {
                this@run.progressView?.let { progressView ->
                    val videoProgressMs = videoView().currentPosition
                    val totalMsRemaining = videoView().duration - videoView().currentPosition
                    progressView.c.runningOnMainThread()
                    progressView.e = videoProgressMs
                    progressView.f = totalMsRemaining
                    val msUntilEnd = progressView.b - videoProgressMs
                    if (msUntilEnd > 0) {
                        // round up to the next full second
                        val formatted = progressView.k.format((msUntilEnd + 999) / 1000 * 1000)
                        progressView.d.text = progressView.context.getString(R.string.l, formatted)
                    } else {
                        progressView.d.text = progressView.context.getString(R.string.j)
                        progressView.isClickable = true
                        // The i flag makes this end-of-countdown block run once, not on every 200
                        // ms tick.
                        if (!progressView.i) {
                            progressView.i = true
                            if (progressView.b != 0) {
                                progressView.g?.c()
                            }
                            if (progressView.visibility == View.VISIBLE) {
                                progressView.j = true
                            }
                        }
                    }
                    // Shown for the first three seconds past the threshold, e.g. b = 5000 shows it
                    // from 5000 through 7999 ms.
                    val msSinceEnd = videoProgressMs - progressView.b
                    if (msSinceEnd in 0..2999) {
                        progressView.visibility = View.VISIBLE
                        progressView.g!!.a()
                    }
                    // Hides after three seconds past b, or in the last second of video; h keeps it
                    // from hiding twice and j keeps it visible.
                    if (videoProgressMs - progressView.b > 3000 || totalMsRemaining in 1..999) {
                        if (!progressView.h && !progressView.j) {
                            progressView.visibility = View.GONE
                            progressView.g!!.b()
                            progressView.h = true
                        }
                    }
                }
            }
            // Suspends between ticks so cancelling the scope stops this endless loop.
            delay(200L)
        }
    }
}
