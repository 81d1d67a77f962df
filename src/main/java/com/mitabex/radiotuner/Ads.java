/*
 * Keeps one shared object that sets up the Google Mobile Ads SDK and shows its ads. initAds
 * applies the child-directed setting and then initializes the SDK. LoadInd stores a loaded
 * interstitial in a field, and showInd shows it later; dismissing the ad clears the field and
 * starts the next load. BannerAd puts a new banner view into a given frame and loads it, and
 * appOpenAds hands off to AppOpenManager.
 */
package com.mitabex.radiotuner;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Ads {

    private static Ads instance;
    private InterstitialAd mInterstitialAd;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance. The first
     * call creates it, and every later call returns the same one.
     */
    public static synchronized Ads getInstance() {
        if (instance == null) instance = new Ads();
        return instance;
    }

    public void initAds(Activity activity, Boolean familyAds) {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // familyAds is unboxed here, so it must not be null.
        if (familyAds) {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
        }
        // The configuration is set before initialize, so the SDK starts with it.
        MobileAds.setRequestConfiguration(builder.build());
        MobileAds.initialize(activity);
    }

    public void LoadInd(Activity activity) {
        InterstitialAd.load(activity, BuildConfig.GOOGLE_INTERSTITIAL, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    public void showInd(Activity activity) {
        // Nothing is shown until LoadInd has succeeded, and nothing is shown after a failed load
        // or a dismissed ad has cleared the field.
        if (mInterstitialAd == null) return;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // An interstitial shows once: drop it and load the next one.
                mInterstitialAd = null;
                LoadInd(activity);
            }
        });
        mInterstitialAd.show(activity);
    }

    public void BannerAd(Activity activity, FrameLayout frameLayout) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(BuildConfig.GOOGLE_BANNER);
        adView.setAdSize(AdSize.BANNER);
        frameLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void appOpenAds(Application application, Activity activity) {
        new AppOpenManager(application, activity).showAdIfAvailable(activity);
    }
}
