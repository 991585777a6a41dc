/*
 * Runs a single in-app purchase as a short-lived activity. onCreate builds a billing client that
 * reports to this activity, connects, and once setup reports OK launches the billing flow for the
 * product_id string. onPurchasesUpdated turns the outcome into an activity result and finishes,
 * and onDestroy ends the connection.
 */
package fc.datememe2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

// Buys the app's one in-app product and returns its sku and purchaseToken to MainActivity.
public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {
  public BillingClient billingClient;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept in a field so onDestroy can end the connection; with this activity as listener, the
    // flow's outcome arrives in onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this).setListener(this).build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int responseCode) {
        // Any setup code other than OK finishes without calling setResult, so the caller gets the
        // default RESULT_CANCELED.
        if (responseCode != BillingClient.BillingResponse.OK) {
          finish();
          return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
          .setSku(getString(R.string.product_id))
          .setType(BillingClient.SkuType.INAPP)
          .build();
        billingClient.launchBillingFlow(PurchaseActivity.this, params);
      }

      @Override
      public void onBillingServiceDisconnected() {
        finish();
      }
    });
  }

  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    if (responseCode == BillingClient.BillingResponse.OK &&
        purchases != null &&
        !purchases.isEmpty()) {

      // Only the first purchase is reported back, as extras sku and purchaseToken.
      Purchase purchase = purchases.get(0);
      Intent result = new Intent();
      result.putExtra("sku", purchase.getSku());
      result.putExtra("purchaseToken", purchase.getPurchaseToken());
      setResult(RESULT_OK, result);
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  @Override
  public void onDestroy() {
    billingClient.endConnection();
    super.onDestroy();
  }
}
