// Stand-in for the Consent SDK's ConsentForm: no form is drawn. load() reports loaded; show() reports opened,
// then closed with the most private choice offered (non-personalized if offered, else personalized), not ad-free.
// Callbacks come on the main thread, later, like the real ones.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;
    private final boolean nonPersonalizedOffered;

    private ConsentForm(Builder builder) {
        listener = builder.listener;
        nonPersonalizedOffered = builder.nonPersonalizedOffered;
    }

    public void load() {
        post(listener::onConsentFormLoaded);
    }

    /**
     * Shows even if load() never ran, unlike the Consent SDK, which reports onConsentFormError
     * instead.
     */
    public void show() {
        post(() -> {
            listener.onConsentFormOpened();
            listener.onConsentFormClosed(nonPersonalizedOffered ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.PERSONALIZED, false);
        });
    }

    private void post(Runnable callback) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }

    public static class Builder {
        private ConsentFormListener listener;
        private boolean nonPersonalizedOffered;

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOffered = true;
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
