package com.mitabex.radiotuner.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.services.RadioPlayerService;

/**
 * Sleep timer receiver: at the sleep time it stops playback.
 */
public class SleepTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // As MediaButtonIntentReceiver does, nothing is sent when no player service exists.
        if (RadioPlayerService.getInstance() != null) {
            Intent serviceIntent = new Intent(context, RadioPlayerService.class);
            serviceIntent.setAction("com.mitabex.radiotuner.action.STOP");
            context.startService(serviceIntent);
        }
        new Preference().setSleepTime(false, 0, 0);
    }
}
