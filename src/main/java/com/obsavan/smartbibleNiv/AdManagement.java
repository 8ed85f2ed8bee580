/*
 * Lets the user buy an upgrade, restore past purchases or open the points screen, and shows the
 * current account status. Purchased SKUs are held in memory as strings and saved to preferences in
 * the list's toString form, such as "[a, b]". loadPurchases parses that form back. The public
 * methods onPurchasesUpdated, markPaid and showBillingError add to that list and save it, or
 * report problems in a snackbar. A "Paid" status goes to preferences and, when a user is signed
 * in, to a Firebase profile.
 */
package com.obsavan.smartbibleNiv;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.obsavan.smartbibleNiv.model.AppPreferences;
import com.obsavan.smartbibleNiv.model.BillingManagerProvider;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdManagement extends AppCompatActivity implements BillingManagerProvider {
    private AppPrefs preferences;
    /**
     * Purchased SKU strings. They are loaded from preferences and appended to, then written back
     * whole by logPurchases.
     */
    private List<String> purchases = new ArrayList<>();
    private BillingManager billingManager;
    /**
     * 0 picks the yearly subscription and 1 the one-time purchase. The default of 1 means tapping
     * pay without choosing a radio button buys the one-time item.
     */
    private int paymentType = 1;
    /**
     * Set and cleared within the same click, around the launch call.
     */
    private boolean purchaseInProgress = false;
    private LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_management);
        Toolbar toolbar = findViewById(R.id.tlbadman);
        if (toolbar != null) {
            toolbar.setTitle("Manage Upgrades");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            }
        }

        // Every snackbar anchors to this layout, so it must be set before any showMessage call.
        mainLayout = findViewById(R.id.lnmain);
        preferences = new AppPrefs(this);
        // The manager gets this activity. Its isReady flag gates each purchase launch below.
        billingManager = new BillingManager(this);
        TextView textCurrent = findViewById(R.id.txt_current);
        View rdSubscribe = findViewById(R.id.rdbtnsubscribe);
        rdSubscribe.setOnClickListener(view -> paymentType = 0);

        View rdPay = findViewById(R.id.rdbtnpay);
        rdPay.setOnClickListener(view -> paymentType = 1);

        View btnPay = findViewById(R.id.btnpay);
        // When offline, a tap only shows a message. When the manager is not ready, a tap does
        // nothing visible.
        btnPay.setOnClickListener(view -> {
            if(isOnline()) {
                if (!purchaseInProgress) {
                    purchaseInProgress = true;
                    switch (paymentType) {
                        case 0:
                            if (billingManager.isReady) {
                                billingManager.launchPurchaseFlow("annual_3", "subs");
                            }
                            break;
                        case 1:
                            if (billingManager.isReady) {
                                try {
                                    // Only the one-time launch is wrapped, so its exception text
                                    // appears in a snackbar.
                                    billingManager.launchPurchaseFlow("lifetime_10", "inapp");
                                } catch (Exception e) {
                                    showMessage(e.getLocalizedMessage());
                                }
                            }
                            break;
                    }
                    purchaseInProgress = false;
                }
            }else{
                showMessage("Connect internet and try Again");
            }
        });

        View btnPoints = findViewById(R.id.btnpoints);
        btnPoints.setOnClickListener(view -> startActivity(new Intent(AdManagement.this, EarnPoints.class)));

        // Saved SKUs are loaded before the status text is chosen. "Paid", or any saved SKU, shows
        // premium, and "Pending" shows pending. Otherwise an empty list resets the status to
        // "Free": for example, status "Trial" with saved "[]" shows the free text and stores
        // "Free".
        loadPurchases();
        if (!preferences.getStatus().equals("Paid")) {
            if (preferences.getStatus().equals("Pending")) {
                textCurrent.setText(R.string.pend);
            }
            else {
                if (purchases.size() == 0) {
                    textCurrent.setText(R.string.free_vs);
                    preferences.setStatus("Free");
                }else{
                    textCurrent.setText(R.string.prem_vs);
                }

            }
        } else {
            textCurrent.setText(R.string.prem_vs);
        }
        View ln = findViewById(R.id.ifpaid);
        // Restore re-reads the saved SKU list from preferences.
        ln.setOnClickListener(view -> {
            restorePurchases();
        });


    }

    /**
     * Uses the active network info and returns false when the service or network is missing or not
     * connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (cm != null) {          NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * The result depends only on the saved list. When offline, a "Turn on Internet" snackbar
     * follows the result.
     */
    private void restorePurchases() {
        loadPurchases();
        if (isOnline()) {
            if (purchases.size() > 0) {
                //yes paid
                preferences.setStatus("Paid");
                saveToFirebase();
                showMessage("Success!");
            }else {
                showMessage("No Saved Purchases, Contact admin@versehelp.example");
            }
        } else {
            if (purchases.size() > 0) {
                //yes paid
                preferences.setStatus("Paid");
                saveToFirebase();
                showMessage("Success!");
            }else {
                showMessage("No Saved Purchases, Contact admin@versehelp.example");
            }
            showMessage("Turn on Internet");
        }
    }

    /**
     * Writes status and key under the start path, then the user's uid, then "Profile". Does
     * nothing when no user is signed in.
     */
    private void saveToFirebase() {
        FirebaseAuth fb = FirebaseAuth.getInstance();
        if(fb.getCurrentUser() != null){
            FirebaseUser user = fb.getCurrentUser();
            DatabaseReference profileReference = FirebaseDatabase.getInstance().getReference(AppPreferences.getStart()).child(user.getUid()).child("Profile");
            profileReference.child("status").setValue("Paid");
            profileReference.child("key").setValue("IN-APP-BILL19");
        }

    }

    /**
     * Stores the list's toString form, e.g. "[lifetime_10, annual_3]", in the format loadPurchases
     * expects.
     */
    private void logPurchases() {
        preferences.setPaidSkus(purchases.toString());
    }

    /**
     * The OK action has an empty handler, so tapping it just dismisses the snackbar.
     */
    private void showMessage(String m) {
        Snackbar snackbar = Snackbar.make(mainLayout, m, Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", view -> {

        });
        snackbar.show();
    }

    /**
     * Keeps values in first-seen order and stores each one trimmed. For example, [" a", "a"]
     * becomes ["a"]: " a" is added as "a", then "a" is already present.
     */
    private void removeDuplicatePurchases() {
        List<String> uniqueList = new ArrayList<>();
        for (String str : purchases) {
            if (!uniqueList.contains(str)) {
                uniqueList.add(str.trim());
            }
        }
        purchases.clear();
        purchases.addAll(uniqueList);
    }

    /**
     * Drops the first and last characters and splits on commas, so "[x, y]" gives "x" and " y",
     * keeping the space. Each call appends to the current list. Any exception, as from a null or
     * one-character string, leaves the list as it was.
     */
    private void loadPurchases() {
        String priorpaid = preferences.getPaidSkus();
        try {
            if (!priorpaid.equals("[]")) {
                String s = priorpaid.substring(1, priorpaid.length() - 1);
                List<String> myList = Arrays.asList(s.split(","));
                purchases.addAll(myList);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty list changes nothing. Otherwise the list is de-duplicated, then each SKU
     * that is not present and longer than six characters is appended untrimmed and saved. For
     * example, "annual_3" (8 characters) qualifies.
     */
    public void onPurchasesUpdated(List<Purchase> newpurcharsed) {
        if (newpurcharsed != null) {
            if (newpurcharsed.size() > 0) {
                removeDuplicatePurchases();
                for (Purchase purchase : newpurcharsed) {
                    if (!purchases.contains(purchase.getSku().trim()) && purchase.getSku().length() > 6) {
                        purchases.add(purchase.getSku());
                    }
                }
                logPurchases();
            }
        }
    }


    /**
     * Marks the account paid in preferences and Firebase, then appends the token if it is not
     * already listed and saves the list.
     */
    public void markPaid(String token) {
        preferences.setStatus("Paid");
        preferences.setKey("IN-APP-BILL19");
        saveToFirebase();
        //save token

        boolean found = false;
        for (String purchase : purchases) {
            if (purchase.equals(token) || purchase.equals(token)) {
                found = true;
            }
        }
        if (!found) {
            purchases.add(token);
        }
        logPurchases();
    }


    /**
     * Turns the code into a snackbar message. A code not listed returns without showing anything.
     */
    public void showBillingError(int code) {
        String error = "";
        switch (code) {
            case 5:
                error = "Error processing";
                break;
            case -1:
                error = "Service Disconnected";
                break;
            case 2:
                error = "Service Not Available";
                break;
            case 3:
                error = "Billing Unavailable";
                break;
            case 4:
                error = "Item not Available";
                break;
            case 1:
                error = "User Cancelled";
                break;
            case -2:
                error = "Feature Not Supported, update Google Play";
                break;
            case 7:
                error = "Item already Purchased";
                break;
            case 8:
                error = "Item not Owned";
                break;
            default:
                return;
        }
        showMessage(error);
    }


    /**
     * Exposes the manager through BillingManagerProvider.
     */
    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }
}
