package com.mbridge.msdk.reward.handler;

/**
 * A rewarded-video unit's handler; its listeners (RewardHandler$3) hold it.
 */
public final class RewardHandler {
}
