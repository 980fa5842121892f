/*
 * Called once per build: onSuccess with the built view, or onError when the template is unknown.
 */
package com.mbridge.msdk.video.dynview.listener;

import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;

public interface DynamicViewListener {
    void onSuccess(DynamicView dynamicView);

    void onError(DynamicViewError error);
}
