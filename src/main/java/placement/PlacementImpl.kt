package placement

import bidding.PlacementBidder
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * This class controls an ad placement.
 * Available APIs are [isAdAvailable], [loadAd], [setPlacementListener]
 * and [showAd]
 *
 * @param name The name that is set for this placement
 * @param type The type of placement. see [PlacementType]
 * @param id The id that is set for this placement
 * @param delegate The delegate that will forward the API calls to the SDK
 */
class PlacementImpl(

    /**
     * The delegate that forwards this placement's calls
     */
    internal var delegate: PlacementDelegate,
    id: Long,
    /**
     * [PlacementType] of this placement
     */
    override var type: PlacementType,
    /**
     * The name of this [PlacementImpl]
     */
    override val name: String,
) : Placement {

    /**
     * Listener notified of this placement's events.
     */
    internal var listener: PlacementListener? = null

    /**
     * indicate if ad is available
     *
     * @return boolean indicate if ad is available
     *
     */
    override fun isAdAvailable(): Boolean {
        // Forwarded by name to the current delegate, which PlacementController reassigns on each
        // placement update.
        return delegate.isAdAvailable(name)
    }

    /**
     * Requests an ad for this placement through the delegate.
     * For an invalid placement, [PlacementListener.onAdNotAvailable] is called instead.
     */
    override fun loadAd() {
        // An INVALID placement never reaches the delegate. A listener, if set, is told
        // synchronously that no ad is available; without one, the call only logs.
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("loadAd was called on an invalid placement!")
            listener?.onAdNotAvailable(this)
        } else {
            delegate.loadAd(name)
        }
    }

    /**
     * Loads an ad for this placement based on the bid response passed in.
     *
     * @param bidResponse The bidResponse passed in by the publisher
     *
     * @return The result reported by the delegate
     */
    override fun loadAdWithBidResponse(bidResponse: String): Boolean {
        // PlacementDelegate extends PlacementBidder, so this cast holds for any delegate this
        // class can hold.
        return (delegate as PlacementBidder).loadAdWithBid(name, bidResponse)
    }

    /**
     * Set a listener to this [PlacementImpl] in order to
     * receive its events.
     *
     * @param listener a [PlacementListener] that will receive events regarding this [PlacementImpl]
     * @return This [Placement]
     */
    override fun setPlacementListener(listener: PlacementListener): Placement {
        // Replaces any earlier listener, since only one is kept. Returns this so calls can be
        // chained.
        this.listener = listener
        return this
    }

    /**
     * Shows the ad through the delegate.
     *
     * For an invalid placement, the listener is notified with
     * [PlacementListener.onAdStarted], [PlacementListener.onAdDisplayError]
     * and [PlacementListener.onAdClosed] instead.
     */
    override fun showAd() {
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("showAd called on an invalid placement!")
            // notify the pub of ad starting, when it's really not.
            listener?.onAdStarted(this)
            // Started, display error, then closed follows the order of a normal show, so a
            // publisher waiting for onAdClosed still receives it.
            listener?.onAdDisplayError(this, HyprMXErrors.PLACEMENT_DOES_NOT_EXIST)
            listener?.onAdClosed(this, false)
        } else {
            delegate.showAd(name)
        }
    }

    /**
     * Interface that defines interaction with the delegate for this [PlacementImpl].
     * The placement forwards its calls to it by placement name.
     */
    interface PlacementDelegate : PlacementBidder {
        /**
         * Load an ad
         *
         * @param placementName to load an ad for
         */
        public fun loadAd(placementName: String)


        /**
         * Check if ad is available.
         *
         * @param placementName to check ad availability
         */
        fun isAdAvailable(placementName: String): Boolean

        /**
         * Show ad.
         *
         * @param placementName The placement to show the ad for.
         */
        fun showAd(placementName: String)
    }


}
