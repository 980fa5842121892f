/*
 * Checks the template type, then builds a RelativeLayout with the system play icon centred in it.
 * The result goes to the listener on the calling thread before build returns, with exactly one of
 * onSuccess or onError called per build.
 */
package com.mbridge.msdk.video.dynview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mbridge.msdk.video.dynview.error.DynamicViewError;
import com.mbridge.msdk.video.dynview.listener.DynamicViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the view over a video from its template: template 1 is a centred play button, template 2
 * the same with the whole view clickable as well.
 */
public final class DynamicViewBuilder {
    public static final int TEMPLATE_PLAY_BUTTON = 1;
    public static final int TEMPLATE_FULL_CLICK = 2;

    private final int templateType;

    public DynamicViewBuilder(int templateType) {
        this.templateType = templateType;
    }

    public final int getTemplateType() {
        return templateType;
    }

    public final void build(Context context, DynamicViewListener listener) {
        // Any type other than 1 or 2, for example 0, ends here with onError. No view is made and
        // onSuccess is not called.
        if (templateType != TEMPLATE_PLAY_BUTTON && templateType != TEMPLATE_FULL_CLICK) {
            listener.onError(new DynamicViewError("unknown template " + templateType));
            return;
        }
        RelativeLayout root = new RelativeLayout(context);
        ImageView play = new ImageView(context);
        play.setImageResource(android.R.drawable.ic_media_play);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(play, lp);
        // The play icon is always the first click view. For template 2 the root follows it, so the
        // list holds one or two entries.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(play);
        if (templateType == TEMPLATE_FULL_CLICK) {
            clickViews.add(root);
        }
        // root is not added to any parent here, so the listener receives the view detached and
        // must place it itself.
        listener.onSuccess(new DynamicView(root, clickViews, DynamicView.STATE_READY));
    }
}
