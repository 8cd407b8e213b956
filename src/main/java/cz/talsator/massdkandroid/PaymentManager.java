/*
 * Wraps an in-app billing helper for a single product id, both to buy it and to consume an owned
 * copy. Each of buy and consume first starts the helper's setup, then chains the inventory and
 * purchase calls inside its callbacks, so results arrive asynchronously through the listener
 * passed in. On each branch shown, the listener is called once, with a null purchase whenever none
 * is returned. A purchase started by buy completes only after the host forwards its activity
 * result to finishBuy.
 */
package cz.talsator.massdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.talsator.massdkandroid.billing.IabHelper;
import cz.talsator.massdkandroid.billing.IabResult;
import cz.talsator.massdkandroid.billing.Inventory;
import cz.talsator.massdkandroid.billing.Purchase;

import java.util.Collections;
import java.util.UUID;

class PaymentManager {

    private final IabHelper helper;
    private final String sku;

    /**
     * base is handed unchanged to the helper, and debug logging is switched off.
     */
    PaymentManager(Context context, String base, String sku) {
        helper = new IabHelper(context, base);
        helper.enableDebugLogging(false);
        this.sku = sku;
    }

    void buy(final Activity activity, final IabHelper.OnIabPurchaseFinishedListener listener) {

        final IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener =
                new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // A fresh random payload is made for each purchase; the purchase that comes
                    // back must carry the same value to be accepted.
                    final String uuid = UUID.randomUUID().toString();
                    // The host activity must pass its onActivityResult arguments to finishBuy so
                    // the helper can complete this flow.
                    helper.launchPurchaseFlow(activity, sku, HamburgerMenu.BUY_REQUEST,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isFailure()) {
                                switch (result.getResponse()) {
                                    // item already owned: look up the existing purchase
                                    case 7:
                                        helper.queryInventoryAsync(false,
                                                Collections.singletonList(sku),
                                                new IabHelper.QueryInventoryFinishedListener() {
                                            @Override
                                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                if (result.isSuccess()) {
                                                    // The listener gets the query's success result and
                                                    // whatever purchase the inventory holds for the id,
                                                    // which may be null.
                                                    listener.onIabPurchaseFinished(result, inv.getPurchase(sku));
                                                } else {
                                                    listener.onIabPurchaseFinished(result, null);
                                                }
                                            }
                                        });
                                        break;
                                    default:
                                        listener.onIabPurchaseFinished(result, null);
                                        break;
                                }
                            } else if (!uuid.equals(purchase.getDeveloperPayload())) {
                                listener.onIabPurchaseFinished(new IabResult(-1007, "Developer payload doesn't match."), null);
                            } else {
                                listener.onIabPurchaseFinished(result, purchase);
                            }
                        }
                    }, uuid);
                } else {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        };

        // If setup throws IllegalStateException, the exception becomes a result with response 0
        // and its message, and that result goes to the same listener, so its isSuccess decides
        // whether the flow continues.
        try {
            helper.startSetup(iabSetupFinishedListener);
        } catch (IllegalStateException ise) {
            iabSetupFinishedListener.onIabSetupFinished(new IabResult(0, ise.getMessage()));
        }
    }

    void finishBuy(int requestCode, int resultCode, Intent data) {
        // Only after this forwarding can the purchase listener set up in buy run.
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    void consume(final IabHelper.OnConsumeFinishedListener listener) {
        final IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Consuming needs the Purchase object, so the inventory is queried first, for this
                // one id only.
                if (result.isSuccess()) {
                    helper.queryInventoryAsync(false, Collections.singletonList(sku),
                            new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                Purchase purchase = inv.getPurchase(sku);
                                if (purchase != null) {
                                    helper.consumeAsync(purchase, listener);
                                } else {
                                    // When nothing is owned, the listener gets a null purchase
                                    // with the successful query result, so callers must handle
                                    // null.
                                    listener.onConsumeFinished(null, result);
                                }
                            } else {
                                listener.onConsumeFinished(null, result);
                            }
                        }
                    });
                } else {
                    listener.onConsumeFinished(null, result);
                }
            }
        };
        try {
            helper.startSetup(iabSetupFinishedListener);
        } catch (IllegalStateException ise) {
            iabSetupFinishedListener.onIabSetupFinished(new IabResult(0, ise.getMessage()));
        }
    }

    void dispose() {
        // Disposes the one helper instance that buy and consume share.
        helper.dispose();
    }
}
