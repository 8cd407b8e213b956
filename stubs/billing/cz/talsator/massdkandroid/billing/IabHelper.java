/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here. It answers unpaid: a purchase
 * flow fails with BILLING_UNAVAILABLE (3) and nothing is owned. Only a test's own call to
 * setTestPurchase makes the next purchase flow open a purchase screen whose OK result, handed back
 * through handleActivityResult, reports a purchase; the user then owns it (7 when bought again)
 * until it is consumed.
 */
package cz.talsator.massdkandroid.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String PURCHASE_ACTION = "cz.talsator.massdkandroid.billing.PURCHASE";

    private static String testPayload;
    private static boolean testPurchase;
    private static int orders;

    private final Map<String, Purchase> owned = new HashMap<>();
    private boolean setupDone;
    private int purchaseRequestCode;
    private Purchase pendingPurchase;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * For tests only: the next purchase flow reports a purchase carrying the given developer
     * payload, or, when it is null, the payload that the flow was launched with.
     */
    public static void setTestPurchase(String developerPayload) {
        testPurchase = true;
        testPayload = developerPayload;
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        boolean paid = testPurchase;
        testPurchase = false;
        if (owned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item Already Owned"), null);
        } else if (!paid) {
            listener.onIabPurchaseFinished(new IabResult(3, "Billing Unavailable"), null);
        } else {
            pendingPurchase = new Purchase("TEST." + ++orders, sku, testPayload != null ? testPayload : extraData);
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku), requestCode);
        }
    }

    /**
     * @return true when the result belongs to the purchase flow in progress
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_OK) {
            owned.put(pendingPurchase.getSku(), pendingPurchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), pendingPurchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        }
        return true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }

    public void dispose() {
        setupDone = false;
    }
}
