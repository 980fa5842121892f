/*
 * Sets up the app process when it starts. It configures and starts Adjust attribution, and
 * registers activity callbacks that forward resume and pause to Adjust and keep TimeUtil's current
 * activity. It then starts the server time sync and schedules an update job. Each successful
 * Adjust session is logged through EventLogger with its message, device id and timestamps.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionSuccess;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import base.BaseApplication;
import util.TimeUtil;

public class GameApplication extends BaseApplication {

  /**
   * Each field is turned into text by adding "", so a null message or id is logged as the text
   * null instead of throwing.
   */
  private static void logSessionSuccess(AdjustSessionSuccess sessionSuccess){
    EventLogger.logEvent("pii_debug_adjust","session_success",
        sessionSuccess.message+"",
        sessionSuccess.adid+"",
        sessionSuccess.timestamp+"",
        TimeUtil.currentTime()+"",
        "",
        "0","");
  }


  /**
   * Only resume, pause and destroy do any work; the other callbacks are left empty.
   */
  private static final class ActivityLifecycleListener implements  Application.ActivityLifecycleCallbacks{

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      TimeUtil.clearActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // The resumed activity is stored in TimeUtil here and cleared again on destroy, and the
      // resume is paired with Adjust.onPause below so Adjust can track foreground sessions.
      TimeUtil.setActivity(activity);
      Adjust.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
      Adjust.onPause();
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
  }

  @Override
  public void onCreate() {
    // SafeDK instrumentation hooks
    Logger.d("SafeDK|SafeDK: App> Lin/mellavo/common/GameApplication;->onCreate()V");
    DexBridge.appClassOnCreateBefore(this);
    super.onCreate();
    String appToken = "YOUR_ADJUST_APP_TOKEN";

    String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
    AdjustConfig config = new AdjustConfig(this, appToken, environment);
    // The India URL strategy sends the SDK's requests to Adjust's India endpoints.
    config.setUrlStrategy(AdjustConfig.URL_STRATEGY_INDIA);
    config.setAppSecret(0L,0L,0L,0L,0L);
    config.setOnDeeplinkResponseListener(new DeeplinkListener(this));
    // Points to the public static handler, which only passes the session on to logSessionSuccess.
    config.setOnSessionTrackingSucceededListener(GameApplication::onSessionSuccess);
    // Every setter runs before the config is handed to Adjust.
    Adjust.onCreate(config);
    registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    // The context must be set before pingServer, because the ping reply handler reads
    // SharedPreferences through it.
    ServerTime.setAppContext(this);
    ServerTime.pingServer();
    com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService.schedule(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installing MultiDex here lets classes in secondary dex files load before onCreate runs.
    MultiDex.install(this);
  }

  public static void onSessionSuccess(AdjustSessionSuccess sessionSuccess){
    logSessionSuccess(sessionSuccess);
  }
}
