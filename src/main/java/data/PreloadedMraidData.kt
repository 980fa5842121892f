package data

import org.json.JSONObject
import params.QueryParams
import preload.MraidController

/**
 * The MRAID parameters: whether the MRAID script is ready.
 */
class PreloadedMraidData(private val mraidController: MraidController) : QueryParams {
    /**
     * Read on every call, so it follows the controller's current state.
     */
    override fun getParameters(): JSONObject =
        JSONObject().put("mraid_preloaded", mraidController.isPreloaded)
}
