/*
 * Lets a ViewControllerModule act as a ViewControllerFactory. Module members are delegated to the
 * wrapped instance, and the factory calls for ad sessions, presenters, no-offers views and catalog
 * frame caching forward to it unchanged. The one method with its own logic picks the view
 * controller class from the ad's type string and feeds it the module's shared dependencies. It
 * also reuses a preloaded web view when one is ready and attaches an OM tracker when an OM session
 * exists.
 */
package app.ui.coroutines

import ads.Ad
import survey.RequiredInfo
import ads.UiComponents
import ads.WebTrafficAd
import android.os.Bundle
import app.util.ImageCacheController
import catalog.CatalogRepository
import com.hyprmx.android.sdk.activity.HyprMXBaseFullScreenWebViewController
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import com.hyprmx.android.sdk.activity.OmTracker
import app.controller.tasks.ApplicationModule
import di.ViewControllerModule
import data.PlatformData
import data.PreloadedVastData
import presentation.ActivityResultListener
import presentation.AdStateTracker
import analytics.AdProgressTracking
import trampoline.TrampolineItem
import webview.AdWebView

/**
 * Interface delegation with by forwards each ViewControllerModule member not overridden here to
 * viewControllerModule, so ad, scope, placementName and the rest read the wrapped module's values.
 */
class ViewControllerModuleWrapper(val viewControllerModule: ViewControllerModule) : ViewControllerFactory, ViewControllerModule by viewControllerModule {

    /**
     * Passes all nine arguments straight to the wrapped module and returns its factory as is,
     * which need not be this wrapper.
     */
    override fun createAdSession(
        applicationModule: ApplicationModule,
        ad: Ad,
        activityResultListener: ActivityResultListener,
        vastUrl: String?,
        placementName: String,
        catalogFrameParams: String,
        trampolineFlow: kotlinx.coroutines.flow.MutableSharedFlow<TrampolineItem>,
        adProgressTracking: AdProgressTracking,
        adStateTracker: AdStateTracker
    ): ViewControllerFactory {
        return viewControllerModule.createAdSession(
            applicationModule,
            ad,
            activityResultListener,
            vastUrl,
            placementName,
            catalogFrameParams,
            trampolineFlow,
            adProgressTracking,
            adStateTracker
        )
    }

