/*
 * Loads and shows an app open ad, keeping at most one loaded ad per manager. fetchAd starts a load
 * unless an ad is already held. When the load finishes, the ad is stored and, if the caller asked
 * for it, shown at once through showAdIfAvailable. Showing installs a full-screen callback that
 * clears the stored ad on dismiss or show failure, and a dismiss also starts a background reload
 * that does not show. The activity lifecycle callbacks keep currentActivity on the most recently
 * created, started or resumed activity and clear it when any activity is destroyed.
 */
package com.mitabex.radiotuner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mitabex.radiotuner.activities.ActivitySplash;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static final String AD_UNIT_ID = BuildConfig.GOOGLE_APPOPEN;
    private final Application app;
    private Activity currentActivity;
    private AppOpenAd appOpenAd = null;
    /**
     * Static, so the on-screen state is shared by every instance. It becomes true only once the
     * SDK reports the ad as shown, and false again on dismiss.
     */
    private static boolean isShowingAd = false;

    /**
     * Each instance registers itself for activity lifecycle callbacks and as a process lifecycle
     * observer, so building more than one registers more than once.
     */
    public AppOpenManager(Application app, Activity currentActivity) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        this.currentActivity = currentActivity;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Only a held ad blocks a new load; a load that is still in progress does not.
     */
    public void fetchAd(boolean strictShow, Activity activity) {
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // With strictShow true, the ad is shown on the activity passed to fetchAd
                        // as soon as it arrives. With false, it is only kept for a later
                        // showAdIfAvailable.
                        if (strictShow) {
                            showAdIfAvailable(activity);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(
                app, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /**
     * A new request is built for each load and carries the same fixed keyword list every time.
     */
    private AdRequest getAdRequest() {
        return (new AdRequest.Builder()
                .addKeyword("insurance").addKeyword("loans").addKeyword("gas")
                .addKeyword("electricity").addKeyword("mortgage").addKeyword("attorney")
                .addKeyword("credit").addKeyword("lawyer").addKeyword("donate")
                .addKeyword("conference call").addKeyword("degree").addKeyword("education")
                .addKeyword("digital marketing").addKeyword("telecom").addKeyword("web hosting")
                .addKeyword("healthcare").addKeyword("game").addKeyword("games")
        ).build();
    }

    public boolean isAdAvailable() {
        return (appOpenAd != null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Clears the tracked activity whichever activity is destroyed, not only when it is the tracked
     * one.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }


    /**
     * Shows only when no ad is on screen and one is loaded; otherwise it asks fetchAd for one.
     */
    public void showAdIfAvailable(final Activity activity) {
        if (!isShowingAd && isAdAvailable()) {

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Each ad object is shown once. Clearing it first lets fetchAd pass
                            // its availability check and start a new load.
                            appOpenAd = null;
                            isShowingAd = false;
                            fetchAd(false, activity);
                            ActivitySplash.appOpen = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // The ad that failed is dropped, so the next show fetches a fresh one.
                            appOpenAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);

        } else {
            // Example: with no ad held, canRetry is true, so the loaded ad is shown on arrival.
            // With an ad held while another is on screen, canRetry is false, and fetchAd returns
            // at once because an ad is available.
            boolean canRetry = !isAdAvailable();
            fetchAd(canRetry, activity);
        }

    }

}
