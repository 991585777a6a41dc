// Stand-in for the Google Play Billing Library (a billing service, not served here): a purchase, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  private final JSONObject json;

  public Purchase(String originalJson, String signature) throws JSONException {
    json = new JSONObject(originalJson);
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }
}
