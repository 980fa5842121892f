/*
 * Hosts the Flutter UI and registers a method channel on the engine, through which Dart calls
 * native code by method name and gets one result back. onMethodCall maps each name to an
 * ad-mediator call, a FlutterBridge call or a ServerTime call. Each case answers the result once:
 * with the call's return value, with null for calls that return nothing, or with notImplemented
 * for unknown names. Resume and pause are passed to FlutterBridge as true and false.
 */
package in.mellavo.common;

import ads.applovin.MaxMediator;
import app.mediation.FlutterBridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The launcher activity: the Flutter UI, and the method channel over which its calls reach the app
 * and the app's messages reach it.
 */
public class MainActivity extends FlutterActivity {

    public static final String CHANNEL = "in.mellavo/native";
    /**
     * Set in configureFlutterEngine and null until then; a later engine configuration replaces it.
     */
    public static MethodChannel channel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // Flutter delivers method-channel calls to this handler on the platform main thread.
        channel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlutterBridge.sendActivityStateChange(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlutterBridge.sendActivityStateChange(false);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // These three arguments are read for every call. argument returns null for a key Dart
        // didn't send, so methods that don't use them are unaffected.
        MaxMediator max = MaxMediator.instance;
        String adUnitId = call.argument("adUnitId");
        String source = call.argument("source");
        String level = call.argument("currentLevel");
        switch (call.method) {
            case "initPlacements":
                FlutterBridge.initPlacements();
                result.success(null);
                break;
            case "init":
                max.init();
                result.success(null);
                break;
            case "grantConsent":
                // Consent goes to both the mediator and FlutterBridge, with fromDart passed on as
                // sent.
                max.grantConsent(call.argument("fromDart"));
                FlutterBridge.grantConsent(true);
                result.success(null);
                break;
            case "revokeConsent":
                max.revokeConsent(call.argument("fromDart"));
                FlutterBridge.grantConsent(false);
                result.success(null);
                break;
            case "getIndexForPlacement":
                // The mediator first turns the placement name into an ad unit, and the index
                // returned is that ad unit's.
                result.success(FlutterBridge.getIndexForPlacement(max.getAdUnit(call.argument("placement"))));
                break;
            case "removePlacementsByIndex":
                FlutterBridge.removePlacementsByIndex(call.argument("index"));
                result.success(null);
                break;
            case "showPlacement":
                result.success(max.showPlacement(adUnitId, source, level, call.argument("setSession")));
                break;
            case "showFirstAvailable":
                // placements arrives as one colon-separated string; for example, "a:b" becomes
                // ["a", "b"]. The value must be present, since split is called on it directly.
                result.success(max.showFirstAvailable(((String) call.argument("placements")).split(":"), source, level, call.argument("setSession")));
                break;
            case "isAdReady":
                result.success(max.isAdReady(adUnitId));
                break;
            case "isAnyPlacementReady":
                // Here placements is passed on as sent, unlike showFirstAvailable, which splits it
                // first.
                result.success(max.isAnyPlacementReady(call.argument("placements")));
                break;
            case "canAdUnitReward":
                result.success(max.canAdUnitReward(adUnitId));
                break;
            case "canShowAdType":
                result.success(max.canShowAdType(call.argument("adType"), call.argument("slot")));
                break;
            case "hidePlacement":
                max.hidePlacement(adUnitId);
                result.success(null);
                break;
            case "hidePlacements":
                max.hidePlacements(call.argument("placements"));
                result.success(null);
                break;
            case "hideBanner":
                result.success(max.hideBanner(adUnitId, source, level));
                break;
            case "setBannerPosition":
                // Only stores the value in FlutterBridge's static field; nothing else runs.
                FlutterBridge.bannerPosition = call.argument("position");
                result.success(null);
                break;
            case "updateSessionData":
                // The whole MethodCall is handed over, so the mediator reads its own arguments;
                // priceControl does the same below.
                max.updateSessionData(call);
                result.success(null);
                break;
            case "updateAdUnits":
                max.updateAdUnits(call.argument("config"));
                result.success(null);
                break;
            case "priceControl":
                result.success(max.handleMethodCall(call));
                break;
            case "trackPuzzleClear":
                max.trackPuzzleClear(adUnitId, call.argument("level"), call.argument("cleared"));
                result.success(null);
                break;
            case "trackMemory":
                max.trackMemory();
                result.success(null);
                break;
            case "trackSound":
                max.trackSound(call.argument("placement"), source);
                result.success(null);
                break;
            case "trackEvent":
                max.trackEvent(call.argument("placement"), call.argument("action"), call.argument("label"),
                        call.argument("value"), call.argument("data"), call.argument("info"));
                result.success(null);
                break;
            case "getDefaultFlag":
                result.success(FlutterBridge.getDefaultFlag());
                break;
            case "isFlagT":
                result.success(FlutterBridge.isFlagT());
                break;
            case "isFlagS":
                result.success(FlutterBridge.isFlagS());
                break;
            case "isDisabledFlag":
                result.success(FlutterBridge.isDisabledFlag());
                break;
            case "isSdkFlagB":
                result.success(FlutterBridge.isSdkFlagB());
                break;
            case "isSdkFlagS":
                result.success(FlutterBridge.isSdkFlagS());
                break;
            case "isSdkFlagK":
                result.success(FlutterBridge.isSdkFlagK());
                break;
            case "isStagingEnvironment":
                result.success(FlutterBridge.isStagingEnvironment());
                break;
            case "getDefaultTag":
                result.success(FlutterBridge.getDefaultTag());
                break;
            case "isBottomPosition":
                result.success(FlutterBridge.isBottomPosition());
                break;
            case "getSdkVersion":
                result.success(FlutterBridge.getSdkVersion());
                break;
            case "isEnabledByDefault":
                result.success(FlutterBridge.isEnabledByDefault());
                break;
            case "runGarbageCollection":
                FlutterBridge.runGarbageCollection();
                result.success(null);
                break;
            case "getServerTime":
                result.success(ServerTime.getServerTime());
                break;
            case "resetServerTime":
                ServerTime.reset();
                result.success(null);
                break;
            case "pingServer":
                ServerTime.pingServer();
                result.success(null);
                break;
            // Unknown names answer notImplemented, which the Dart side sees as a
            // MissingPluginException.
            default:
                result.notImplemented();
        }
    }
}
