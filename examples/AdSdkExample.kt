/*
 * Drives the ad SDK end to end under Robolectric against a local AdServer and prints what each
 * step yields, so the output reads as a walkthrough. run() first initializes through the public
 * SDK entry point, then builds the library pieces (network, JS engine, error controller,
 * placements, timers, cache, presenters, measurement) by hand on one worker scope and drives them
 * with scripts evaluated in the engine. showAds() then starts a second server and shows fullscreen
 * offers through a PresentationController. Work posted to the main thread only runs when the main
 * looper is idled, which waitFor does while it polls. Each server's base URL is set as a system
 * property before the SDK objects are built, and flows get their subscribers before anything is
 * emitted into them.
 */
import adserver.AdServer
import app.controller.tasks.SdkRegistry
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXIf
import analytics.AdClosedEvent
import analytics.AdProgressState
import analytics.AdProgressTrackingFactory
import analytics.ClientErrorControllerImpl
import android.app.Activity
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.concurrency.ScopeFactory
import app.concurrency.ScopeName
import app.util.ConnectionTypeProvider
import app.util.GaidFetcher
import app.util.GaidResult
import app.util.ImageCacheManager
import app.util.NativeTimerBridge
import app.util.NoConnectionDialog
import app.util.Result
import app.util.openUrlExternally
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.utility.ClientErrorType
import js.JsEngineFactory
import js.JsEngineImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import network.NetworkControllerImpl
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import params.QueryParams
import placement.PlacementControllerImpl
import placement.PlacementImpl
import app.om.OpenMeasurementController
import app.om.OpenFileCoroutine
import app.om.PutFileToDiskCoroutine
import app.om.VideoMediaEvents
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.b_2 as OmAdSession
import com.iab.omid.library.jungroup.adsession.c as OmConfig
import com.iab.omid.library.jungroup.adsession.d_2 as OmContext
import com.iab.omid.library.jungroup.adsession.e_2 as OmContextType
import com.iab.omid.library.jungroup.adsession.f_2 as OmCreative
import com.iab.omid.library.jungroup.adsession.g_2 as OmPurpose
import com.iab.omid.library.jungroup.adsession.h as OmImpression
import com.iab.omid.library.jungroup.adsession.i_2 as OmOwner
import com.iab.omid.library.jungroup.adsession.l as OmSession
import com.iab.omid.library.jungroup.adsession.media.b_2 as OmMediaEvents
import com.iab.omid.library.jungroup.b.f_2 as OmBridge
import app.events.AdEvent
import app.events.AdEventProducer
import app.events.BannerPresenter
import app.events.BannerView
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import lifecycle.LifecycleEventAdapter
import presentation.JsEventPublisher
import app.api.BrowserView as BrowserScreen
import app.payload.BrowserPresenterFactory
import app.payload.OutsideAppListener
import app.events.CalendarEventFactory
import app.events.ErrorEventFactory
import app.util.GalleryImageSaver
import app.util.MediaUrlValidator
import eventfilter.EventListener
import eventfilter.FilterEventCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import survey.CalendarRepeatRule
import survey.RequiredInfo
import java.io.ByteArrayOutputStream
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-app ad SDK as an app uses it, against the ad server stand-in on this machine: the core
 * script loaded into the JS engine, placements, loading ads, error captures, native timers, ad
 * progress tracking, the image cache, connection type, advertising id, the no-connection dialog
 * and opening a URL outside the app.
 */
@RunWith(RobolectricTestRunner::class)
class AdSdkExample {

