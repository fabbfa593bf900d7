/*
 * Premium upgrade screen driven by BillingHelper. onCreate wires the buy button and starts billing
 * setup. Once setup finishes, checkPremium queries the inventory: an owned "premium" purchase is
 * saved and broadcast, and the screen closes with RESULT_OK; otherwise the queried price is shown.
 * A tap on the buy button launches the purchase flow, and a successful "premium" purchase takes
 * the same grant path.
 */
package com.alrivia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.library.controlcenter.util.PreferenceStore;
import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.util.billing.BillingConnection;
import com.alrivia.launcher.util.billing.BillingHelper;
import com.alrivia.launcher.util.billing.Inventory;
import com.alrivia.launcher.util.billing.Purchase;

import org.json.JSONException;

public class PremiumActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by every billing callback; onDestroy disposes it and sets it to null, which
     * queryPrice and the inventory callback check before use.
     */
    private BillingHelper billingHelper;
    View buyButton;
    private TextView priceView;
    String TAG = "InAppBilling";
    /**
     * Last known ownership; it starts false, so the first inventory query counts as a change when
     * premium is owned.
     */
    private boolean premium = false;
    private Purchase purchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        buyButton = findViewById(R.id.buy_premium);
        buyButton.setOnClickListener(this);

        priceView = (TextView) findViewById(R.id.priceSubtitle);

        setupBilling();
    }

    /**
     * Returns the helper's price string for productId, or null when the helper is gone or the
     * lookup throws; on null the caller leaves the price hidden.
     */
    private String queryPrice(String productId) {
        try {
            if (billingHelper != null) {
                return billingHelper.getPrice(getApplicationContext().getPackageName(), productId);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Saves premium in PreferenceStore, notifies local receivers of the premium broadcast, and
     * closes the screen with RESULT_OK for its caller.
     */
    private void grantPremium() {
        Log.e(TAG, "makeUserPremium");
        PreferenceStore.setPremiumUser(this, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ControlService.BROADCAST_ACTION_PREMIUM_ACTIVATED"));

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {

            }
        }
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the billing helper.
        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    private void setupBilling() {
        billingHelper = new BillingHelper(this, getString(R.string.inapp));
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingConnection conn) {
                // The inventory query starts once setup completes, whatever the setup outcome.
                conn.getMessage();

                checkPremium();
            }
        });

    }

    private void checkPremium() {
        BillingHelper.InventoryListener listener = new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingConnection conn, Inventory inv) {
                // A failed query changes nothing, but endAsync below still runs.
                if (!conn.isFailure()) {
                    boolean got = false;
                    if (premium != inv.hasPurchase("premium")) {
                        got = true;
                    }
                    // The stored flag is written in both directions, so a query that no longer
                    // finds the purchase clears it.
                    premium = inv.hasPurchase("premium");
                    PreferenceStore.setPremiumUser(PremiumActivity.this, premium);
                    if (premium) {
                        purchase = inv.getPurchase("premium");
                        grantPremium();
                    } else {
                        String price = queryPrice("premium");
                        if (price != null) {
                            PremiumActivity.this.priceView.setVisibility(View.VISIBLE);
                            PremiumActivity.this.priceView.setText("Get all features only for " + price);
                        }
                    }
                    // Example: when premium is newly found, got is set, but grantPremium has
                    // already called finish, so isFinishing is true and the screen is not
                    // recreated.
                    if (got && !isFinishing()) {
                        PremiumActivity.this.recreate();
                    }
                }
                if (billingHelper != null) {
                    billingHelper.endAsync();
                }
            }
        };

        try {
            billingHelper.queryInventoryAsync(listener);

        } catch (BillingHelper.BillingException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPurchase() {
        BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingConnection conn, Purchase purchase) {
                // Every path ends with endAsync; a successful purchase of another product only
                // ends the async operation.
                if (conn.isFailure()) {
                    PremiumActivity.this.billingHelper.endAsync();
                    return;
                } else if (purchase.getSku().equals("premium")) {
                    premium = true;
                    grantPremium();
                }

                PremiumActivity.this.billingHelper.endAsync();
            }
        };

        try {
            // Any exception while launching the flow is reported with a toast, and no purchase
            // starts.
            billingHelper.launchPurchaseFlow(this, "premium", 10001, purchaseListener);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "There is a problem with the In-App Purchase. Try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        startPurchase();
    }
}
