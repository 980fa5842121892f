package com.mbridge.msdk.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog in which the user gives feedback on an ad.
 */
public class MBFeedBackDialog extends Dialog {
    /**
     * Uses the default dialog theme of the given context.
     */
    public MBFeedBackDialog(Context context) {
        super(context);
    }
}
