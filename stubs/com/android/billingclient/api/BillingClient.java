// Stand-in for Google Play Billing 1.x's BillingClient: there is no store, so it answers unpaid. Setup succeeds,
// the purchase history is empty and a purchase flow answers ITEM_UNAVAILABLE (4), through onPurchasesUpdated
// too, as 1.x does for a flow that cannot start. Only a test's own call to testPurchase makes it report a purchase.
// Answers come on the main thread, later, like the real ones.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    /** Skus bought through testPurchase, with their sku type. */
    private static final Map<String, String> testPurchases = new HashMap<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test-only, never called by the app: the user has bought sku (skuType "inapp" or "subs"); the history
     * then lists it and a purchase flow for it completes. A null skuType takes the purchase back. */
    public static void testPurchase(String sku, String skuType) {
        if (skuType == null) {
            testPurchases.remove(sku);
        } else {
            testPurchases.put(sku, skuType);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, String> e : testPurchases.entrySet()) {
            if (e.getValue().equals(skuType)) {
                purchases.add(new Purchase(e.getKey()));
            }
        }
        post(() -> historyListener.onPurchaseHistoryResponse(OK, purchases));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getType() != null && params.getType().equals(testPurchases.get(params.getSku()))) {
            post(() -> listener.onPurchasesUpdated(OK, Collections.singletonList(new Purchase(params.getSku()))));
            return OK;
        }
        post(() -> listener.onPurchasesUpdated(ITEM_UNAVAILABLE, null));
        return ITEM_UNAVAILABLE;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a null listener, unlike Play Billing 1.x, whose build() throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
