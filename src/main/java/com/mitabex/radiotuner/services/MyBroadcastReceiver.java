/*
 * Handles two kinds of broadcast. When the exact-alarm permission state changes, it re-arms the
 * stored sleep timer through AlarmManager and SleepTimeReceiver. Any other intent, including one
 * with no action, counts as the radio alarm firing, which resets the alarm preferences and
 * launches MainActivity. clickPlay separately picks a station from the shared Constant.item_radio
 * list and sends RadioPlayerService either a play or a toggle action.
 */
package com.mitabex.radiotuner.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.SleepTimeReceiver;

import java.util.Random;

public class MyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Preference is built once per receiver instance and used for both alarm paths.
     */
    final Preference prefs = new Preference();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with a null action skips the permission check and goes straight to the alarm
        // path.
        if (intent.getAction() != null) {
            // When the exact-alarm permission changes, the sleep timer is re-armed at the stored
            // "alarm_time" value, read as RTC wall-clock milliseconds, under a random request
            // code from 0 to 99. An unset or past time arms nothing.
            if (intent.getAction().equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
                Random rn = new Random();
                int requestCodeBySleepTime = rn.nextInt(100);
                long alarmTime = prefs.getLongpreference("alarm_time");
                if (alarmTime <= System.currentTimeMillis()) {
                    return;
                }
                // The sleep time and its request code are saved before the alarm is armed.
                prefs.setSleepTime(true , alarmTime , requestCodeBySleepTime);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent broadcastTime = new Intent(context, SleepTimeReceiver.class);
                // FLAG_ONE_SHOT lets the pending intent fire only once, matching a single sleep
                // timeout.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),requestCodeBySleepTime,broadcastTime, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                // Below Android M no alarm is armed, though the sleep time was already saved
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                }
                return;
            }
        }
        // Runs for the radio alarm. It clears the alarm preferences and opens MainActivity at
        // "itemPosition", which defaults to 0.
        Toast.makeText(context, R.string.drawer_alarm, Toast.LENGTH_LONG).show();
        prefs.setBooleanpreference("alarm",false);
        // Resets the stored alarm time to an empty string together with the flag above.
        prefs.setStringpreference("time" , "");

        Intent mintent = new Intent(context, MainActivity.class);
        mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra arrives as "itemPosition" and is passed on under the key "pos".
        int pos = intent.getIntExtra("itemPosition",0);
        mintent.putExtra("pos",pos);
        context.startActivity(mintent);
    }

    /**
     * Sets the shared station type and position, then tells RadioPlayerService to start the chosen
     * station or toggle it if it is already the one loaded.
     */
    public void clickPlay(int pos, Boolean type, Context contextitem) {
        Constant.radio_type = type;
        Constant.position = pos;
        // pos must be a valid index into Constant.item_radio, or get throws
        // IndexOutOfBoundsException.
        ItemRadio item = Constant.item_radio.get(Constant.position);
        Intent intent = new Intent(contextitem, RadioPlayerService.class);
        // With no service instance, or one with no station loaded, or a different station loaded,
        // the service is initialized with the item and sent PLAY; only the same station gets
        // TOGGLE_PLAYPAUSE.
        if (RadioPlayerService.getInstance() != null) {
            if (RadioPlayerService.getInstance().getPlayingRadioStation() != null) {
                if (!item.getRadio_id().equals(RadioPlayerService.getInstance().getPlayingRadioStation().getRadio_id())) {
                    RadioPlayerService.getInstance().initialize(contextitem,item);
                    intent.setAction("com.mitabex.radiotuner.action.PLAY");
                } else {
                    intent.setAction("com.mitabex.radiotuner.action.TOGGLE_PLAYPAUSE");
                }
            } else {
                RadioPlayerService.getInstance().initialize(contextitem,item);
                intent.setAction("com.mitabex.radiotuner.action.PLAY");
            }
        } else {
            RadioPlayerService.createInstance().initialize(contextitem,item);
            intent.setAction("com.mitabex.radiotuner.action.PLAY");
        }
        // On Android O and later the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contextitem.startForegroundService(intent);
        } else {
            contextitem.startService(intent);
        }

    }
}
