// Stand-in for the AdMob mediation adapter class; only its name is used, as the key of AdRequest network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