    /**
     * The single test runs both servers one after the other: the block below with its own server,
     * then showAds() with a new one once the first is closed.
     */
    @Test
    fun run() {
        // Three placements of different types. daily_bonus has inventory 0 while the other two
        // have 1, so the loads below print contrasting outcomes for what the server offers.
        val placementsJson = """[{"id":11,"name":"level_end","type":"rewarded","inventory":1},""" +
            """{"id":12,"name":"daily_bonus","type":"interstitial","inventory":0},""" +
            """{"id":13,"name":"home_banner","type":"banner","inventory":1}]"""
        // use closes the server when the block ends, including when a cast or call inside throws,
        // so showAds() never shares a server with this block.
        AdServer(placementsJson).use { server ->
            System.setProperty("hyprmx.baseUrl", server.baseUrl)
            // Robolectric's application serves as the Android context for every component built
            // below.
            val context = RuntimeEnvironment.getApplication()
            // The library pieces below run on this example's own worker scope; the SDK's runs on the main thread.
            val scope = ScopeFactory.createScope(SupervisorJob() + Dispatchers.Default, ScopeName("example"))
            // The public SDK path runs before anything is built by hand, while the system property
            // already points at this server.
            initializeThroughTheSdk(server, context)
            // The network controller is shared below by the error controller, the core-script
            // download and the image cache.
            val network = NetworkControllerImpl(context)
            val jsEngine = JsEngineFactory.create()
            // The parameters are built afresh on every getParameters() call, so each caller gets
            // its own JSONObject with the same distributor and user ids.
            val params = object : QueryParams {
                override fun getParameters() = JSONObject().put("distributor_id", "1000201").put("user_id", "player-42")
            }
            // The thread assert and the error controller refer to each other, so the assert is
            // made first and handed its controller below.
            val threadAssert = DefaultThreadAssert()
            // The error controller needs the engine, and the engine needs the controller. The
            // engine is therefore made first and given the controller afterwards through a
            // property, which requires the cast to JsEngineImpl.
            val errors = ClientErrorControllerImpl(queryParams = params, jsEngine = jsEngine, networkController = network,
                threadAssert = threadAssert, scope = scope)
            (jsEngine as JsEngineImpl).errorController = errors
            threadAssert.clientErrorController = errors

            // The core script, downloaded from the server and run.
            val core = runBlocking { network.openStream("${server.baseUrl}/core.js") } as Result.Success
            jsEngine.evaluate(core.value.readBytes().decodeToString())
            // Checking for uncaught errors right after evaluation shows whether the script threw
            // while it was loading.
            println("core script loaded, uncaught errors: ${jsEngine.hasUncaughtErrors()}")

            // Placements from the script's list.
            val controller = PlacementControllerImpl(jsEngine, params)
            // The delegate sends load and availability requests back to the controller that owns
            // the placements. showAd only prints, and bid loading always reports false, so no
            // placement here goes through a bid.
            val delegate = object : PlacementImpl.PlacementDelegate {
                override fun loadAd(placementName: String) = controller.loadAd(placementName)
                override fun isAdAvailable(placementName: String) = controller.isAdAvailable(placementName)
                override fun showAd(placementName: String) = println("showAd $placementName")
                override fun loadAdWithBid(placementName: String, bidResponse: String) = false
            }
            // updatePlacements is a suspend function. runBlocking keeps the placement list
            // complete before it is printed and used.
            runBlocking {
                // The script returns its placement list as a JSON string. The cast to String
                // throws if the script returns any other type.
                controller.updatePlacements(jsEngine.evaluate("HYPRPlacementController.placementsJson()") as String, delegate)
            }
            println("placements: " + controller.placements.joinToString { "${it.name} (${it.type})" })
            // The listener appends one line per callback, each prefixed with the placement name,
            // and the wait below matches on that prefix.
            val events = mutableListOf<String>()
            val listener = object : PlacementListener {
                override fun onAdAvailable(placement: Placement) { events += "${placement.name}: available" }
                override fun onAdNotAvailable(placement: Placement) { events += "${placement.name}: not available" }
                override fun onAdExpired(placement: Placement) { events += "${placement.name}: expired" }
                override fun onAdStarted(placement: Placement) { events += "${placement.name}: started" }
                // Only "closed" is recorded here, so the finished flag is dropped.
                override fun onAdClosed(placement: Placement, finished: Boolean) { events += "${placement.name}: closed" }
                override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { events += "${placement.name}: $hyprMXError" }
            }
            // A placement that the list lacks is included, to show what getPlacement and loadAd do
            // for an unknown name.
            for (name in listOf("level_end", "daily_bonus", "no_such_placement")) {
                // setPlacementListener returns the placement, which allows the listener to be set
                // and the placement stored in one expression.
                val placement = controller.getPlacement(name).setPlacementListener(listener)
                placement.loadAd()
                // The wait ends as soon as any event for this name has arrived, or after two
                // seconds. On a timeout, last() prints the previous placement's event, or throws
                // if the list is still empty.
                waitFor { events.any { it.startsWith("$name:") } }
                println("$name (${placement.type}): ${events.last()}, isAdAvailable=${placement.isAdAvailable()}")
            }
            // showAd on the unknown name is called without a load first. The last three events are
            // printed to show whatever callbacks it produced.
            controller.getPlacement("no_such_placement").showAd()
            println("showAd on unknown placement: ${events.takeLast(3)}")

            // Client errors: only those at or above the script's minimum severity reach the server.
            errors.reportError(ClientErrorType.JS_EXCEPTION, "minor glitch", 1)
            errors.reportError(ClientErrorType.JS_EXCEPTION, "ad frame failed", 4)
            // waitFor returns at the first capture. The extra sleep gives a second capture, if one
            // was sent, time to arrive before the count is printed.
            waitFor { server.errorCaptures.isNotEmpty() }
            Thread.sleep(300)
            println("error captures received: ${server.errorCaptures.size}: " +
                server.errorCaptures.joinToString { JSONObject(it).getString("errorMessage") })

            // Native timers called by the script.
            NativeTimerBridge(jsEngine, scope)
            jsEngine.evaluate("var ticks = 0; function onTick() { ticks++; }")
            // 'refresh' uses a 100 ms timer and 'stopped' a 300 ms one. 'stopped' is stopped
            // immediately, before its 300 ms can elapse, so over the 600 ms sleep only 'refresh'
            // has room to fire.
            jsEngine.evaluate("HYPRNativeTimer.startNativeTimer('refresh', 100, 'onTick')")
            jsEngine.evaluate("HYPRNativeTimer.startNativeTimer('stopped', 300, 'onTick')")
            jsEngine.evaluate("HYPRNativeTimer.stopTimer('stopped')")
            Thread.sleep(600)
            // JS numbers come back from the engine as Double, so ticks is cast to Double and then
            // converted to Int for printing.
            println("timer callbacks run: ${(jsEngine.evaluate("ticks") as Double).toInt()}")

            // Ad progress tracking reaching the script.
            val tracking = AdProgressTrackingFactory.create(jsEngine, "1000201", "player-42", "rewarded")
            runBlocking {
                tracking.startAdProgressTracking("view-1")
                tracking.updateAdProgressState(AdProgressState("loaded"))
                tracking.updateAdClosedAction(AdClosedEvent("completed"))
            }
            // The script is asked what it recorded for the same viewing id 'view-1' that tracking
            // was started with.
            println("viewing: ${jsEngine.evaluate("HYPRPresentationController.viewing('view-1')")}")

            // Image cache: downloads once, keeps a few in memory.
            val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            // The in-memory map is passed in from outside, which lets the example read its size
            // after the downloads.
            val memory = ConcurrentHashMap<String, SoftReference<Bitmap>>()
            val images = ImageCacheManager(context, network, memory, maxSize = 2)
            // Three images are downloaded into a cache created with maxSize 2, so the printed
            // memory size shows how the cache handles more images than its limit.
            for (i in 1..3) {
                server.put("/img/$i.png", png)
                runBlocking { images.downloadAndCacheImage("${server.baseUrl}/img/$i.png") }
            }
            // Image 3 was downloaded last, while none.png was never put on the server. The first
            // lookup can therefore succeed and the second should fail, and its failure message is
            // printed through a safe cast.
            val image = runBlocking { images.retrieveBitmap("${server.baseUrl}/img/3.png") }
            val missing = runBlocking { images.retrieveBitmap("${server.baseUrl}/img/none.png") }
            println("image cache: in memory ${memory.size}, retrieved=${image is Result.Success}, " +
                "missing=${(missing as? Result.Failure)?.message}")

            // Device facts.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            println("connection type: ${ConnectionTypeProvider(context).getConnectionType()}")
            // The property is set only around the first fetch, so the second fetch runs without
            // it. The cast to GaidResult.Available throws if the first fetch reports anything
            // else.
            System.setProperty("gms.advertisingId", "38400000-8cf0-11bd-b23e-10b96e40000d")
            val gaid = runBlocking { GaidFetcher.retrieveGaid(context) } as GaidResult.Available
            System.clearProperty("gms.advertisingId")
            // No cast is made here. The check in the print that follows only prints "unavailable"
            // when the result is GaidResult.Unavailable, and "?" otherwise.
            val noGaid = runBlocking { GaidFetcher.retrieveGaid(context) }
            println("advertising id: ${gaid.gaid} (limited=${gaid.limitAdTracking}); without Play services: ${if (noGaid is GaidResult.Unavailable) "unavailable" else "?"}")

            // The no-connection dialog, and a link opened outside the app.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val dialog = NoConnectionDialog()
            var dismissed = false
            // The lambda sets dismissed, which shows whether the dialog's button ran the action
            // that was passed in.
            dialog.showNoConnectionDialog(activity) { dismissed = true }
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            println("dialog showing=${dialog.isShowing()}: ${shadowOf(shown).message}")
            // The negative button is clicked, and the main looper is then idled so that the
            // dismissal and the passed action run before the state is printed.
            shown.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("dialog after OK: showing=${dialog.isShowing()}, action run=$dismissed")
            // The result of the call and the data of the next started activity are both printed,
            // which shows the intent that was sent for the URL.
            val opened = openUrlExternally(context, "https://example.com/offer")
            println("opened externally=$opened: ${shadowOf(context).nextStartedActivity?.data}")

            // Required information an offer asks for, and a calendar event's repeat rule.
            for (item in listOf("""{"Type":"NaturalNumber","Title":"Your age","Name":"age","min":13}""",
                    """{"Type":"SingleSelectSet","Title":"Favourite word game","Name":"game","Values":[{"Label":"Word search","Value":"ws"}]}""",
                    """{"Type":"Colour","Title":"t","Name":"n"}""")) {
                when (val parsed = RequiredInfo.RequiredInfoParser.parse(item)) {
                    is Result.Success -> println("required info ${parsed.value.getName()}: ${parsed.value::class.simpleName} \"${parsed.value.getTitle()}\"")
                    is Result.Failure -> println("required info rejected: ${parsed.message}")
                }
            }
            // The rule is parsed as weekly with interval 1 on days 6 and 7. The cast to
            // Result.Success throws if parsing fails, and rule is then used as a smart-cast
            // Success when the days are printed.
            val rule = CalendarRepeatRule.PARSER.parse("""{"frequency":"weekly","interval":1,"daysInWeek":[6,7]}""")
            println("repeat rule: ${(rule as Result.Success).value.frequency} on days ${rule.value.daysInWeek.joinToString()}")

            // A video offer's media URL checked (bad ones fall back to the offline file), a
            // picture saved to the gallery, and ad events filtered by placement.
            val offer = JSONObject("""{"video_url":"https://cdn.test/clip.mp4","poster_url":"cdn.test/poster.png"}""")
            for (key in listOf("video_url", "poster_url")) {
                println("$key -> ${MediaUrlValidator.getValidUrl(offer, key, "file:///offline/default.mp4", true, errors)}")
            }
            // The PNG bytes from the cache step are written to the app's cache directory, so the
            // saver gets a real file path.
            val picture = java.io.File(context.cacheDir, "prize.png").apply { writeBytes(png) }
            println("picture saved: ${GalleryImageSaver(picture.path, context).save()}")
            // The flow has no replay, so an emit with no subscriber is lost. This is why the
            // runBlocking below waits for a subscription before emitting.
            val adEvents = MutableSharedFlow<AdEvent>()
            val collector = FilterEventCollector(adEvents, scope)
            // The listener is registered for level_end only. Of the three emits below, one is for
            // level_end before the stop, one is for daily_bonus, and one is for level_end after
            // stopCollecting.
            collector.startCollecting(EventListener { println("level_end got $it") }, "level_end")
            runBlocking {
                // Thread.sleep runs inside runBlocking while the collector subscribes on the
                // worker scope. The loop ends once the flow counts at least one subscriber.
                while (adEvents.subscriptionCount.value == 0) Thread.sleep(5)
                adEvents.emit(CalendarEventFactory.instance("level_end", "{\"start\":\"2026-12-24\"}"))
                adEvents.emit(ErrorEventFactory.instance("daily_bonus", "not for level_end"))
                collector.stopCollecting()
                adEvents.emit(ErrorEventFactory.instance("level_end", "after stop"))
            }
            // The collector prints on the worker scope, and the sleep gives it time before the
            // banner output begins.
            Thread.sleep(100)

            // A banner: the view's presenter publishes to the script, the script's events reach
            // the view.
            val bannerFlow = MutableSharedFlow<AdEvent>()
            // The producer is not kept. It is given the engine and this flow, and the view
            // callbacks printed below show which script events arrive.
            AdEventProducer(jsEngine, bannerFlow, scope)
            val bannerView = object : BannerView {
                override fun loadAdSuccess() = println("banner: loaded")
                override fun loadAdFailure(error: HyprMXErrors) = println("banner: load failed $error")
                override fun onAdClicked() = println("banner: clicked")
                override fun showHyprMXBrowser(placementName: String, baseAdId: String) = println("banner: SDK browser for $baseAdId")
                override fun showPlatformBrowser(url: String) = println("banner: platform browser $url")
                override fun openOutsideApplication(url: String) = println("banner: open outside $url")
                override fun createCalendarEvent(data: String) = println("banner: calendar $data")
                override suspend fun savePhoto(url: String) = println("banner: save photo $url")
                override fun hyprMXBrowserClosed() = println("banner: browser closed")
                override fun reloadWebView() = println("banner: reload")
                override fun removePresenter() = println("banner: presenter removed")
            }
            // The presenter and its lifecycle adapter each get their own JsEventPublisher, both
            // for home_banner, and the collector filters the same flow that the producer writes
            // to.
            val banner = BannerPresenter(bannerView, "home_banner", bannerFlow, jsEngine, scope,
                JsEventPublisher(jsEngine, "home_banner"), LifecycleEventAdapter(JsEventPublisher(jsEngine, "home_banner"), scope), FilterEventCollector(bannerFlow, scope))
            // Loading waits until the presenter has subscribed, so no event caused by the load is
            // emitted before anyone collects it.
            while (bannerFlow.subscriptionCount.value < 1) Thread.sleep(5)
            // The standard banner size is passed together with an explicit 320 by 50 width and
            // height.
            banner.loadAd(HyprMXBannerSize.HyprMXAdSizeBanner, 320f, 50f)
            Thread.sleep(200)
            banner.visibilityChanged(android.view.View.VISIBLE)
            Thread.sleep(100)
            // The storePicture and removeAd script calls each produce an event for the banner's
            // view. The sleeps after them let those events be delivered on the worker scope before
            // the next step.
            jsEngine.evaluate("HYPRAdEventListener.storePicture('home_banner', 'https://cdn.test/prize.png')")
            Thread.sleep(100)
            jsEngine.evaluate("HYPRAdEventListener.removeAd()")
            Thread.sleep(200)
            // The script's event record for home_banner shows what the presenter and lifecycle
            // adapter published during load, visibility and removal.
            println("banner events published to the script: ${jsEngine.evaluate("HYPREventController.events('home_banner')")}")

            // The SDK browser: the script opens a page, the screen's taps are published to the
            // script, and the script's browser events (sent with the page as id) reach the screen.
            val page = "https://offers.test/spin"
            // The script opens the page before the presenter exists, and the page URL then serves
            // as the id of the browser events below.
            jsEngine.evaluate("HYPRBrowserController.open('home_banner', '$page')")
            val browserView = object : BrowserScreen {
                override fun close() = println("browser: closed")
                override fun hideLoading() = println("browser: page loaded")
                override fun createCalendarEvent(data: String) = println("browser: calendar $data")
                override fun requestPermissions(permissions: Array<String>, requestCode: Int) = println("browser: asks ${permissions.toList()} ($requestCode)")
                override fun setBackEnabled(enabled: Boolean) = println("browser: back enabled=$enabled")
                override fun setForwardEnabled(enabled: Boolean) = println("browser: forward enabled=$enabled")
                override fun setRefreshEnabled(enabled: Boolean) = println("browser: refresh enabled=$enabled")
                override fun setTitleText(title: String) = println("browser: title '$title'")
                override fun openShareSheet(url: String) = println("browser: share $url")
            }
            // The presenter is created for placement home_banner with base ad id base-3. The
            // context and the outside-app listener are set before any screen callback is
            // triggered.
            val browser = BrowserPresenterFactory.create(browserView, "home_banner", "base-3", jsEngine, scope)
            browser.setContext(context)
            browser.setOutsideAppListener(object : OutsideAppListener {
                override fun onBrowserActivityStarted() = println("browser: activity started")
                override fun onOutsideAppPresented() = println("browser: left for another app")
                override fun onOutsideAppClosed() = println("browser: back from another app")
            })
            // The sleep lets the presenter finish its setup on the worker scope before the screen
            // reports that it is ready.
            Thread.sleep(200)
            browser.onBrowserReady()
            browser.onNavigateBackClicked()
            Thread.sleep(100)
            // Each entry is called on HYPRBrowserEventListener with a 100 ms pause after it. All
            // of them carry the opened page as id except the second hideLoading, whose id is a
            // different URL.
            for (event in listOf("hideLoading('$page')", "updateToolbar('$page', false, true, 'Spin')",
                    "createCalendarEvent('$page', '{\"summary\":\"Spin day\"}')",
                    "requestPermissions('$page', '[\"android.permission.CAMERA\"]', 4)", "share('$page', '$page')",
                    "urlLink('$page', 'https://offers.test/terms')", "scriptCall('$page', 'reward', '{}')",
                    "hideLoading('https://elsewhere.test')", "openBrowserActivity('$page')")) {
                jsEngine.evaluate("HYPRBrowserEventListener.$event")
                Thread.sleep(100)
            }
            // These calls simulate taps on the screen (forward, share, a granted answer to request
            // code 4, close), which the presenter publishes to the script.
            browser.onNavigateForwardClicked()
            browser.onShareSheetClicked()
            browser.onPermissionResponse(true, 4)
            browser.onCloseClicked()
            Thread.sleep(100)
            // The state change sent here is from browser to outside, with a store URL, which the
            // outside-app listener callbacks above can print.
            jsEngine.evaluate("HYPRBrowserEventListener.presentationStateChange('$page', 'browser', 'outside', 'https://offers.test/store')")
            Thread.sleep(200)
            println("browser events published to the script: ${jsEngine.evaluate("HYPREventController.events('home_banner')")}")

            // Open measurement: the measurement script put on disk, a session on the ad's web
            // view with a friendly obstruction, video events, the session finished.
            runBlocking { PutFileToDiskCoroutine(context, "omsdk-v1.js", "var omidVersion = '1.0';")() }
            println("measurement script on disk: ${OpenFileCoroutine(context, "omsdk-v1.js")().readText()}")
            // Omid is activated before the session is built. The session's context is then tied to
            // adWebView, the same view that is registered with the controller below.
            Omid.activate(context)
            val adWebView = android.webkit.WebView(context)
            val omSession = OmAdSession.a(OmConfig.a(OmCreative.c, OmImpression.c, OmOwner.d, OmOwner.e, false),
                OmContext(Partner.createPartner("word-search", "1.0"), adWebView, null, null, null, null, OmContextType.c))
            omSession.a()
            // held starts as the session and is replaced by whatever clearAdSession receives.
            // createMediaEvents always wraps the original session, even after held changes.
            val measured = object : OpenMeasurementController {
                var held: OmAdSession? = omSession
                override fun getAdSession() = held
                override fun clearAdSession(adSession: OmAdSession?) { held = adSession }
                override fun createMediaEvents(volume: Float) = VideoMediaEvents(OmMediaEvents(omSession as OmSession), volume)
            }
            measured.registerAdView(adWebView)
            measured.addFriendlyObstruction(android.view.View(context), OmPurpose.a, "close button")
            runBlocking {
                // The media events are created with volume 0.8, and start, midpoint and complete
                // are then sent in that order.
                val video = measured.createMediaEvents(0.8f)
                video.notifyStart()
                video.notifyMidpoint()
                video.notifyComplete()
            }
            // finishSession runs after the video events, so every event above is reported before
            // the session ends.
            measured.finishSession()
            // Only the text before the first space of each recorded entry is printed.
            println("measurement events sent to the ad's web view: ${OmBridge.a.sent.map { it.substringBefore(' ') }}")
            // Cancelling the scope's job stops the worker coroutines of this block before the
            // server closes and showAds() starts its own components.
            scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        }
        // showAds() runs after use has closed the first server.
        showAds()
    }

    /**
     * Showing ads as an app does: a web, a VAST and a web-traffic offer opened by the script, a
     * broken offer dismissed, a placement without an ad, and an offer behind a required-info screen.
     */
    private fun showAds() {
        // Six placements: three with offers of different types (web, VAST, web traffic), one with
        // an empty offer, one with inventory 0, and one whose offer has a requiredInfo list. The
        // reward fields appear only on level_end.
        val placementsJson = """[{"id":31,"name":"level_end","type":"rewarded","inventory":1,"offer":{"type":"mraid","catalog_frame":"<p>Level complete</p>"},"reward":"hints","rewardQuantity":3},""" +
            """{"id":32,"name":"video","type":"interstitial","inventory":1,"offer":{"type":"vast_video","video_url":"https://cdn.test/clip.mp4","catalog_frame":"<p>Thanks for watching</p>"}},""" +
            """{"id":33,"name":"traffic","type":"interstitial","inventory":1,"offer":{"type":"web_traffic","pages":["https://shop.test/"]}},""" +
            """{"id":34,"name":"broken","type":"interstitial","inventory":1,"offer":{}},""" +
            """{"id":35,"name":"daily_bonus","type":"interstitial","inventory":0},""" +
            """{"id":36,"name":"survey","type":"interstitial","inventory":1,"offer":{"type":"mraid"},""" +
            """"requiredInfo":[{"Type":"NaturalNumber","Title":"Your age","Name":"age"}]}]"""
        AdServer(placementsJson).use { server ->
            System.setProperty("hyprmx.baseUrl", server.baseUrl)
            val context = RuntimeEnvironment.getApplication()
            // The module builds the engine, error capture, platform data, power-save listener,
            // thread assert and scope that the presentation controller uses below.
            val module = app.controller.tasks.SdkApplicationModule(context, "1000201", "player-42")
            // The core script is generated from the same placements JSON and base URL and
            // evaluated directly, rather than downloaded as in run().
            module.jsEngine.evaluate(adserver.CoreScript.source(placementsJson, server.baseUrl))
            val params = object : QueryParams {
                override fun getParameters() = JSONObject().put("distributor_id", "1000201").put("user_id", "player-42")
            }
            val controller = PlacementControllerImpl(module.jsEngine, params)
            val delegate = object : PlacementImpl.PlacementDelegate {
                override fun loadAd(placementName: String) = controller.loadAd(placementName)
                override fun isAdAvailable(placementName: String) = controller.isAdAvailable(placementName)
                override fun showAd(placementName: String) {}
                override fun loadAdWithBid(placementName: String, bidResponse: String) = false
            }
            // Here the placements come from the same JSON string, not from the script's list as
            // they did in run().
            runBlocking { controller.updatePlacements(placementsJson, delegate) }
            // The delegator resolves placement names through the controller above, so the
            // presentation and the placements share one placement list.
            val presentation = presentation.PresentationController(module, "player-42", module.errorCaptureController,
                context, module.jsEngine, object : app.presentation.PresentationDelegator {
                    override fun getPlacement(placementName: String) = controller.getPlacement(placementName)
                }, module.platformData, module.powerSaveModeListener, module.threadAssert, module.scope,
                app.presentation.DefaultAdStateTracker())
            val listener = object : com.hyprmx.android.sdk.placement.RewardedPlacementListener {
                override fun onAdAvailable(placement: Placement) {}
                override fun onAdNotAvailable(placement: Placement) {}
                override fun onAdExpired(placement: Placement) {}
                override fun onAdStarted(placement: Placement) = println("${placement.name}: started")
                override fun onAdClosed(placement: Placement, finished: Boolean) = println("${placement.name}: closed, finished=$finished")
                override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) = println("${placement.name}: $hyprMXError")
                override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) =
                    println("${placement.name}: rewarded $rewardValue $rewardName")
            }
            // Activities already recorded as started are drained first, so opened() sees only
            // activities started by the show calls below.
            while (shadowOf(context).nextStartedActivity != null) continue
            // opened() polls for up to five seconds. Each waitFor { false } pumps the main looper
            // for its full two seconds, and the next started activity is then consumed. The
            // function returns its simple class name, or null if none was started.
            fun opened(): String? {
                val end = System.currentTimeMillis() + 5000
                while (shadowOf(context).peekNextStartedActivity() == null && System.currentTimeMillis() < end) waitFor { false }
                return shadowOf(context).nextStartedActivity?.component?.className?.substringAfterLast('.')
            }
            for (name in listOf("level_end", "video", "traffic", "broken", "daily_bonus", "survey")) {
                // The cast to PlacementImpl throws if the controller returns another Placement
                // type, and the implementation type is what is handed to showFullscreenAd.
                val placement = controller.getPlacement(name).setPlacementListener(listener) as PlacementImpl
                placement.loadAd()
                // If no ad becomes available, for example for the inventory-0 entry, the wait ends
                // at its two-second timeout and the show is attempted anyway.
                waitFor { placement.isAdAvailable() }
                runBlocking { presentation.showFullscreenAd(placement) }
                println("show $name: opened ${opened()}")
                // A viewer activity is built only for the three offers that open one. For the
                // other names viewer is null, and its controller's class is not printed.
                val viewer = if (name !in listOf("level_end", "video", "traffic")) null else org.robolectric.Robolectric
                    .buildActivity(com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity::class.java).setup().get().controller
                viewer?.let { println("  view controller for the offer: ${it.javaClass.simpleName}") }
                when (name) {
                    // The offer's page says it is complete, then the user closes it.
                    "level_end" -> {
                        // The catalog frame is the last data loaded into the viewer's web view.
                        // viewer!! is safe here because level_end is one of the names for which a
                        // viewer is built.
                        println("  catalog frame shown: ${shadowOf(viewer!!.webView).lastLoadDataWithBaseURL?.data}")
                        (shadowOf(viewer.webView).getJavascriptInterface("HYPROfferListener") as
                            com.hyprmx.android.sdk.activity.HyprMXBaseViewController).adCompleted()
                        // waitFor(200) { false } never finishes early, so it serves as a 200 ms
                        // pump of the main looper before the back press closes the offer.
                        waitFor(200) { false }
                        @Suppress("DEPRECATION")
                        viewer.activity.onBackPressed()
                    }
                    // The video plays to its end and its thank-you frame shows, then the user closes it.
                    "video" -> {
                        // The cast assumes that the viewer built for the VAST offer has the VAST
                        // controller, and it throws otherwise.
                        val vast = viewer as com.hyprmx.android.sdk.activity.HyprMXVastViewController
                        println("  playing ${shadowOf(vast.videoView()).videoURIString}")
                        // Passing null as the player to onCompletion simulates the video reaching
                        // its end.
                        shadowOf(vast.videoView()).onCompletionListener.onCompletion(null)
                        waitFor(200) { false }
                        println("  thank-you frame shown: ${shadowOf(vast.frameWebView).lastLoadDataWithBaseURL?.data}")
                        @Suppress("DEPRECATION")
                        vast.activity.onBackPressed()
                    }
                    "survey" -> {
                        // The user answers on the required-information screen.
                        val form = org.robolectric.Robolectric.buildActivity(
                            com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity::class.java).setup().get()
                        // The first child of the content view holds the form. Child 0 is taken as
                        // the age field, and child 1 is the view that is clicked after the text is
                        // set.
                        val fields = form.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
                        (fields.getChildAt(0) as android.widget.EditText).setText("30")
                        fields.getChildAt(1).performClick()
                        println("survey answered: opened ${opened()}")
                        // After the form the offer is dismissed as unfinished, as it is for the
                        // names that reach the else branch.
                        runBlocking { presentation.adDismissed(false) }
                    }
                    else -> runBlocking { presentation.adDismissed(false) }
                }
                // Each placement ends with a 200 ms pump, so dismissal work finishes before the
                // next placement loads.
                waitFor(200) { false }
            }
            // The Colour type is the same entry that the parser rejected in run(). The
            // presentation log from the script shows what it recorded for every show and for this
            // call.
            presentation.showRequiredInfo("""[{"Type":"Colour","Title":"t","Name":"n"}]""", "{}")
            waitFor(200) { false }
            println("script saw: ${module.jsEngine.evaluate("HYPRPresentationController.presentationLog()")}")
        }
    }

    /** Runs the main looper until [done] or two seconds pass. */
    /**
     * The app's part: initialize the SDK (distributor and user ids), then ask it for placements
     * and ads, set consent and mediation details, read the session token and the cache state.
     */
    private fun initializeThroughTheSdk(server: AdServer, context: android.content.Context) {
        // The registry's delegate is the SDK object the app would use. Its state and session token
        // are printed once before initialization and again after it.
        val sdk = SdkRegistry.delegate
        // outcome collects each answer from the initialization listener, and its size counts those
        // answers across the three initialize calls below.
        val outcome = mutableListOf<String>()
        val listener = object : HyprMXIf.HyprMXInitializationListener {
            override fun initializationComplete() { outcome += "complete" }
            override fun initializationFailed() { outcome += "failed" }
        }
        println("sdk: state ${sdk.initializationState}, session token ${sdk.sessionToken()}")
        // The mediation provider and the engine version are set before initialize. The script's
        // request-parameter listener is read back after initialization.
        sdk.setMediationProvider("word-mediator", "2.1", "2.1.0")
        sdk.setUnityVersion("2022.3")
        server.put("/omsdk.js", "var omidVersion = '1.0';".toByteArray())
        // The initialization response points open measurement at the script put on this server
        // just above, so the session can be checked once initialization ends.
        server.initialization = """{"om":{"url":"${server.baseUrl}/omsdk.js","partner":"word-search","version":"1.0"}}"""
        sdk.initialize(context, "1000201", "player-42", ConsentStatus.CONSENT_GIVEN, listener)
        // One idle of the main looper starts initialization, so the state printed next is the
        // state while it is still in progress.
        shadowOf(Looper.getMainLooper()).idle()
        println("sdk: state while initializing ${sdk.initializationState}")
        waitFor(10_000) { outcome.isNotEmpty() }
        println("sdk: initialization ${outcome.last()}, state ${sdk.initializationState}, session token ${sdk.sessionToken()}")
        println("sdk: placements " + sdk.placements.joinToString { "${it.name} (${it.type})" })
        // controller!! and applicationModule are read only after initialization completes, when
        // the SDK has a controller to read them from.
        println("sdk: open measurement started: ${sdk.controller!!.applicationModule.omSession != null}")
        val events = mutableListOf<String>()
        for (name in listOf("level_end", "daily_bonus", "no_such_placement")) {
            // Each placement comes from the SDK itself, not from a hand-built controller. The
            // unknown name is included to show what the public path returns for it.
            val placement = sdk.getPlacement(name)
            placement.setPlacementListener(object : PlacementListener {
                override fun onAdAvailable(placement: Placement) { events += "${placement.name}: available" }
                override fun onAdNotAvailable(placement: Placement) { events += "${placement.name}: not available" }
                override fun onAdExpired(placement: Placement) {}
                override fun onAdStarted(placement: Placement) {}
                override fun onAdClosed(placement: Placement, finished: Boolean) {}
                override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { events += "${placement.name}: $hyprMXError" }
            })
            placement.loadAd()
            waitFor { events.any { it.startsWith("$name:") } }
            // The event printed is the last one for this name, so an event for another placement
            // that arrives late does not get printed under this name.
            println("sdk: $name (${placement.type}) ${events.lastOrNull { it.startsWith("$name:") }}, isAdAvailable=${placement.isAdAvailable()}")
        }
        val js = sdk.controller!!.applicationModule.jsEngine
        // Consent is changed after initialization, and the script is then read to see which
        // consent value it now holds.
        sdk.setConsentStatus(ConsentStatus.CONSENT_DECLINED)
        println("sdk: consent the script holds ${js.evaluate("HYPRCore.consent")}")
        println("sdk: mediation params ${js.evaluate("HYPRRequestParamListener.getMediationParams()")}, " +
            "unity params ${js.evaluate("HYPRRequestParamListener.getUnityParams()")}")
        // 64 bytes (0 to 63) are served as the clip, and the script is asked to preload them
        // before the cache state is read.
        server.put("/media/clip.mp4", ByteArray(64) { it.toByte() })
        js.evaluate("HYPRPreloadController.preloadAsset('${server.baseUrl}/media/clip.mp4')")
        println("sdk: ad cache state ${runBlocking { sdk.getAdCacheState() }}")
        // A missing id is refused.
        val refused = runCatching { sdk.initialize(context, "1000201", null, listener) }.exceptionOrNull()
        println("sdk: initialize without a user id: ${refused?.message}")
        // A core script that cannot be had fails the initialization; a call right after is refused.
        server.initialization = """{"fail":"distributor suspended"}"""
        sdk.initialize(context, "1000201", "player-42", listener)
        waitFor(10_000) { outcome.size >= 2 }
        println("sdk: initialization answered with a failure: ${outcome.last()}, state ${sdk.initializationState}")
        // The second call follows the failure at once. Idling the main looper for two seconds lets
        // any delayed answer run before the third answer is awaited.
        sdk.initialize(context, "1000201", "player-42", listener)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        waitFor { outcome.size >= 3 }
        println("sdk: called again at once: ${outcome.last()}")
        // The server's initialization response is reset to an empty object, so later use of this
        // server gets no failure setting.
        server.initialization = "{}"
    }

    /**
     * The two-second default is the timeout used wherever a caller gives none.
     */
    private fun waitFor(done: () -> Boolean) = waitFor(2000, done)

    /**
     * waitFor polls done, idling the main looper and sleeping 10 ms each round, until done is true
     * or the deadline passes. A timeout returns silently, so callers carry on, and with done
     * always false it pumps the looper for exactly the timeout.
     */
    private fun waitFor(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnitCore runs the test class outside a test runner, and the process exits with 0 if
            // the run succeeded and 1 otherwise.
            System.exit(if (JUnitCore.runClasses(AdSdkExample::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
