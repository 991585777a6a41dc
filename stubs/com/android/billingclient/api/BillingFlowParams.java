// Stand-in for the Google Play Billing Library (a billing service, not served here): what a billing flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
  private String sku;

  public String getSku() {
    return sku;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setSku(String sku) {
      params.sku = sku;
      return this;
    }

    public Builder setType(String type) {
      return this;
    }

    public BillingFlowParams build() {
      return params;
    }
  }
}
