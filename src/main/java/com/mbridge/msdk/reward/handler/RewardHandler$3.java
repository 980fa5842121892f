/*
 * Video-common listener bound to a RewardHandler whose success and failure callbacks both do
 * nothing, so the results passed to it are discarded.
 */
package com.mbridge.msdk.reward.handler;

import com.mbridge.msdk.videocommon.listener.VideoCommonListener;

final class RewardHandler$3 implements VideoCommonListener {
   final RewardHandler rewardHandler;

   RewardHandler$3(RewardHandler rewardHandler) {
      this.rewardHandler = rewardHandler;
   }

   public final void onSuccess(String message) {
   }

   public final void onFailed(String message) {
   }
}
