// Stand-in for the Google Mobile Ads SDK (not served here; no ad service is rebuilt): a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
  private final int height;

  AdSize(int height) {
    this.height = height;
  }

  // A banner as wide as asked: 50 dp high on a phone, 90 dp from a tablet's width on.
  public static AdSize getCurrentOrientationBannerAdSizeWithWidth(Context context, int width) {
    return new AdSize(width < 728 ? 50 : 90);
  }

  public int getHeight() {
    return height;
  }

  public int getHeightInPixels(Context context) {
    return Math.round(height * context.getResources().getDisplayMetrics().density);
  }
}
