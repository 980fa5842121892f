/*
 * Click handler set on each clickable view of a loaded dynamic view; each single click reports a
 * video_play_click event for the owning video view through MBridgeVideoView.reportClickEvent.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.OnSingleClickListener;

final class MBridgeVideoView$1$1 extends OnSingleClickListener {
   final com.mbridge.msdk.video.module.MBridgeVideoView$1 outerListener;

   MBridgeVideoView$1$1(com.mbridge.msdk.video.module.MBridgeVideoView$1 outerListener) {
      this.outerListener = outerListener;
   }

   protected final void onSingleClick(View view) {
      MBridgeVideoView.reportClickEvent(this.outerListener.videoView, "video_play_click");
   }
}
