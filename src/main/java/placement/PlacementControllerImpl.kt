package placement

import android.annotation.SuppressLint
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import query.InventoryCheckParams
import params.QueryParams
import query.QueryParamsFetcher

/**
 * PlacementController keeps the known placements and forwards placement calls
 * to the JavaScript engine, which reports placement events back through
 * the "HYPRPlacementListener" interface.
 */
@SuppressLint("AddJavascriptInterface")
internal class PlacementControllerImpl(
    private val jsEngine: JsEngine,
    private val queryParams: QueryParams,
) : PlacementController, CoroutineScope by MainScope() {

    /**
     * The set that contains all placements
     */
    override val placements: MutableSet<PlacementImpl> = linkedSetOf()

    /**
     * placements is declared above this block, so it is already initialized when script can first
     * call in.
     */
    init {
        // JavaScript reaches the @RetainMethodSignature callbacks below through this name, so it
        // must match the name the script calls.
        jsEngine.addInterface(this, "HYPRPlacementListener")
    }

    override suspend fun updatePlacements(placementsJsonString: String, placementDelegator: PlacementImpl.PlacementDelegate) {
        // Every entry is parsed before the set is touched. An unknown type therefore throws out of
        // the first loop and leaves placements unchanged.
        val placementsJsonArray = JSONArray(placementsJsonString)

        val updatedPlacements = mutableListOf<PlacementImpl>()
        for (i in 0 until placementsJsonArray.length()) {
            // A non-object element, such as a number, makes the JSONObject constructor throw
            // JSONException, also before the set changes.
            val placementJsonString = placementsJsonArray[i].toString()
            val placementJson = JSONObject(placementJsonString)
            // optLong gives 0 for a missing id, and optString gives an empty string for a missing
            // name or type.
            val placementId = placementJson.optLong("id")
            val placementTypeString = placementJson.optString("type")
            // A missing name becomes an empty name, which is stored and matched like any other.
            val placementName = placementJson.optString("name")

            // Type names match PlacementType constants case-insensitively. Any other value throws
            // IllegalArgumentException.
            val placementType = PlacementType.values().find {
                // A missing type field gives an empty string, which matches no constant and
                // throws.
                it.name.equals(placementTypeString, ignoreCase = true)
            } ?: throw IllegalArgumentException("Invalid PlacementImpl Type.")

            updatedPlacements.add(
                PlacementImpl(delegate = placementDelegator,
                    id = placementId, // Placement ID
                    type = placementType, // Placement Type
                    name = placementName // Placement Name
                )
            )
        }

        // toSet keeps list order, so new placements join the set in the order they were listed.
        for (updatedPlacement in updatedPlacements.toSet()) {
            // Placements are matched by name and the existing object is updated in place, so
            // instances already handed out by getPlacement pick up the new type and delegate.
            // Names absent from the update stay in the set. If two entries share a name, the first
            // is added and the later one overwrites its type, so the last type wins.
            val existingPlacement = placements.find { it.name == updatedPlacement.name }
            if (existingPlacement != null) {
                existingPlacement.type = updatedPlacement.type
                existingPlacement.delegate = placementDelegator
            } else {
                // Only new names keep the parsed id. An existing entry keeps its old id, so a
                // placeholder made by getPlacement stays at id 0.
                placements.add(updatedPlacement)
            }
        }
    }

    /**
     * Get the [Placement] associated with a placement name. If the placement
     * name has not been registered, it will create a placement with [PlacementType.INVALID]
     *
     * @param placementName The placement to be retrieved
     * @return Placement retrieved or created
     */
    override fun getPlacement(placementName: String): Placement {
        // An unknown name gets an INVALID placement with a no-op delegate. It is stored, so a
        // later updatePlacements listing that name upgrades this same object.
        return placements.firstOrNull {
            // Names compare exactly, so a name that differs only in case makes a separate
            // placement.
            placementName == it.name
        } ?: PlacementImpl(
            delegate = NoOpPlacementDelegate(),
            id = 0,
            type = PlacementType.INVALID,
            name = placementName
        ).also { placements.add(it) }
    }

    /**
     * Requests for a new ad to be loaded for the provided placement name
     *
     * @param placementName The placement to load an ad for
     */
    override fun loadAd(placementName: String) {
        // Runs on MainScope so fetch can suspend without blocking the caller. loadAd returns
        // before the script is called.
        launch {
            // Parameters are fetched again on every load; nothing here caches them between calls.
            val inventoryParams = QueryParamsFetcher(
                queryParams,
                InventoryCheckParams("inventoryCheck")
            ).fetch()

            // The fetched parameters are spliced in by their string form, so they must print as a
            // JavaScript expression. The name sits in single quotes unescaped.
            jsEngine.evaluateAsync("HYPRPlacementController.loadAd('$placementName', $inventoryParams)")
        }
    }

    /**
     * Returns a boolean that indicates if an Ad is loaded for a placement
     *
     * @param placementName The placement to check if ad is loaded for
     */
    override fun isAdAvailable(placementName: String): Boolean {
        // Synchronous. Throws ClassCastException if the script result is not a Boolean.
        return jsEngine.evaluate("HYPRPlacementController.isAdAvailable('$placementName')") as Boolean
    }

    /**
     * Called from JavaScript when the ad of a placement was cleared.
     *
     * @param placementName Placement which was cleared.
     */
    @RetainMethodSignature
    override fun onAdCleared(placementName: String) {
        // Callbacks move onto MainScope before touching the set or calling listeners.
        launch {
            HyprMXLog.d("onAdCleared - $placementName")
            // Only makes sure the placement exists; no listener is notified.
            getPlacement(placementName)
        }
    }

    /**
     * Called from JS when placement expires
     *
     * @param placementName Placement which expired
     */
    @RetainMethodSignature
    override fun onAdExpired(placementName: String) {
        launch {
            HyprMXLog.d("onAdExpired - $placementName")
            // getPlacement only stores and returns PlacementImpl, so this cast holds.
            val placement = getPlacement(placementName) as PlacementImpl
            val listener = placement.listener
            // Without a listener the event is dropped; nothing is queued for a listener set later.
            listener?.onAdExpired(placement)
        }
    }

    /**
     * @param placementName Placement that returned failure on loadAd attempt.
     */
    @RetainMethodSignature
    override fun onLoadAdFailure(placementName: String, error: String) {
        launch {
            // The error text is only logged. The listener gets the same onAdNotAvailable as a
            // success without an ad.
            HyprMXLog.d("onLoadAdFailure - $error")
            // An unknown name creates and stores an INVALID placement with no listener, so the
            // event reaches no one.
            val placement = getPlacement(placementName) as PlacementImpl
            val listener = placement.listener
            listener?.onAdNotAvailable(placement)
        }
    }

    /**
     * Notify Placement listener of loadAd success and correct availability
     *
     * @param placementName Placement that returned success on loadAd attempt.
     * @param isAvailable Whether an ad is available for the placement
     */
    @RetainMethodSignature
    override fun onLoadAdSuccess(placementName: String, isAvailable: Boolean) {
        launch {
            // Unlike the other callbacks, this one logs nothing.
            val placement = getPlacement(placementName) as PlacementImpl
            val listener = placement.listener

            // A success with isAvailable false reaches the listener exactly like a failure.
            if (isAvailable) {
                listener?.onAdAvailable(placement)
            } else {
                listener?.onAdNotAvailable(placement)
            }
        }
    }
}
