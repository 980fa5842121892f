package com.mbridge.msdk.dycreator.baseview.rewardpopview;

/**
 * What the user does with the reward pop-up shown over a video: taps outside its content, or the
 * reward fails or is received (shortening the required watch time by reduceTime seconds).
 */
public interface AcquireRewardPopViewBehaviourListener {
    void onOutOfContentClicked(float x, float y);

    void onReceivedFail(String errorMessage);

    void onReceivedSuccess(int reduceTime);
}
