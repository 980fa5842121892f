/*
 * Answers JavaScript requests for configuration parameters by building JSON from the injected
 * parameter sources, the SDK's mediation details, display metrics, power-save state and connection
 * info. Construction registers the object with the JS engine, so script can call the annotated
 * methods. Suspend methods return JSON directly. The cache, error and inventory-check methods
 * instead launch on the class's named scope, assemble their parameters, and reply by evaluating a
 * call to the callback the script named. The VAST and MRAID getters feed both styles.
 */
package analytics

import android.annotation.SuppressLint
import android.content.Context
import app.controller.tasks.Sdk
import js.JsEngine
import app.params.JsonMerger
import app.params.PreloadedVastCache
import params.QueryParams
import power.PowerSaveModeListener
import app.util.ConnectionInfo
import app.util.DisplayUtils
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * Internal class to handle JavaScript requests for configuration parameters.
 *
 * @param context an android context.
 * @param jsEngine the javascript engine.
 */
@SuppressLint("AddJavascriptInterface")
internal class ParameterControllerImpl(
    private val context: Context,
    private val jsEngine: JsEngine,
    private val baseParameters: QueryParams,
    private val vastParameters: QueryParams,
    private val preloadedMraidParameters: QueryParams,
    private val preloadedVastCache: PreloadedVastCache,
    private val powerSaveModeListener: PowerSaveModeListener,
    private val connectionInfo: ConnectionInfo,
    scope: CoroutineScope
) : ParameterController, CoroutineScope {

    /**
     * Adds a coroutine name to the caller's scope for debugging. Cancellation and the dispatcher
     * still come from the scope that was passed in.
     */
    private val scope = scope + CoroutineName("ParameterControllerImpl")
    /**
     * Delegating to the named scope gives every launch from this object the same context.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        // Registration runs during construction, so script can reach the methods below as soon as
        // the object exists.
        jsEngine.addInterface(this, "HYPRRequestParamListener")
    }

    @RetainMethodSignature
    override suspend fun getMediationParams(): String {
        val mediationDetails = Sdk.instance.mediationDetails
        val mediationParams = JSONObject()

        // The "mediator" key is added only when at least one of the three fields is set. With all
        // three null, the result is "{}". Null fields are left out rather than written as JSON
        // null.
        if (mediationDetails.mediatorName != null || mediationDetails.mediatorSDKVersion != null || mediationDetails.mediatorAdapterVersion != null) {
            val mediatorMap = JSONObject()
            if (mediationDetails.mediatorName != null) {
                mediatorMap.put("name", mediationDetails.mediatorName)
            }
            if (mediationDetails.mediatorSDKVersion != null) {
                mediatorMap.put("sdk_version", mediationDetails.mediatorSDKVersion)
            }
            if (mediationDetails.mediatorAdapterVersion != null) {
                mediatorMap.put("adapter_version", mediationDetails.mediatorAdapterVersion)
            }

            mediationParams.put("mediator", mediatorMap)
        }

        return mediationParams.toString()
    }

    @RetainMethodSignature
    override suspend fun getUnityParams(): String {
        val unityParams = JSONObject()
        val unityVersion = Sdk.instance.mediationDetails.unityVersion

        // A null Unity version yields "{}".
        if (unityVersion != null) {
            unityParams.put("unity_version", unityVersion)
        }

        return unityParams.toString()
    }

    @RetainMethodSignature
    override suspend fun getBannerParams(bannerId: String): String {
        // Extends the base parameters with the power-save flag and the connection type, both read
        // at call time.
        val queryParams: JSONObject = baseParameters.getParameters()
        queryParams.put("low_power_enabled", getIsLowPowerEnabled())
        queryParams.put("connection_type", getConnectionType())
        return queryParams.toString()
    }

    @RetainMethodSignature
    override fun getCacheParams(context: String, url: String?, callback: String) {
        // The result is delivered asynchronously. For example, callback "cb" and context "x"
        // evaluate as cb("x", {...merged...}).
        scope.launch {
            val mergedParams: JSONObject = JSONObject()
            val vastParams = getVastParams(url)
            val mraidParams = getMraidParams()
            // The merge goes into an empty object, VAST first and then MRAID. Base parameters are
            // not included here, unlike in the inventory check.
            JsonMerger.merge(mergedParams, vastParams)
            JsonMerger.merge(mergedParams, mraidParams)

            println(vastParams.toString())
            println(mraidParams.toString())

            // JSONObject.quote turns the context into a valid JS string literal. The callback text
            // is inserted unchanged, so it must be a callable expression.
            val funcCallStr = "$callback(${JSONObject.quote(context)}, $mergedParams)"
            jsEngine.evaluate(funcCallStr)
        }
    }

    @RetainMethodSignature
    override suspend fun getCatalogFrameParams(catalogFrameId: String): String {
        val queryParams: JSONObject = baseParameters.getParameters()
        return queryParams.toString()
    }

    @RetainMethodSignature
    fun getConnectionType(): String {
        return connectionInfo.connectionType()
    }

    @RetainMethodSignature
    override fun getErrorParams(errorAsString: String, callback: String) {
        scope.launch {
            val errorParams: JSONObject = baseParameters.getParameters()

            // The error text is quoted as the first argument, and the base parameters follow as
            // the second.
            val funcCallStr = "$callback(${JSONObject.quote(errorAsString)}, $errorParams)"
            jsEngine.evaluate(funcCallStr)
        }
    }

    @RetainMethodSignature
    override fun getInventoryCheckParams(callback: String, info: String) {
        scope.launch {
            // Starts from the base parameters. VAST is then fetched with a null url, which selects
            // the general VAST parameters, and MRAID is merged last. The info text is inserted
            // raw, so it must be a valid JS expression.
            val mergedParams: JSONObject = baseParameters.getParameters()
            JsonMerger.merge(mergedParams, getVastParams(null))
            val mraidParams = getMraidParams()
            JsonMerger.merge(mergedParams, mraidParams)
            val funcCallStr = "$callback($mergedParams, $info)"

            println(funcCallStr)
            jsEngine.evaluate(funcCallStr)
        }
    }

    @RetainMethodSignature
    fun getIsLowPowerEnabled(): Boolean {
        return powerSaveModeListener.isPowerSaveModeEnabled()
    }

    @RetainMethodSignature
    override suspend fun getMaxFrameSize(): String {
        // Width and height come from the resources' display metrics in pixels and are converted to
        // dp by DisplayUtils.
        val displayMetrics = context.resources.displayMetrics
        val width = DisplayUtils.pxToDp(displayMetrics.widthPixels, context)
        val height = DisplayUtils.pxToDp(displayMetrics.heightPixels, context)
        val obj = JSONObject()
        obj.put("width", width)
        obj.put("height", height)
        return obj.toString()
    }

    @RetainMethodSignature
    override suspend fun getMraidParams(): JSONObject {
        return preloadedMraidParameters.getParameters()
    }

    @RetainMethodSignature
    override suspend fun getMraidSupportsString(): String {
        // A fixed capability object that does not depend on the device.
        return "{\"sms\":true,\"storePicture\":true,\"inlineVideo\":true,\"calendar\":true,\"tel\":true}"
    }

    @RetainMethodSignature
    override suspend fun getScreenSize(): String {
        // Reports the same dp width and height as the maximum frame size.
        return getMaxFrameSize()
    }

    @RetainMethodSignature
    override suspend fun getTrackingParams(): String {
        return baseParameters.getParameters().toString()
    }

    @RetainMethodSignature
    override suspend fun getVastParams(url: String?): JSONObject {
        // A null or empty url falls back to the general VAST parameters. Any other url is looked
        // up in the preloaded cache.
        if (url == null || url.isEmpty()) {
            return vastParameters.getParameters()
        } else {
            return preloadedVastCache.getVastParams(url)
        }
    }
}
