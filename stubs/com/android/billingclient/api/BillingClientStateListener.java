// Stand-in for the Google Play Billing Library (a billing service, not served here): the connection's listener.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(int responseCode);

  void onBillingServiceDisconnected();
}
