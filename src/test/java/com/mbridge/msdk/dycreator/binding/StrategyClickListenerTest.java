/*
 * Checks that a click listener sharing one splash-data object passes each view's strategy name to
 * the data's action listener and records details of the click. Before each test, setUp gives the
 * data a listener that appends every action name to a list, so the assertions can compare names in
 * order. touchAndClick sends a touch-down before the click so the listener has a position to
 * record. The tests cover which view types set which click type, which names produce an action,
 * the countdown skip rule and invisible views.
 */
package com.mbridge.msdk.dycreator.binding;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mbridge.msdk.dycreator.baseview.MBCountDownView;
import com.mbridge.msdk.dycreator.baseview.MBLinearLayout;
import com.mbridge.msdk.dycreator.baseview.MBRelativeLayout;
import com.mbridge.msdk.dycreator.bridge.MBSplashData;
import com.mbridge.msdk.dycreator.model.effect.EffectData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrategyClickListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds action names in the order the listener receives them. JUnit builds a new test object
     * for each method, so the list starts empty in every test.
     */
    private final List<String> actions = new ArrayList<>();
    private MBSplashData data;

    @Before
    public void setUp() {
        data = new MBSplashData();
        data.setOnActionListener((action, view) -> actions.add(action));
    }

    /**
     * Sends ACTION_DOWN at (x, y) with down and event times of 0, then a click. The tests expect
     * those same coordinates to come back as the screen position.
     */
    private static void touchAndClick(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.performClick();
    }

    @Test
    public void splashClickGoesToTheNamedStrategyWithItsPosition() {
        // A relative layout is expected to record click type 1 and a linear layout click type 0.
        // In both cases x and y come from the down event, for example 30 and 40 here.
        MBRelativeLayout relative = new MBRelativeLayout(context);
        relative.setStrategyDes("close");
        relative.setOnClickListener(new StrategyClickListener(data));
        touchAndClick(relative, 30, 40);
        assertEquals(List.of("close"), actions);
        assertEquals(1, data.getClickType());
        assertEquals(30f, data.getxInScreen(), 0f);
        assertEquals(40f, data.getyInScreen(), 0f);

        // The same data object is reused, so the action list now holds both names, and this click
        // overwrites the click type and x.
        MBLinearLayout linear = new MBLinearLayout(context);
        linear.setStrategyDes("download");
        linear.setOnClickListener(new StrategyClickListener(data));
        touchAndClick(linear, 5, 6);
        assertEquals(List.of("close", "download"), actions);
        assertEquals(0, data.getClickType());
        assertEquals(5f, data.getxInScreen(), 0f);
    }

    @Test
    public void everyNameButDeeplinkHasItsStrategy() {
        // Of these eight names, only the first five are expected to send their own name. The last
        // three send nothing.
        String[] names = {"activity", "feedback", "notice", "permissionInfo", "privateAddress", "deeplink", "unknown", ""};
        for (String name : names) {
            MBLinearLayout view = new MBLinearLayout(context);
            view.setStrategyDes(name);
            view.setOnClickListener(new StrategyClickListener(data));
            // No touch comes before these clicks, so only the action list is checked.
            view.performClick();
        }
        assertEquals(List.of("activity", "feedback", "notice", "permissionInfo", "privateAddress"), actions);
    }

    @Test
    public void countdownThatCannotSkipIgnoresTheClick() {
        MBCountDownView countdown = new MBCountDownView(context);
        countdown.setStrategyDes("close");
        countdown.setOnClickListener(new StrategyClickListener(data));
        // Built with false, the effect data is expected to make a countdown view ignore the click.
        // With it built with true, or with no effect data at all, the click sends "close".
        data.setEffectData(new EffectData(false));
        countdown.performClick();
        assertTrue(actions.isEmpty());
        data.setEffectData(new EffectData(true));
        countdown.performClick();
        data.setEffectData(null);
        countdown.performClick();
        assertEquals(List.of("close", "close"), actions);
    }

    @Test
    public void hiddenViewStillActsButRecordsNoClick() {
        MBRelativeLayout relative = new MBRelativeLayout(context);
        relative.setStrategyDes("notice");
        // An invisible view still sends its action, but the click type stays at -1.
        relative.setVisibility(View.INVISIBLE);
        relative.setOnClickListener(new StrategyClickListener(data));
        touchAndClick(relative, 30, 40);
        assertEquals(List.of("notice"), actions);
        assertEquals(-1, data.getClickType());
    }
}
