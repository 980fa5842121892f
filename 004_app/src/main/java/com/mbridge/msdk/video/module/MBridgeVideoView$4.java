package com.mbridge.msdk.video.module;

import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.video.module.listener.VideoModuleListener;

final class MBridgeVideoView$4 implements AcquireRewardPopViewBehaviourListener {
   final MBridgeVideoView this$0;

   MBridgeVideoView$4(MBridgeVideoView videoView) {
      this.this$0 = videoView;
   }

   public final void onOutOfContentClicked(float x, float y) {
      if (this.this$0.videoEventListener != null) {
         // Out-of-content taps are forwarded as event 105 with an empty payload.
         this.this$0.videoEventListener.onEvent(105, "");
      }

   }

   public final void onReceivedFail(String errorMessage) {
      // On failure the pop-up is dismissed and playback resumes with the original completion time;
      // the report uses result code 2.
      this.this$0.showingRewardPop = false;
      this.this$0.setCover(false);
      this.this$0.resumePlayback();
      MBridgeVideoView view = this.this$0;
      ReportUtil.reportAcquireRewardResult(((MBridgeBaseView) view).campaign, view.unitId, this.this$0.rewardPopType, 2, errorMessage);
   }

   public final void onReceivedSuccess(int reduceTime) {
      this.this$0.showingRewardPop = false;
      this.this$0.setCover(false);
      // The reward shortens the required watch time, e.g. 30 - 10 gives 20; the campaign is
      // updated before playback resumes so the new value applies immediately.
      int completeTime = this.this$0.getVideoCompleteTime() - reduceTime;
      ((MBridgeBaseView) this.this$0).campaign.setVideoCompleteTime(completeTime);
      this.this$0.resumePlayback();
      VideoModuleListener listener = ((MBridgeBaseView) this.this$0).notifyListener;
      if (listener != null) {
         // Event 130 passes the shortened completion time to the listener; the report that follows
         // uses result code 1.
         listener.onEvent(130, completeTime);
      }

      MBridgeVideoView view = this.this$0;
      ReportUtil.reportAcquireRewardResult(((MBridgeBaseView) view).campaign, view.unitId, this.this$0.rewardPopType, 1, "");
   }
}
