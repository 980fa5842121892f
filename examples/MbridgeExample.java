/*
 * Drives several ad SDK pieces inside one Robolectric activity and prints what each one shows.
 * Setup initializes the SDK controller and stores unit settings for the app id before any section
 * runs. The campaign cache is filled with campaigns whose timestamps are pushed back by a chosen
 * age, and then read through its valid and long-term lookups. The feedback button of unit-1 is
 * attached, laid out, clicked, hidden, moved, updated and released. Then come splash clicks
 * through strategy click listeners, a string response listener called directly, and the video
 * view's templates and reward pop-up, each printing the callbacks it triggers.
 */
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mbridge.msdk.dycreator.baseview.MBCountDownView;
import com.mbridge.msdk.dycreator.baseview.MBRelativeLayout;
import com.mbridge.msdk.dycreator.binding.StrategyClickListener;
import com.mbridge.msdk.dycreator.bridge.MBSplashData;
import com.mbridge.msdk.dycreator.model.effect.EffectData;
import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.net.NetResponse;
import com.mbridge.msdk.foundation.same.net.error.NetError;
import com.mbridge.msdk.foundation.same.net.string.StringResponseListener;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.foundation.same.thread.ThreadManager;
import com.mbridge.msdk.foundation.unit.UnitViewManager;
import com.mbridge.msdk.mbnative.cache.CampaignCacheLoader;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.setting.SettingManager;
import com.mbridge.msdk.setting.UnitSettings;
import com.mbridge.msdk.video.dynview.DynamicViewBuilder;
import com.mbridge.msdk.video.module.MBridgeVideoView;
import com.mbridge.msdk.widget.dialog.MBFeedBackDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the mediation network pieces under Robolectric: the campaign cache, a unit's feedback
 * button, splash clicks, a string response listener and the video view's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MbridgeExample {
    public static void main(String[] a) {
        // Runs this class through JUnitCore and exits with 0 when it passed, otherwise 1.
        System.exit(org.junit.runner.JUnitCore.runClasses(MbridgeExample.class).wasSuccessful() ? 0 : 1);
    }

    private static CampaignEx campaign(String id, long ageSeconds) {
        CampaignEx c = new CampaignEx();
        c.setId(id);
        // 94 is the same ad type the cache loader below is built with.
        c.setAdType(94);
        // Backdates the campaign by its age; for example, ageSeconds 120 gives a timestamp 120,000
        // ms before now.
        c.setTimestamp(System.currentTimeMillis() - ageSeconds * 1000);
        return c;
    }

    /**
     * Takes Object, so a lookup result can be passed in unchanged. Null prints "none"; otherwise
     * the value must be a List whose items are Campaigns, or the casts throw.
     */
    private static String ids(Object campaigns) {
        if (campaigns == null) {
            return "none";
        }
        List<String> ids = new ArrayList<>();
        for (Object c : (List<?>) campaigns) {
            ids.add(((Campaign) c).getId());
        }
        return ids.toString();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its content view exists
        // for the button section.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkController.getInstance().init(activity, "example-app");
        // The settings are stored for the same app id that the controller was initialized with on
        // the line above.
        SettingManager.getInstance().setSettings("example-app", new UnitSettings(1, 60, 600));

        // The heading reads the 60 and 600 settings as seconds; the campaign ages of 0, 10, 120
        // and 900 seconds fall on both sides of those two bounds.
        System.out.println("== campaign cache (fresh 60 s, kept 600 s)");
        CampaignCacheLoader cache = new CampaignCacheLoader(94);
        cache.storeCampaigns("unit-1", Arrays.asList(campaign("fresh-1", 0), campaign("fresh-2", 10)));
        System.out.println("valid: " + ids(cache.loadValidCampaigns("unit-1", 5)));
        cache.storeCampaigns("unit-2", Arrays.asList(campaign("aged", 120)));
        System.out.println("valid after expiry: " + ids(cache.loadValidCampaigns("unit-2", 5)));
        System.out.println("long-term: " + ids(cache.loadLongTermCampaigns("unit-2", 5)));
        // At 900 seconds this campaign is older than both bounds.
        cache.storeCampaigns("unit-3", Arrays.asList(campaign("ancient", 900)));
        // The result is dropped; only the valid lookup running before the long-term ones matters.
        cache.loadValidCampaigns("unit-3", 5);
        // The long-term lookup is run twice, to show whether the first call changes what the
        // second one finds.
        System.out.println("long-term expired: " + ids(cache.loadLongTermCampaigns("unit-3", 5))
                + ", again: " + ids(cache.loadLongTermCampaigns("unit-3", 5)));
        cache.storeCampaignsAsync("unit-4", Arrays.asList(campaign("async-1", 0)), null);
        // Submitting an empty task and blocking on it acts as a barrier: the load below runs only
        // after this executor has run that task.
        ThreadManager.getExecutor().submit(() -> { }).get();
        System.out.println("stored asynchronously: " + ids(cache.loadValidCampaigns("unit-4", 5)));
        CampaignEx single = campaign("single", 0);
        // The cache level is set on the campaign before it is saved on its own.
        single.setCacheLevel(1);
        cache.saveCampaign("unit-5", single, null);
        System.out.println("single saved: " + ids(cache.loadValidCampaigns("unit-5", 5)));

        System.out.println("== feedback button of unit-1");
        UnitViewManager units = UnitViewManager.getInstance();
        // The click callback receives the unit id, which the click further down prints.
        units.attachButton("unit-1", activity, null, null, unitId -> System.out.println("clicked: " + unitId));
        units.setButtonLayout("unit-1", 60, 24, 17, 8, 8, 8, "#ffffff", "#99000000", 6, new JSONArray("[4,2,4,2]"));
        TextView button = units.getFeedBackButton("unit-1");
        View content = activity.findViewById(android.R.id.content);
        System.out.println("attached to activity content: " + (button.getParent() == content));
        // Measures with an exact 480 by 800 px spec, so the printed size comes from the layout
        // values set above.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        System.out.println("laid out after attaching: " + button.getMeasuredWidth() + "x" + button.getMeasuredHeight() + " px, gravity " + button.getGravity());
        button.performClick();
        // With a null container only the visibility changes; the next call passes its own
        // FrameLayout to show the button there.
        units.setButtonVisible("unit-1", View.GONE, null);
        System.out.println("hidden: " + (button.getVisibility() == View.GONE));
        FrameLayout container = new FrameLayout(activity);
        units.setButtonVisible("unit-1", View.VISIBLE, container);
        System.out.println("shown in own container: " + (button.getParent() == container));
        units.setButtonStatus("unit-1", 1);
        units.setState("unit-1", 1);
        CampaignEx shown = campaign("fresh-1", 0);
        shown.setCampaignUnitId("unit-1");
        units.setCampaign("unit-1", shown);
        System.out.println("selected: " + button.isSelected());
        System.out.println("dialog shown: " + units.showFeedBackDialog("unit-1", activity, new MBFeedBackDialog(activity)));
        units.reportUnitEvent("unit-1", 1, 2, "https://feedback.example/form");
        System.out.println("report: " + ReportUtil.takeReports());
        // The print checks that the button has no parent after the release.
        units.release("unit-1");
        System.out.println("released, button detached: " + (button.getParent() == null));

        System.out.println("== splash clicks");
        MBSplashData splash = new MBSplashData();
        splash.setOnActionListener((action, view) -> System.out.println("action: " + action));
        MBRelativeLayout area = new MBRelativeLayout(activity);
        area.setStrategyDes("download");
        area.setOnClickListener(new StrategyClickListener(splash));
        // A down event at x 120, y 300 is delivered before performClick, which carries no position
        // of its own; the print reads the position the splash data holds.
        area.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 120, 300, 0));
        area.performClick();
        System.out.println("click at " + splash.getxInScreen() + "," + splash.getyInScreen() + " type " + splash.getClickType());
        MBCountDownView countdown = new MBCountDownView(activity);
        countdown.setStrategyDes("close");
        countdown.setOnClickListener(new StrategyClickListener(splash));
        // The countdown is clicked twice, once with the effect flag false and once with it true,
        // and the print between them marks where no action is expected.
        splash.setEffectData(new EffectData(false));
        countdown.performClick();
        System.out.println("countdown that can't be skipped: (no action above)");
        splash.setEffectData(new EffectData(true));
        countdown.performClick();

        System.out.println("== string response");
        // Only onData and onFailure are overridden; the two calls below go through the listener's
        // own onSuccess and onError.
        StringResponseListener response = new StringResponseListener() {
            @Override
            public void onData(String data) {
                System.out.println("onData: " + data);
            }

            @Override
            public void onFailure(String message) {
                System.out.println("onFailure: " + message);
            }
        };
        response.onSuccess(new NetResponse<>("{\"campaigns\":2}"));
        // Casting null to String picks the NetError constructor that takes a String message.
        response.onError(new NetError(NetError.TIMEOUT, (String) null));

        System.out.println("== video view");
        MBridgeVideoView video = new MBridgeVideoView(activity);
        CampaignEx played = campaign("video-1", 0);
        // A complete time of 30 is set here, so the print after the reward shows whether receiving
        // 12 changed it.
        played.setVideoCompleteTime(30);
        video.setCampaign(played);
        video.setUnitId("unit-v");
        video.setVideoEventListener((code, value) -> System.out.println("video event " + code + " " + value));
        video.setNotifyListener((code, value) -> System.out.println("notify " + code + " " + value));
        RelativeLayout frame = new RelativeLayout(activity);
        video.buildDynamicView(frame, new DynamicViewBuilder(DynamicViewBuilder.TEMPLATE_PLAY_BUTTON));
        // The print shows the template type and how many views the builder added to the frame.
        System.out.println("template " + video.getTemplateType() + " views added: " + frame.getChildCount());
        ((RelativeLayout) frame.getChildAt(0)).getChildAt(0).performClick();
        // Template 7 is built into the same frame; the last log line under that tag and the child
        // count show how the view handled it.
        video.buildDynamicView(frame, new DynamicViewBuilder(7));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("MBridgeBaseView");
        System.out.println("template 7 logged: " + logged.get(logged.size() - 1).msg + ", views: " + frame.getChildCount());
        // The pop-up is opened first, and the covered and playing states are printed while it is
        // up.
        AcquireRewardPopViewBehaviourListener pop = video.showAcquireRewardPop(1);
        System.out.println("pop-up: covered " + video.isCovered() + ", playing " + video.isPlaying());
        pop.onOutOfContentClicked(10, 10);
        pop.onReceivedSuccess(12);
        System.out.println("after reward: playing " + video.isPlaying() + ", complete time " + played.getVideoCompleteTime());
        // A second pop-up is opened and failed straight away, and the print checks playback and
        // whether the pop-up is still showing.
        video.showAcquireRewardPop(1).onReceivedFail("offer closed");
        System.out.println("after failure: playing " + video.isPlaying() + ", pop-up " + video.isShowingRewardPop());
        System.out.println("reports: " + ReportUtil.takeReports());
    }
}
