/*
 * Receives the result of building a dynamic view for a video view. On success it places the view
 * in the container and sets a click reporter on each of its click views. It then copies the view's
 * state into the video view, notifies it, clears the shared loading flag and records the builder's
 * template type. On error it only logs the message.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.video.dynview.DynamicView;
import com.mbridge.msdk.video.dynview.DynamicViewBuilder;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;
import com.mbridge.msdk.video.dynview.listener.DynamicViewListener;

final class MBridgeVideoView$1 implements DynamicViewListener {
   final DynamicViewBuilder builder;
   final ViewGroup container;
   final MBridgeVideoView videoView;

   MBridgeVideoView$1(MBridgeVideoView videoView, ViewGroup container, DynamicViewBuilder builder) {
      this.videoView = videoView;
      this.container = container;
      this.builder = builder;
   }

   public final void onSuccess(DynamicView dynamicView) {
      if (dynamicView != null) {
         // When the container or the built view is null, nothing is added, but the click wiring
         // and state updates below still run.
         if (this.container != null && dynamicView.getView() != null) {
            // Fills the container in both dimensions.
            dynamicView.getView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.container.addView(dynamicView.getView());
         }

         if (dynamicView.getClickViews() != null) {
            for (View view : dynamicView.getClickViews()) {
               view.setOnClickListener(new MBridgeVideoView$1$1(this));
            }
         }

         // The state is stored before onDynamicViewCreated runs, so it is already in place when
         // that method runs.
         this.videoView.dynamicViewState = dynamicView.getState();
         this.videoView.onDynamicViewCreated();
         // Static flag shared by every MBridgeVideoView instance, cleared only on this success
         // path.
         MBridgeVideoView.dynamicViewLoading = false;
         this.videoView.templateType = this.builder.getTemplateType();
      }

   }

   public final void onError(DynamicViewError error) {
      LogUtil.d("MBridgeBaseView", "errorMsg\uff1a" + error.getErrorMessage());
   }
}
