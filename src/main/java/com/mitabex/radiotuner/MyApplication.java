/*
 * Application subclass that holds process-wide state: static references to itself and its context,
 * Firebase setup, a crash handler and a lazily built Volley request queue. onCreate publishes the
 * instance and context first, so code that reads getContext, such as Preference, works once it has
 * run. Remote Config is set up with defaults and a fetch whose result is activated only on
 * success.
 */
package com.mitabex.radiotuner;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitabex.radiotuner.activities.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class MyApplication extends MultiDexApplication {

    /**
     * Also the default tag for queued requests, so cancelPendingRequests(TAG) cancels every
     * request added without its own tag.
     */
    public static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication mInstance;
    private static Context context;
    private RequestQueue mRequestQueue;

    public static Context getContext() {
        return MyApplication.context;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public static void setContext(Context context) {
        MyApplication.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the crash handler exists, because the handler builds a Preference, which
        // reads getContext.
        mInstance = this;
        context = this;
        initFirebase();
        // Replaces the default handler. A crash is recorded, MainActivity is relaunched and the
        // process exits, so the system crash dialog is not shown. A crash within ten seconds of
        // the last one is not relaunched, so a crash while MainActivity starts up cannot loop.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            HandleCrashes();
        });
    }

    private void initFirebase() {
        FirebaseApp.initializeApp(this);
        FirebaseAnalytics.getInstance(this);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_config);

        mFirebaseRemoteConfig.fetch(mFirebaseRemoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds())
                .addOnCompleteListener(task -> {
                    // On failure nothing is activated, so getters keep returning the previously
                    // activated values or the defaults from default_config.
                    if (task.isSuccessful()) {
                        FirebaseRemoteConfig.getInstance().activate();
                    }
                });
    }

    private void HandleCrashes() {
        Preference prefs = new Preference();
        // getLongpreference returns -1 when no crash was recorded, so the first crash always
        // passes the time check.
        long lastCrash = prefs.getLongpreference("crash_time");
        prefs.setLongpreference("crash_time", System.currentTimeMillis());
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MainActivity", true);
        // Example: a crash 4000 ms after the previous one gives 4000, which is not above 10000, so
        // there is no relaunch. With lastCrash -1, the difference is the whole current time, so
        // the relaunch happens.
        if (System.currentTimeMillis() - lastCrash > 10000) {
            startActivity(intent);
        }
        // Exits whether or not the relaunch was started, so the crashed process never continues.
        System.exit(0);
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        // The platform throws IllegalArgumentException for a connection that is not bound;
        // catching it turns a stray unbind into a no-op.
        try {
            super.unbindService(connection);
        } catch (IllegalArgumentException exp) {
            // Nothing we want to do
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue outlives any activity
        // that adds to it.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty covers null as well as "", so both fall back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Before the first request there is no queue, and the call does nothing.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(tag);
    }

}
