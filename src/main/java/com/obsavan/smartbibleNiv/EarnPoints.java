/*
 * Runs a screen where watching rewarded video ads buys premium time, kept as a millisecond balance
 * in AppPrefs. On opening, the time elapsed since the stored base date is subtracted from the
 * balance and the view is redrawn. Tapping the button first loads an ad and, on a later tap, shows
 * it. onRewarded turns the reward amount into hours of balance. Before each load, a consent form
 * is loaded once if consent has not yet been recorded, and the recorded answer decides whether the
 * ad request asks for non-personalized ads.
 */
package com.obsavan.smartbibleNiv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class EarnPoints extends AppCompatActivity implements RewardedVideoAdListener {
    private RewardedVideoAd rewardedVideoAd;
    private TextView pointsText;
    private TextView nextVideoText;
    private ProgressBar progressBar;
    private Button watchButton;
    private AppPrefs pointsStore;
    private ConsentForm consentForm;

    /**
     * The form shows itself as soon as it finishes loading. Closing it stores the choice. Any
     * status other than personalized or non-personalized clears the requested flag, so the next ad
     * load asks again.
     */
    private void loadConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.appvendor.example/p/privacy-policy.html");
        } catch (MalformedURLException e) {
        }
        consentForm = new ConsentForm.Builder(EarnPoints.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        showConsentForm();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        if(consentStatus.equals(ConsentStatus.NON_PERSONALIZED)){
                            pointsStore.setEuConsentRequested(true);
                            pointsStore.setEuConsent(false);
                        }else if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                            pointsStore.setEuConsentRequested(true);
                            pointsStore.setEuConsent(true);
                        }else{pointsStore.setEuConsentRequested(false);}
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * Consent is checked on every load attempt, but the form only appears while no choice is
     * stored. Without a connection, no request is made and the button text is restored.
     */
    private void loadRewardedVideo() {
        checkConsent();
        if(isNetworkAvailable()){
            watchButton.setText("Loading Video! Please wait..");
            progressBar.setVisibility(View.VISIBLE);
            // Reads the stored consent through its own AppPrefs instance.
            AppPrefs pointsStore = new AppPrefs(this);
            // The "npa" extra with value "1" makes AdMob serve non-personalized ads when the user
            // has not given personalized consent.
            if(!pointsStore.getEuConsent()){
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                AdRequest request = builder.build();
                rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                        request);
            }else{
                rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build());
            }
        }else{
            showToast("Turn on Internet first!");
            watchButton.setText(R.string.watch_video);
        }
    }
    /**
     * The balance is the remaining premium time in milliseconds, so the end time is now plus the
     * balance. Under one day (86400000 ms) the label shows whole hours: for example, 5400000 ms
     * gives 1 hour by integer division. From one day up it shows whole days: 172800000 ms gives 2
     * Days.
     */
    private String getPointsMessage(){
        long balance = pointsStore.getVerseUserPoints() ;
        long today = System.currentTimeMillis();
        DateFormat formatter = DateFormat.getDateTimeInstance();
        Date date = new Date(today + balance);

        String message;
        if (balance == 0){
            message = "You have no points, Watch Video Below to earn some";
        }else if(balance < 86400000){
            String pp = formatter.format(date);
            long bbal = balance / 3600000;
            message = "Enjoy premium version till: " + pp + " [" +bbal + " Hours]";
        }else{

            int bbal = (int) (balance / 86400000);
            if(bbal == 1){
                message =  "Enjoy premium version till: " + formatter.format(date) + " [1 Day]";
            }else{
                message =  "Enjoy premium version till: " + formatter.format(date) + " [" +bbal + "Days]";
            }
        }
        return message;
    }
    /**
     * Spends the balance in real time: the milliseconds since the base date are removed, and the
     * result is clamped at zero. The base date is reset only when something was deducted, so the
     * next call counts from now.
     */
    private void deductElapsedTime() {
        long balance = pointsStore.getVerseUserPoints();
        if(balance > 0){
            long deduct = System.currentTimeMillis() - pointsStore.getBaseDate();
            if(deduct >=  1){
                long newBalance = balance - deduct;
                if(newBalance <= 0){
                    pointsStore.setVerseUserPoints(0);
                }else {
                    pointsStore.setVerseUserPoints(newBalance);
                }
                pointsStore.resetBaseDate();
            }
        }
    }

    private void onWatchVideoClicked() {
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            loadRewardedVideo();
        }
    }
    private void showConsentForm() {
        consentForm.show();
    }

    /**
     * Points are the balance in whole hours. The countdown replaces the button only while the
     * stored last-save value is still in the future and the balance is non-zero; the minutes left
     * are that gap divided by 60000.
     */
    private void refreshPointsView(){
        long bal = pointsStore.getVerseUserPoints();
        int hours = (int) (bal / 3600000);
        pointsText.setText(MessageFormat.format("{0} Points", hours));
        nextVideoText.setText(getPointsMessage());

        long now =  System.currentTimeMillis();
        TextView soon = findViewById(R.id.soon);
        long mins = pointsStore.getLastSave() - now;
        if( mins > 0 && pointsStore.getVerseUserPoints() != 0){
            soon.setVisibility(View.VISIBLE);
            watchButton.setVisibility(View.GONE);
            soon.setText(MessageFormat.format("Another video will be available in {0} Minutes", mins / 60000));
        }else{
            watchButton.setVisibility(View.VISIBLE);
            soon.setVisibility(View.GONE);
        }
    }
    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Converts reward hours to milliseconds, so 2 becomes 7200000. When the balance was empty, the
     * base date is reset first so that earlier idle time is not deducted from the new credit.
     */
    private void addPointsHours(int amount){
        int seconds = 60;
        int minutes = 60;
        int mil = 1000;
        long amt = amount * seconds * minutes * mil;
        long bal = pointsStore.getVerseUserPoints();
        if(bal > 0){
            pointsStore.setVerseUserPoints(bal + amt);
        }else{
            pointsStore.resetBaseDate();
            pointsStore.setVerseUserPoints(amt);
        }
        pointsStore.touchLastSave();
        refreshPointsView();
    }
    private void checkConsent(){
        //set consent once
        if(!pointsStore.isEuConsentRequested()){
            loadConsentForm();
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        watchButton.setBackgroundColor(getResources().getColor(R.color.green));
        watchButton.setText(R.string.watch_video);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Restores the button and hides the spinner so the user can tap to retry the load.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        watchButton.setText(R.string.watch_video);
        progressBar.setVisibility(View.GONE);
        showToast("Failed to Load, try again");
    }

    /**
     * The reward amount is treated as a number of hours of premium time.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        int pts = reward.getAmount();
        addPointsHours(pts);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_earn_points);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        pointsStore = new AppPrefs(this);
        watchButton = (Button)findViewById(R.id.btnwatchvid);
        pointsText = (TextView)findViewById(R.id.txtpts);
        progressBar = (ProgressBar)findViewById(R.id.pgbr);
        nextVideoText = (TextView)findViewById(R.id.txtnext);

        watchButton.setOnClickListener(view -> onWatchVideoClicked());

        // Deducting before the first refresh makes the view show the time actually left.
        deductElapsedTime();
        refreshPointsView();
    }

    /**
     * The ad instance is told about destroy, pause and resume before the matching superclass call.
     */
    @Override
    public void onDestroy(){
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }
    @Override
    public void onPause(){
        rewardedVideoAd.pause(this);
        super.onPause();
    }
    @Override
    public void onResume(){
        rewardedVideoAd.resume(this);
        super.onResume();
    }
}
