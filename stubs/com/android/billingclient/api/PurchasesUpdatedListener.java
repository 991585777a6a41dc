// Stand-in for the Google Play Billing Library (a billing service, not served here): the purchases' listener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
