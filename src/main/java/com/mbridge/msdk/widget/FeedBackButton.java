package com.mbridge.msdk.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The feedback button shown over an ad.
 */
public class FeedBackButton extends TextView {
    /**
     * This is the only constructor, so the button is made in code and not inflated from XML.
     */
    public FeedBackButton(Context context) {
        super(context);
    }
}
