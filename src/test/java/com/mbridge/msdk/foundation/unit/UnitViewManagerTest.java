/*
 * Exercises a singleton manager that holds, for each unit, a feedback button and its placement, a
 * campaign and the unit's reports. setUp creates a live activity, initialises the controller with
 * an app id, clears its stored activity, installs unit settings whose first value is 1, and drains
 * queued reports so each test reads only its own. The tests use different unit ids on the shared
 * singleton. The lifecycle test goes through layout, attach, visibility, selection, reporting,
 * dialog showing and release in that order.
 */
package com.mbridge.msdk.foundation.unit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.setting.SettingManager;
import com.mbridge.msdk.setting.UnitSettings;
import com.mbridge.msdk.widget.FeedBackButton;
import com.mbridge.msdk.widget.dialog.MBFeedBackDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UnitViewManagerTest {
    /**
     * getInstance is static, so every test in the run works with this same instance.
     */
    private final UnitViewManager manager = UnitViewManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkController.getInstance().init(activity, "unit-app");
        SdkController.getInstance().setActivity(null);
        SettingManager.getInstance().setSettings("unit-app", new UnitSettings(1, 60, 600));
        // Takes and drops reports queued earlier, so a later get(0) returns this test's first
        // report.
        ReportUtil.takeReports();
    }

    @Test
    public void feedbackButtonLifecycle() throws Exception {
        List<String> clicks = new ArrayList<>();
        // The button exists once its layout is set, before it is attached anywhere.
        manager.setButtonLayout("u1", 40, 20, 17, 4, 4, 6, "#ffffff", "#80000000", 8, new JSONArray("[1,2,3,4]"));
        // With both container arguments null, the button is added to the activity's content view.
        // The click callback receives the unit id.
        manager.attachButton("u1", activity, null, null, clicks::add);
        FeedBackButton button = manager.getFeedBackButton("u1");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, button.getParent());
        button.performClick();
        assertEquals(List.of("u1"), clicks);

        manager.setButtonVisible("u1", View.GONE, null);
        assertEquals(View.GONE, button.getVisibility());
        FrameLayout container = new FrameLayout(activity);
        // Passing a container moves the button out of the content view into that container, so
        // indexOfChild returns -1 afterwards.
        manager.setButtonVisible("u1", View.VISIBLE, container);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertSame(container, button.getParent());
        assertEquals(-1, content.indexOfChild(button));

        // Status 1 selects the button and status 0 clears the selection.
        manager.setButtonStatus("u1", 1);
        assertTrue(button.isSelected());
        manager.setButtonStatus("u1", 0);
        assertFalse(button.isSelected());

        CampaignEx campaign = new CampaignEx();
        campaign.setId("c9");
        campaign.setCampaignUnitId("cu1");
        campaign.setRequestId("r1");
        campaign.setAdType(94);
        manager.setCampaign("u1", campaign);
        manager.setState("u1", 2);
        // The report is expected to hold the campaign id, the campaign's unit id and the request
        // id, then the URL percent-encoded, status 1, ad type 94 and type 3.
        manager.reportUnitEvent("u1", 1, 3, "https://ads.test/fb");
        String report = ReportUtil.takeReports().get(0);
        assertTrue(report, report.contains("cid=c9&unit_id=cu1&rid=r1&"));
        assertTrue(report, report.endsWith("&url=https%3A%2F%2Fads.test%2Ffb&status=1&ad_type=94&type=3"));

        MBFeedBackDialog dialog = new MBFeedBackDialog(activity);
        assertTrue(manager.showFeedBackDialog("u1", activity, dialog));
        assertTrue(dialog.isShowing());
        // Showing again while the dialog is already open returns false.
        assertFalse("already showing", manager.showFeedBackDialog("u1", activity, dialog));

        // release is expected to clear this static flag, detach the button and drop the unit's
        // entry, so the next lookup builds a new button.
        UnitViewManager.feedbackShowing = true;
        manager.release("u1");
        assertNull(button.getParent());
        assertFalse(UnitViewManager.feedbackShowing);
        assertNotSame(button, manager.getFeedBackButton("u1"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void layoutOfAnAttachedButtonSurvivesTheNextLayoutPass() {
        manager.attachButton("u5", activity, null, null, null);
        manager.setButtonLayout("u5", 40, 20, 17, 4, 4, 6, null, null, 0, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(80, manager.getFeedBackButton("u5").getMeasuredWidth());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void gravityIsNotScaledByDensity() {
        manager.setButtonLayout("u6", 40, 20, Gravity.CENTER, 4, 4, 6, null, null, 0, null);
        assertEquals(Gravity.CENTER, manager.getFeedBackButton("u6").getGravity());
    }

    @Test
    public void feedbackSwitchOffAttachesNothing() {
        // With the first settings value set to 0, the button is still created but is never given a
        // parent.
        SettingManager.getInstance().setSettings("unit-app", new UnitSettings(0, 60, 600));
        manager.attachButton("u2", activity, null, null, null);
        assertNull(manager.getFeedBackButton("u2").getParent());
    }

    @Test
    public void dialogNeedsALiveActivityAndADialog() {
        // A finished activity, a null dialog or an application context each make
        // showFeedBackDialog return false without showing anything.
        Activity done = Robolectric.buildActivity(Activity.class).setup().get();
        SdkController.getInstance().init(done.getApplicationContext(), "unit-app");
        MBFeedBackDialog dialog = new MBFeedBackDialog(done);
        done.finish();
        assertFalse(manager.showFeedBackDialog("u3", done, dialog));
        assertFalse(dialog.isShowing());
        assertFalse(manager.showFeedBackDialog("u3", activity, null));
        assertFalse("application context", manager.showFeedBackDialog("u3", activity.getApplicationContext(), dialog));
    }

    @Test
    public void liveStoredActivityWinsOverTheGivenOne() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // getActivity returns the controller's stored activity while it is alive. Otherwise it
        // falls back to the given activity, and it returns null once both are finished.
        SdkController.getInstance().setActivity(other);
        assertSame(other, manager.getActivity(activity));
        other.finish();
        assertSame(activity, manager.getActivity(activity));
        activity.finish();
        assertNull(manager.getActivity(activity));
    }

    @Test
    public void unitsWithoutIdShareTheAppIdsEntryAndReportWithoutCampaign() {
        // An empty unit id resolves to the same entry as the app id passed to init.
        assertSame(manager.getOrCreateUnit(""), manager.getOrCreateUnit("unit-app"));
        // With no campaign set, the ids in the report are empty, a null URL gives an empty url
        // field, and the ad type is 0.
        manager.reportUnitEvent("u4", 0, 1, null);
        String report = ReportUtil.takeReports().get(0);
        assertTrue(report, report.contains("cid=&unit_id=&rid=&"));
        assertTrue(report, report.endsWith("&url=&status=0&ad_type=0&type=1"));
    }
}
