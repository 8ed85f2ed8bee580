/*
 * Connects a Play Billing client for a host activity, loads the user's past in-app and
 * subscription purchases once connected, and starts purchase flows on request. The activity passed
 * in must also be an AdManagement, because purchase lists, paid SKUs and flow results are all
 * handed back to it by cast. runWhenReady is the shared gate: it runs an action at once when the
 * client is connected, or reconnects first and reports setup errors as toasts through
 * showBillingError.
 */
package com.obsavan.smartbibleNiv;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final BillingClient billingClient;
    private final Activity activity;
    /**
     * Set true only after the constructor's first connection succeeds and both history queries
     * have been issued; nothing in this class sets it back to false.
     */
    public boolean isReady = false;

    public BillingManager(Activity activity){
        this.activity = activity;
        BillingClient.Builder m = BillingClient.newBuilder(this.activity);
        // Registering this object as the listener routes new purchases to onPurchasesUpdated
        // below.
        m.setListener(this);
        this.billingClient = m.build();
        this.billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Once connected, load existing in-app and subscription purchases.
                if (responseCode == 0) {
                    queryPurchases("inapp");
                    queryPurchases("subs");
                    isReady = true;
                }else{
                    // A nonzero setup code retries through runWhenReady with no action, so the
                    // only visible effect of a failed retry is a toast.
                    runWhenReady(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects right away; the toast below reports the drop whether or not that
                // reconnect works.
                runWhenReady(null);
                Toast.makeText(activity, "Service Disconnected", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps a Play Billing response code to a short toast; code 6 and any value not listed fall to
     * the default branch and show nothing.
     */
    private void showBillingError(int responseCode) {
        switch (responseCode) {
            case 0:
                Toast.makeText(activity, "OK", Toast.LENGTH_SHORT).show();
                break;

            case 1:
                Toast.makeText(activity, "User Cancelled", Toast.LENGTH_SHORT).show();

                break;
            case 2:
                Toast.makeText(activity, "Service Not Available", Toast.LENGTH_SHORT).show();

                break;

            case 3:
                Toast.makeText(activity, "Billing Unavailable", Toast.LENGTH_SHORT).show();

                break;

            case 4:
                Toast.makeText(activity, "Item not Available", Toast.LENGTH_SHORT).show();

                break;
            case 5:
                Toast.makeText(activity, "Error processing", Toast.LENGTH_SHORT).show();

                break;
            case 7:
                Toast.makeText(activity, "Item already Purchased", Toast.LENGTH_SHORT).show();

                break;
            case 8:
                Toast.makeText(activity, "Item not Owned", Toast.LENGTH_SHORT).show();

                break;
            case -1:
                Toast.makeText(activity, "Service Disconnected", Toast.LENGTH_SHORT).show();
                break;
            case -2:
                Toast.makeText(activity, "Feature Not Supported", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }


    /**
     * Runs action immediately when connected; otherwise opens a new connection and runs it only if
     * setup returns 0. A null action just reconnects.
     */
    private void runWhenReady(final Runnable action) {
        if (billingClient.isReady()) {
            if (action != null) {
                action.run();
            }
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    if(action != null){
                        action.run();
                    }
                }else{
                    showBillingError(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                showBillingError(-1);
            }
        });
    }

    private void queryPurchases(String type) {
        // Results arrive asynchronously; a null list with code 0 matches neither branch and is
        // ignored, while any nonzero code is shown as a toast.
        billingClient.queryPurchaseHistoryAsync(type, (responseCode, list) -> {
            if (responseCode == 0 && list != null) {
                ((AdManagement)activity).onPurchasesUpdated(list);
            } else if (responseCode != 0) {
                showBillingError(responseCode);
            }
        });
    }


    @Override
    public void onPurchasesUpdated(int i, List<Purchase> list) {
        // Only a successful update is forwarded: the whole list goes to the activity first, then
        // each purchase's SKU is marked paid one at a time.
        if(i == 0) {
            ((AdManagement)activity).onPurchasesUpdated(list);
            for (Purchase p : list) {
                ((AdManagement)activity).markPaid(p.getSku());
            }
        }
    }

    public void launchPurchaseFlow(final String skuId, final String type) {
        // Going through runWhenReady means a purchase requested while disconnected starts only
        // after a successful reconnection.
        this.runWhenReady(() -> {
            final BillingFlowParams signaturedUpgradeParams;
            final int billingResult;
            signaturedUpgradeParams = BillingFlowParams.newBuilder()
                    .setType(type)
                    .setSku(skuId)
                    .build();
            // The synchronous launch result goes to the activity's own showBillingError, not the
            // private one in this class.
            billingResult = billingClient.launchBillingFlow(activity, signaturedUpgradeParams);
            ((AdManagement)activity).showBillingError(billingResult);
        });
    }
}
