/*
 * Reacts to the outcomes of the reward pop-up shown over a video view. A click outside its content
 * forwards event 105 to the video event listener when one is set. Success and failure both clear
 * the pop-up flag, remove the cover, resume playback and report the result, coded 1 for success
 * and 2 for failure. Success also shortens the campaign's video complete time.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.video.module.listener.VideoModuleListener;

final class MBridgeVideoView$4 implements AcquireRewardPopViewBehaviourListener {
   final MBridgeVideoView videoView;

   MBridgeVideoView$4(MBridgeVideoView videoView) {
      this.videoView = videoView;
   }

   public final void onOutOfContentClicked(float x, float y) {
      if (this.videoView.videoEventListener != null) {
         this.videoView.videoEventListener.onEvent(105, "");
      }

   }

   public final void onReceivedFail(String errorMessage) {
      this.videoView.showingRewardPop = false;
      this.videoView.setCover(false);
      this.videoView.resumePlayback();
      ReportUtil.reportAcquireRewardResult(this.videoView.campaign, this.videoView.unitId, this.videoView.rewardPopType, 2, errorMessage);
   }

   public final void onReceivedSuccess(int reduceTime) {
      this.videoView.showingRewardPop = false;
      this.videoView.setCover(false);
      // Example: a complete time of 30 and a reduceTime of 10 give 20, which is stored on the
      // campaign and sent as event 130.
      int completeTime = this.videoView.getVideoCompleteTime() - reduceTime;
      this.videoView.campaign.setVideoCompleteTime(completeTime);
      this.videoView.resumePlayback();
      VideoModuleListener listener = this.videoView.notifyListener;
      if (listener != null) {
         listener.onEvent(130, completeTime);
      }

      ReportUtil.reportAcquireRewardResult(this.videoView.campaign, this.videoView.unitId, this.videoView.rewardPopType, 1, "");
   }
}
