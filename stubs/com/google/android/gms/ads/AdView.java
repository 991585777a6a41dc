// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): a banner's view,
// a plain grey bar of the banner's height once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    setMinimumHeight(adSize.getHeightInPixels(getContext()));
  }

  public void loadAd(AdRequest request) {
    setBackgroundColor(Color.LTGRAY);
  }
}
