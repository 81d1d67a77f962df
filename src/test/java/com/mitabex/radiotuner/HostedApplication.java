package com.mitabex.radiotuner;

import android.content.Context;

/**
 * MyApplication as Robolectric hosts it. Robolectric creates the manifest's receivers before Application.onCreate,
 * which a device never does; MyBroadcastReceiver's Preference needs the app context by then, so it is set on attach.
 */
public class HostedApplication extends MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setContext(this);
    }
}
