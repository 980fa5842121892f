package com.mbridge.msdk.video.dynview;

import android.view.View;

import java.util.List;

/**
 * A view built from a template, the views in it that start the video when clicked, and its state.
 */
public final class DynamicView {
    /** Built and ready to be shown. */
    public static final int STATE_READY = 1;

    private final View view;
    /**
     * These views get the click listener; the root view itself can be among them.
     */
    private final List<View> clickViews;
    /**
     * Only STATE_READY is defined here, and DynamicViewBuilder always passes it.
     */
    private final int state;

    public DynamicView(View view, List<View> clickViews, int state) {
        this.view = view;
        this.clickViews = clickViews;
        this.state = state;
    }

    public final View getView() {
        return view;
    }

    public final List<View> getClickViews() {
        return clickViews;
    }

    public final int getState() {
        return state;
    }
}
