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
                    progressView.threadAssert.runningOnMainThread()
                    progressView.playedMs = videoProgressMs
                    progressView.remainingMs = totalMsRemaining
                    val msUntilEnd = progressView.closeAtMs - videoProgressMs
                    if (msUntilEnd > 0) {
                        // round up to the next full second
                        val formatted = progressView.timeFormat.format((msUntilEnd + 999) / 1000 * 1000)
                        progressView.label.text = progressView.context.getString(R.string.l, formatted)
                    } else {
                        progressView.label.text = progressView.context.getString(R.string.j)
                        progressView.isClickable = true
                        // The runOut flag makes this end-of-countdown block run once, not on every 200
                        // ms tick.
                        if (!progressView.runOut) {
                            progressView.runOut = true
                            if (progressView.closeAtMs != 0) {
                                progressView.listener?.onRunOut()
                            }
                            if (progressView.visibility == View.VISIBLE) {
                                progressView.keptVisible = true
                            }
                        }
                    }
                    // Shown for the first three seconds past the threshold, e.g. closeAtMs = 5000 shows it
                    // from 5000 through 7999 ms.
                    val msSinceEnd = videoProgressMs - progressView.closeAtMs
                    if (msSinceEnd in 0..2999) {
                        progressView.visibility = View.VISIBLE
                        progressView.listener!!.onShown()
                    }
                    // Hides after three seconds past closeAtMs, or in the last second of video; hidden keeps
                    // it from hiding twice and keptVisible keeps it visible.
                    if (videoProgressMs - progressView.closeAtMs > 3000 || totalMsRemaining in 1..999) {
                        if (!progressView.hidden && !progressView.keptVisible) {
                            progressView.visibility = View.GONE
                            progressView.listener!!.onHidden()
                            progressView.hidden = true
                        }
                    }
                }
            }
            // Suspends between ticks so cancelling the scope stops this endless loop.
            delay(200L)
        }
    }
}
