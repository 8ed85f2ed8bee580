package com.obsavan.smartbibleNiv;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;

import java.util.List;

public class BillingManager implements h {
    private final b_2 billingClient;
    private final Activity activity;
    public boolean isReady = false;

    public BillingManager(Activity activity){
        this.activity = activity;
        b_2.b_3 m = b_2.a(this.activity);
        m.a(this);
        this.billingClient = m.a();
        this.billingClient.a(new d(){
            @Override
            public void a(int responseCode) {
                // Once connected, load existing in-app and subscription purchases.
                if (responseCode == 0) {
                    queryPurchases("inapp");
                    queryPurchases("subs");
                    isReady = true;
                }else{
                    runWhenReady(null);
                }
            }

            @Override
            public void a() {
                runWhenReady(null);
                Toast.makeText(activity, "Service Disconnected", Toast.LENGTH_SHORT).show();
            }
        });
    }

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


    private void runWhenReady(final Runnable action) {
        if (billingClient.a()) {
            if (action != null) {
                action.run();
            }
            return;
        }
        billingClient.a(new d() {
            @Override
            public void a(int responseCode) {
                if (responseCode == 0) {
                    if(action != null){
                        action.run();
                    }
                }else{
                    showBillingError(responseCode);
                }
            }

            @Override
            public void a() {
                showBillingError(-1);
            }
        });
    }

    private void queryPurchases(String type) {
        billingClient.a(type, (responseCode, list) -> {
            if (responseCode == 0 && list != null) {
                ((AdManagement)activity).onPurchasesUpdated(list);
            } else if (responseCode != 0) {
                showBillingError(responseCode);
            }
        });
    }


    @Override
    public void a(int i, List<f> list) {
        if(i == 0) {
            ((AdManagement)activity).onPurchasesUpdated(list);
            for (f p : list) {
                ((AdManagement)activity).markPaid(p.d());
            }
        }
    }

    public void launchPurchaseFlow(final String skuId, final String type) {
        this.runWhenReady(() -> {
            final e signaturedUpgradeParams;
            final int billingResult;
            signaturedUpgradeParams = e.i()
                    .b(type)
                    .a(skuId)
                    .a();
            billingResult = billingClient.a(activity, signaturedUpgradeParams);
            ((AdManagement)activity).showBillingError(billingResult);
        });
    }
}