    /**
     * Builds the view controller for the offer viewer activity. The branch is chosen by exact
     * match on ad.type: "web_traffic" gives a web traffic controller, "vast_video" a VAST video
     * controller, and any other value the generic full-screen web view controller. All three get
     * the same listener, placement name, catalog data, trackers, scope and connection helpers from
     * the module.
     */
    override fun createViewController(
        activity: HyprMXOfferViewerActivity,
        bundle: Bundle?,
        viewControllerListener: HyprMXBaseViewController.ViewControllerListener
    ): HyprMXBaseViewController {
        // The placement is looked up once by the module's placement name and handed to whichever
        // controller is built.
        val placement = viewControllerModule.placementRepository.getPlacement(viewControllerModule.placementName)
        // A web_traffic ad must be a WebTrafficAd, since the cast throws otherwise, and a
        // vast_video ad needs a non-null vastUrl, since !! throws on null. Those two branches
        // build a fresh AdWebView on the activity, while the fallback uses the module context.
        // After the when, the controller's omTracker wraps omSession, or is null without a
        // session, so omTracker?. calls elsewhere are skipped then.
        return when (viewControllerModule.ad.type) {
            "web_traffic" -> HyprMXWebTrafficViewController(
                activity,
                bundle,
                viewControllerModule.creativeId,
                viewControllerModule.catalogId,
                viewControllerModule.ad as WebTrafficAd,
                viewControllerListener,
                viewControllerModule.reporter,
                viewControllerModule.imageCacheManager,
                AdWebView(activity, ad = viewControllerModule.ad.webViewParams()),
                viewControllerModule.networkConnectionMonitor,
                viewControllerModule.activityResultListener,
                viewControllerModule.placementName,
                viewControllerModule.catalogFrameParams,
                viewControllerModule.catalogRepository,
                viewControllerModule.trampolineFlow,
                viewControllerModule.consentRepository,
                viewControllerModule.pageTimeRecorder,
                viewControllerModule.adProgressTracking,
                viewControllerModule.threadAssert,
                viewControllerModule.scope,
                viewControllerModule.cacheController,
                viewControllerModule.internetConnectionDialog,
                viewControllerModule.adStateTracker,
                viewControllerModule.platformData,
                placement
            )
            "vast_video" -> HyprMXVastViewController(
                activity,
                bundle,
                viewControllerModule.ad,
                viewControllerModule.reporter,
                viewControllerModule.vastSettings,
                viewControllerListener,
                viewControllerModule.networkConnectionMonitor,
                viewControllerModule.activityResultListener,
                viewControllerModule.placementName,
                viewControllerModule.videoPlayer,
                viewControllerModule.catalogRepository,
                viewControllerModule.vastUrl!!,
                viewControllerModule.trampolineFlow,
                viewControllerModule.adProgressTracking,
                viewControllerModule.adTracking,
                viewControllerModule.pageTimeRecorder,
                viewControllerModule.scope,
                viewControllerModule.threadAssert,
                viewControllerModule.internetConnectionDialog,
                viewControllerModule.cacheController,
                AdWebView(activity, ad = viewControllerModule.ad.webViewParams()),
                viewControllerModule.adStateTracker,
                viewControllerModule.platformData,
                placement,
                viewControllerModule.catalogFrameParams
            )
            else -> {
                // Reuse the placement's preloaded web view when it is ready, otherwise create a new one
                val (webView, newInstance) = viewControllerModule.viewControllerRepository.preloadedWebViews[viewControllerModule.placementName]?.let { wrapper ->
                    if (wrapper.isPreloaded) Pair(wrapper.webView, false) else Pair(AdWebView(viewControllerModule.context, ad = viewControllerModule.ad.webViewParams()), true)
                } ?: Pair(AdWebView(viewControllerModule.context, ad = viewControllerModule.ad.webViewParams()), true)

                // Records for the placement whether a new web view had to be built. For example, a
                // placement with no entry, or with an entry whose isPreloaded is false, records
                // true, while a ready entry supplies its own web view and records false.
                viewControllerModule.viewControllerRepository.recordWebViewUsage(
                    viewControllerModule.placementName,
                    newInstance
                )
                // The fallback controller receives the chosen web view, preloaded or new, and
                // takes the ad without any cast.
                HyprMXBaseFullScreenWebViewController(
                    activity,
                    bundle,
                    viewControllerModule.ad,
                    viewControllerListener,
                    webView,
                    viewControllerModule.networkConnectionMonitor,
                    viewControllerModule.activityResultListener,
                    viewControllerModule.placementName,
                    viewControllerModule.catalogFrameParams,
                    viewControllerModule.catalogRepository,
                    viewControllerModule.pageTimeRecorder,
                    viewControllerModule.adProgressTracking,
                    viewControllerModule.threadAssert,
                    viewControllerModule.scope,
                    viewControllerModule.cacheController,
                    viewControllerModule.internetConnectionDialog,
                    viewControllerModule.adStateTracker,
                    viewControllerModule.platformData,
                    placement
                )
            }
        }.also { it.omTracker = viewControllerModule.omSession?.let(::OmTracker) }
    }

    /**
     * Forwards the required information dependencies unchanged to the wrapped module and returns
     * its provider.
     */
    override fun createPresenter(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheController,
        platformData: PlatformData,
        preloadedVastData: PreloadedVastData,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>

    ): RequiredInfoControllerProvider {
        return viewControllerModule.createPresenter(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation
        )
    }

    /**
     * Forwards to the wrapped module, which returns the provider that builds no-offers
     * controllers.
     */
    override fun createAdView(
        activityResultListener: ActivityResultListener,
        uiComponents: UiComponents
    ): NoOffersControllerProvider {
        return viewControllerModule.createAdView(
            activityResultListener,
            uiComponents
        )
    }

    /**
     * Hands the catalog repository, possibly null, to the wrapped module unchanged.
     */
    override fun setCatalogFrameCache(catalogRepository: CatalogRepository?) {
        viewControllerModule.setCatalogFrameCache(catalogRepository)
    }
}
