// Stand-in for the Google Play Billing Library (a billing service, not served here): the billing client.
// It answers unpaid: every billing flow ends with no purchase, unless a test sets one with setTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {
  public interface BillingResponse {
    int OK = 0;
    int USER_CANCELED = 1;
  }

  public interface SkuType {
    String INAPP = "inapp";
  }

  private static Purchase testPurchase;
  private final PurchasesUpdatedListener listener;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  // For tests only: the purchase that flows for its product end with (null: none).
  public static void setTestPurchase(Purchase purchase) {
    testPurchase = purchase;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(BillingClientStateListener stateListener) {
    stateListener.onBillingSetupFinished(BillingResponse.OK);
  }

  public int launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (testPurchase == null || !testPurchase.getSku().equals(params.getSku())) {
      listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
      return BillingResponse.USER_CANCELED;
    }
    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(testPurchase));
    return BillingResponse.OK;
  }

  public void endConnection() {
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }
}
