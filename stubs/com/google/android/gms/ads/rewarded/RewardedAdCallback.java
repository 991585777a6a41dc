// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): a shown rewarded ad's callback.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
  public void onRewardedAdClosed() {}
  public abstract void onUserEarnedReward(RewardItem reward);
  public void onRewardedAdFailedToShow(int errorCode) {}
}
