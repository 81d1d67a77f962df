/*
 * Turns a media-button key press into a play/pause toggle on RadioPlayerService, showing a toast
 * for each broadcast it receives.
 */
package com.mitabex.radiotuner.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mitabex.radiotuner.R;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, R.string.received, Toast.LENGTH_SHORT).show();

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (null == event) return;

            // Only ACTION_DOWN is handled, so a press and release toggle once, and nothing is sent
            // unless a service instance already exists.
            if (event.getAction() == KeyEvent.ACTION_DOWN && RadioPlayerService.getInstance() != null) {
                Intent intentE = new Intent(context, RadioPlayerService.class);
                intentE.setAction("com.mitabex.radiotuner.action.TOGGLE_PLAYPAUSE");
                // From Android O onward a background start must be a foreground-service start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentE);
                } else {
                    context.startService(intentE);
                }
            }
            // For an ordered broadcast this stops the media-button event from reaching
            // lower-priority receivers.
            abortBroadcast();
        }
    }
}
