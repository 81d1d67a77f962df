/*
 * Gathers the user's consent through the User Messaging Platform and starts the ad SDK once ads
 * may be requested. A consent info update runs asynchronously. On success, the consent form is
 * loaded and shown if required, and afterwards ads are initialised when consent allows. The same
 * check also runs right after the update is requested, using the consent state already stored on
 * the device.
 */
package com.mitabex.radiotuner;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class GDPR {

    final Activity activity;
    private ConsentInformation consentInformation;

    public GDPR(final Activity activity) {
        this.activity = activity;
    }

    public void updateGDPRConsentStatus() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, loadAndShowError -> {
                        if (loadAndShowError != null) {
                            Log.w(MyApplication.TAG, String.format("%s: %s",
                                    loadAndShowError.getErrorCode(),
                                    loadAndShowError.getMessage()));
                        }

                        if (consentInformation.canRequestAds()) initializeMobileAdsSdk();
                    });
                },
                requestConsentError -> Log.w(MyApplication.TAG, String.format("%s: %s",
                        requestConsentError.getErrorCode(),
                        requestConsentError.getMessage())));

        // Runs before the update callback returns, so a user who consented in an earlier session
        // gets ads without waiting for the network round trip.
        if (consentInformation.canRequestAds()) initializeMobileAdsSdk();
    }

    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private void initializeMobileAdsSdk() {
        // getAndSet lets only the first caller through. Both the immediate check and the form
        // callback may reach here, but initialisation runs once per GDPR instance.
        if (isMobileAdsInitializeCalled.getAndSet(true)) return;

        // Reads the "family_ads" key from Remote Config's activated values, or from its defaults
        // when none are activated.
        Boolean familyAds = FirebaseRemoteConfig.getInstance().getBoolean("family_ads");
        Ads.getInstance().initAds(activity, familyAds);
    }

}
