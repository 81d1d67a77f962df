/*
 * Drives the app's screens under Robolectric and checks what each one starts, shows or records:
 * the drawer menu, the privacy policy, the splash-to-main ad flow, the rating dialog, the crash
 * handler and the app-open ad manager. Three shadow classes replace AdMob methods with static
 * counters or a recorded tag, and setUp zeroes them before each test. StandIns.start runs first,
 * so the server settings are in place before any activity is built. Screens that load data are
 * idled with StandIns.idleUntil before their views are read.
 */
package com.mitabex.radiotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.mitabex.radiotuner.activities.ActivitySplash;
import com.mitabex.radiotuner.activities.AlarmActivity;
import com.mitabex.radiotuner.activities.DrawerActivity;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.activities.PrivacyPolicyActivity;
import com.mitabex.radiotuner.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The menu, the privacy policy, ads, the rating prompt and update check, and the crash handler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.AdCalls.class, ScreensTest.ChildTag.class, ScreensTest.Interstitials.class},
        instrumentedPackages = "com.google.android.gms.ads")
public class ScreensTest {

    // The Robolectric application; shadowOf(app) reports activities started through the
    // application context, and its shared preferences seed the rating state.
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // A static station list is cleared so rows left by an earlier test do not carry over into
        // this one.
        Constant.item_radio.clear();
        app = RuntimeEnvironment.getApplication();
        // The shadow fields are static, so they are reset here; each test then counts from zero,
        // and a null tag means no call was made.
        AdCalls.initialized = 0;
        ChildTag.tag = null;
        Interstitials.shown = 0;
    }

    // Replaces MobileAds.initialize with a counter, so the ads test can assert that it ran exactly
    // once per splash launch.
    @Implements(MobileAds.class)
    public static class AdCalls {
        static int initialized;

        @Implementation
        protected static void initialize(Context context) {
            initialized++;
        }
    }

    // Records the last child-directed tag the app set and hands back the real builder, so any
    // chained builder calls still work.
    @Implements(RequestConfiguration.Builder.class)
    public static class ChildTag {
        static Integer tag;
        @RealObject
        private RequestConfiguration.Builder real;

        @Implementation
        protected RequestConfiguration.Builder setTagForChildDirectedTreatment(int value) {
            tag = value;
            return real;
        }
    }

    // Replaces InterstitialAd.show with a counter, so the stub's shown and dismissed callbacks do
    // not run when this shadow is active.
    @Implements(InterstitialAd.class)
    public static class Interstitials {
        static int shown;

        @Implementation
        protected void show(Activity activity) {
            shown++;
        }
    }

    // Depth-first search of the view tree; it returns true at the first TextView whose whole text
    // equals the given string.
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void menuRowsOpenAlarmShareStoreAndDeveloperPage() throws Exception {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        RecyclerView rows = drawer.findViewById(R.id.drawer_recyclerview);
        // The rows are bound after layout, so the loop below waits until all five are attached
        // before clicking any of them.
        assertTrue(StandIns.idleUntil(() -> rows.getChildCount() == 5));
        Intent[] opened = new Intent[5];
        for (int i = 0; i < 5; i++) {
            rows.getChildAt(i).performClick();
            // Started intents are queued, so popping one right after each click keeps opened[i]
            // matched to row i.
            opened[i] = shadowOf(app).getNextStartedActivity();
        }
        // Rows 0 and 1 both open AlarmActivity, row 2 shares the store link, row 3 opens the
        // market page and row 4 opens the developer page.
        assertEquals(AlarmActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(AlarmActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, opened[2].getAction());
        assertTrue(opened[2].getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.mitabex.radiotuner"));
        assertEquals("market://details?id=com.mitabex.radiotuner", opened[3].getDataString());
        assertTrue(opened[4].getDataString().startsWith("https://play.google.com/store/apps/dev?id="));

        drawer.findViewById(R.id.drawer_close).performClick();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void privacyPolicyShowsAndCloses() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(showsText(policy.getWindow().getDecorView(), policy.getString(R.string.privacy_policy_text)));
        policy.findViewById(R.id.privacy_close).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void adsStartAfterConsentWithBannerInterstitialAndAppOpenAd() throws Exception {
        // Set before the splash launch; the assertion after MainActivity loads expects the app to
        // have cleared it.
        ActivitySplash.appOpen = true;
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(1, AdCalls.initialized);
        // Null here means the app never set a child-directed tag during startup.
        assertNull(ChildTag.tag);
        Intent[] next = new Intent[1];
        // A one-slot array lets the lambda store the started intent, because a lambda cannot
        // assign a local variable.
        assertTrue(StandIns.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        FrameLayout banner = main.findViewById(R.id.adView);
        RecyclerView local = main.findViewById(R.id.local_recyclerView);
        // Waits for at least two station rows, since both row 0 and row 1 are clicked, and for the
        // banner to be added.
        assertTrue(StandIns.idleUntil(() -> local.getChildCount() > 1 && banner.getChildCount() > 0));
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertFalse(ActivitySplash.appOpen);

        ((ViewGroup) local.getChildAt(0).findViewById(R.id.ripple)).getChildAt(0).performClick();
        // After the first row's tap the count is 1, and it stays 1 after the second row's tap, so
        // a station tap does not show an interstitial every time.
        assertEquals(1, Interstitials.shown);
        ((ViewGroup) local.getChildAt(1).findViewById(R.id.ripple)).getChildAt(0).performClick();
        assertEquals(1, Interstitials.shown);
    }

    @Test
    public void ratingDialogAfterSevenLaunchesAndTwoDays() throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        // Traced: 5 launches over 3 days gives no dialog, 6 launches over 1 day gives none, and 7
        // launches over 3 days shows it.
        rating(System.currentTimeMillis() - 3 * day, 5);
        assertFalse(launchShowsDialog());
        rating(System.currentTimeMillis() - day, 6);
        assertFalse(launchShowsDialog());
        rating(System.currentTimeMillis() - 3 * day, 7);
        assertTrue(launchShowsDialog());
    }

    // commit writes synchronously, so the values are stored before launchShowsDialog builds the
    // next activity.
    private void rating(long firstLaunch, int launches) {
        app.getSharedPreferences("app_rating", Context.MODE_PRIVATE).edit()
                .putLong("first_launch", firstLaunch).putInt("launch_times", launches).commit();
    }

    private boolean launchShowsDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        // True only if the latest dialog is an AlertDialog that is still showing.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void crashIsRecordedAndMainActivityStartedAgain() throws Exception {
        // The uncaught exception reaches the app's crash handler, whose exit call StandIns refuses
        // and records in this flag.
        StandIns.exitRefused = false;
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crashing.start();
        // join waits for the handler to finish before the asserts read its effects.
        crashing.join();
        assertTrue(StandIns.exitRefused);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The first crash starts MainActivity again with the boolean extra "MainActivity" set, and
        // the throwable is logged under the FirebaseCrashlytics tag.
        assertTrue(restart.getBooleanExtra("MainActivity", false));
        assertEquals("test crash", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).throwable.getMessage());

        StandIns.exitRefused = false;
        crashing = new Thread(() -> {
            throw new IllegalStateException("crash at start");
        });
        crashing.start();
        crashing.join();
        assertTrue(StandIns.exitRefused);
        // The second crash is also logged, bringing the count to 2, but it starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
    }

    @Test
    public void appOpenAdThatFailsToShowIsReplacedByAFreshOne() {
        AppOpenManager manager = new AppOpenManager(app, null);
        // Swaps in an ad whose show reports a failure instead, so the manager's failure path runs.
        ReflectionHelpers.setField(manager, "appOpenAd", new AppOpenAd() {
            private FullScreenContentCallback callback;

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            @Override
            public void show(Activity activity) {
                callback.onAdFailedToShowFullScreenContent(new AdError());
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showAdIfAvailable(activity);
        // The failed ad is dropped, so nothing is available right after the failure.
        assertFalse(manager.isAdAvailable());
        ActivitySplash.appOpen = true;
        manager.showAdIfAvailable(activity);
        // The second call is expected to clear ActivitySplash.appOpen, which the test takes as the
        // fresh ad having been loaded and shown.
        assertFalse(ActivitySplash.appOpen);
    }
}
