/*
 * Checks how a video view builds dynamic templates and handles its reward pop-up. setUp wires two
 * listeners that record "code:value" strings, sets a unit id and a campaign with a complete time
 * of 30, and drains reports so the pop-up test reads only its own. After a build, the tests check
 * the static loading flag and the template type and state fields. They also check that a click in
 * the built view reaches the event listener.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RelativeLayout;

import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.DynamicViewBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewTest {
    private final List<String> events = new ArrayList<>();
    private final List<String> notified = new ArrayList<>();
    private MBridgeVideoView view;
    private RelativeLayout container;

    @Before
    public void setUp() {
        view = new MBridgeVideoView(RuntimeEnvironment.getApplication());
        container = new RelativeLayout(RuntimeEnvironment.getApplication());
        view.setVideoEventListener((code, value) -> events.add(code + ":" + value));
        view.setNotifyListener((code, value) -> notified.add(code + ":" + value));
        view.setUnitId("v1");
        CampaignEx campaign = new CampaignEx();
        campaign.setId("c1");
        campaign.setVideoCompleteTime(30);
        view.setCampaign(campaign);
        ReportUtil.takeReports();
    }

    @Test
    public void dynamicViewIsAddedWithItsClickViews() {
        // A known template adds one root that fills the parent's width and clears the static
        // loading flag. A click on the root's first child sends the click event with the value
        // "video_play_click".
        view.buildDynamicView(container, new DynamicViewBuilder(DynamicViewBuilder.TEMPLATE_FULL_CLICK));
        assertEquals(1, container.getChildCount());
        RelativeLayout root = (RelativeLayout) container.getChildAt(0);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        assertFalse(MBridgeVideoView.dynamicViewLoading);
        assertEquals(DynamicViewBuilder.TEMPLATE_FULL_CLICK, view.templateType);
        assertEquals(DynamicView.STATE_READY, view.dynamicViewState);
        root.getChildAt(0).performClick();
        assertEquals(List.of(MBridgeVideoView.EVENT_CLICK + ":video_play_click"), events);
    }

    @Test
    public void builderErrorIsOnlyLogged() {
        ShadowLog.clear();
        // Template 9 is unknown: nothing is added, the loading flag stays true, and the error
        // message only goes to the log.
        view.buildDynamicView(container, new DynamicViewBuilder(9));
        assertEquals(0, container.getChildCount());
        assertTrue(MBridgeVideoView.dynamicViewLoading);
        assertEquals("errorMsg\uff1aunknown template 9", ShadowLog.getLogsForTag("MBridgeBaseView").get(0).msg);
    }

    @Test
    public void rewardPopUpOutcomes() {
        // Showing the pop-up covers the view and pauses playback.
        AcquireRewardPopViewBehaviourListener pop = view.showAcquireRewardPop(2);
        assertTrue(view.isCovered());
        assertFalse(view.isPlaying());
        // A click outside the content sends event 105 with an empty value and leaves the pop-up
        // showing.
        pop.onOutOfContentClicked(1, 2);
        assertEquals(List.of("105:"), events);
        assertTrue(view.isShowingRewardPop());

        // Success with 10 lowers the complete time from 30 to 20, removes the cover, resumes
        // playback and notifies listeners of the new time, 20.
        pop.onReceivedSuccess(10);
        assertEquals(20, view.getVideoCompleteTime());
        assertFalse(view.isCovered());
        assertFalse(view.isShowingRewardPop());
        assertTrue(view.isPlaying());
        assertEquals(List.of("130:20"), notified);

        pop = view.showAcquireRewardPop(3);
        // A failure leaves the complete time at 20 and also resumes playback.
        pop.onReceivedFail("no reward");
        assertEquals(20, view.getVideoCompleteTime());
        assertTrue(view.isPlaying());
        assertFalse(view.isShowingRewardPop());
        // Each outcome adds one report. It carries the pop type passed to showAcquireRewardPop,
        // result 1 for success or 2 for failure, and the failure message percent-encoded, with the
        // space as %20.
        List<String> reports = ReportUtil.takeReports();
        assertTrue(reports.get(0), reports.get(0).endsWith("cid=c1&unit_id=v1&pop_type=2&result=1&msg="));
        assertTrue(reports.get(1), reports.get(1).endsWith("cid=c1&unit_id=v1&pop_type=3&result=2&msg=no%20reward"));
    }
}
