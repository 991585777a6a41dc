// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): a full-screen ad
// that loads at once and, when shown, is opened and closed straight away.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private AdListener listener = new AdListener() {};
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    loaded = true;
    listener.onAdLoaded();
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    listener.onAdOpened();
    listener.onAdClosed();
  }
}
