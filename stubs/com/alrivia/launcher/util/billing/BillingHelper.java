// Stand-in for the Play in-app billing client (not served). There is no Play store here: the
// account owns nothing, no product is listed, and a purchase flow ends without buying (the user
// cancelled). Only a test's own call (ownForTest, listForTest) puts something in the store.
package com.alrivia.launcher.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper {

    private static final String TAG = "BillingHelper";

    public interface SetupListener {
        void onSetupFinished(BillingConnection conn);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingConnection conn, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingConnection conn, Purchase purchase);
    }

    /** Thrown when an asynchronous operation is asked for while another one is running. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    // The store's side, shared by every client in this process: SKU details as JSON by product id,
    // and what the account owns. Empty unless a test fills it.
    private static final Map<String, String> skuDetails = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();

    /** For tests only: the account owns sku, as after a purchase completed on the store. */
    public static void ownForTest(String sku) {
        owned.put(sku, new Purchase(sku, System.currentTimeMillis()));
    }

    /** For tests only: the store lists sku at price. */
    public static void listForTest(String sku, String price) throws JSONException {
        skuDetails.put(sku, new JSONObject().put("productId", sku).put("price", price).toString());
    }

    /** For tests only: an empty store again. */
    public static void clearForTest() {
        owned.clear();
        skuDetails.clear();
    }

    private final Context context;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;
    private String asyncOperation;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void startSetup(final SetupListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("Billing helper is already set up.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                setupDone = true;
                Log.i(TAG, "setup for " + context.getPackageName());
                listener.onSetupFinished(new BillingConnection(BillingConnection.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    /** The listed price of productId, or null when the store does not list it. */
    public String getPrice(String packageName, String productId) throws RemoteException, JSONException {
        if (!setupDone || disposed) throw new RemoteException("Billing service not connected");
        String details = skuDetails.get(productId);
        if (details == null) return null;
        return new JSONObject(details).getString("price");
    }

    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        checkSetupDone("queryInventory");
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory(owned);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onQueryInventoryFinished(new BillingConnection(BillingConnection.RESPONSE_OK,
                            "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * There is no store screen to buy on: the flow ends as if the user cancelled it, or as the
     * store answers for a product the account already owns.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final PurchaseListener listener) throws BillingException {
        checkSetupDone("launchPurchaseFlow");
        startAsync("launchPurchaseFlow");
        final BillingConnection result = owned.containsKey(sku)
                ? new BillingConnection(BillingConnection.RESPONSE_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                : new BillingConnection(BillingConnection.RESPONSE_USER_CANCELED, "User canceled the purchase of " + sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) listener.onPurchaseFinished(result, null);
            }
        });
    }

    /** No store activity is ever started, so no result is this helper's to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void endAsync() {
        asyncOperation = null;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws BillingException {
        if (asyncOperation != null) {
            throw new BillingException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("Billing helper is not set up. Can't perform " + operation);
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("Billing helper was disposed of.");
    }
}
