/*
 * Runs a sleep timer: the user picks hours and minutes, and settimer turns them into a trigger
 * time. It stores that time with a random request id in preferences and sets an exact AlarmManager
 * broadcast to SleepTimeReceiver. While the timer is on, the page hides the pickers and shows a
 * countdown that updateTimer refreshes once a second through the main-thread handler. Reset
 * cancels the broadcast found by the stored id and stores the timer as off. A new page rebuilds
 * its view from these preferences.
 */
package com.mitabex.radiotuner.activities.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.AlarmManagerCompat;
import androidx.fragment.app.Fragment;

import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.utils.SleepTimeReceiver;
import com.mitabex.radiotuner.utils.Tools;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class TimerFragment extends Fragment {

    Button btn_reset, btn_ok;
    View v_reset, v_ok;
    RelativeLayout rl_timer;
    LinearLayout ll_number_picker;

    NumberPicker num_min, num_hours;
    Tools tools;
    final Preference prefs = new Preference();

    TextView txt_displaytime;
    /**
     * Main-thread handler shared by this page's countdown ticks; clearing it drops a pending tick.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_timer, container, false);
        prefs.setCheckSleepTime();

        btn_ok = root.findViewById(R.id.timer_ok);
        btn_reset = root.findViewById(R.id.timer_reset);

        v_ok = root.findViewById(R.id.ok_view);
        v_reset = root.findViewById(R.id.reset_view);

        rl_timer = root.findViewById(R.id.timer_rl);
        ll_number_picker = root.findViewById(R.id.ll_number_picker);

        txt_displaytime = root.findViewById(R.id.txt_displaytime);
        tools = new Tools(getActivity());

        num_hours = root.findViewById(R.id.number_pic_hours);
        num_min = root.findViewById(R.id.number_pic_min);
        // Hours range from 0 to 10 and minutes from 1 to 55, so the shortest timer is 00:01.
        num_hours.setMinValue(0);
        num_hours.setMaxValue(10);
        num_min.setMaxValue(55);
        num_min.setMinValue(1);

        // The stored on flag picks between the countdown view and the pickers when the page opens.
        if (prefs.getIsSleepTimeOn()) {
            ll_number_picker.setVisibility(View.GONE);
            txt_displaytime.setVisibility(View.VISIBLE);

            btn_ok.setTextColor(Color.parseColor("#FFEB3B"));
            btn_reset.setTextColor(Color.parseColor("#FFFFFF"));

            v_ok.setBackgroundColor(Color.parseColor("#FFEB3B"));
            v_reset.setBackgroundColor(Color.parseColor("#FFFFFF"));

            updateTimer(txt_displaytime, prefs.getSleepTime());

        } else {
            ll_number_picker.setVisibility(View.VISIBLE);
            txt_displaytime.setVisibility(View.GONE);

            btn_reset.setTextColor(Color.parseColor("#FFEB3B"));
            btn_ok.setTextColor(Color.parseColor("#FFFFFF"));

            v_reset.setBackgroundColor(Color.parseColor("#FFEB3B"));
            v_ok.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        btn_reset.setOnClickListener(view -> {

            Intent serviceIntent = new Intent(getActivity(), SleepTimeReceiver.class);
            // Built with the stored id and the same receiver, so it matches the PendingIntent that
            // settimer registered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), prefs.getSleepID(), serviceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

            pendingIntent.cancel();
            am.cancel(pendingIntent);
            // Stored as off with a zero time and id.
            prefs.setSleepTime(false, 0, 0);
            btn_reset.setTextColor(Color.parseColor("#FFEB3B"));
            btn_ok.setTextColor(Color.parseColor("#FFFFFF"));

            v_reset.setBackgroundColor(Color.parseColor("#FFEB3B"));
            v_ok.setBackgroundColor(Color.parseColor("#FFFFFF"));

            txt_displaytime.setVisibility(View.GONE);
            ll_number_picker.setVisibility(View.VISIBLE);
        });

        btn_ok.setOnClickListener(view -> {

            // settimer may return early to the exact-alarm settings screen, but these colours are
            // still set.
            settimer();
            btn_ok.setTextColor(Color.parseColor("#FFEB3B"));
            btn_reset.setTextColor(Color.parseColor("#FFFFFF"));

            v_ok.setBackgroundColor(Color.parseColor("#FFEB3B"));
            v_reset.setBackgroundColor(Color.parseColor("#FFFFFF"));

        });

        return root;
    }

    public void settimer() {

        // Each value is padded to two digits, so 1 hour and 5 minutes give 01:05.
        String hors_string = String.valueOf(num_hours.getValue());
        String min_string = String.valueOf(num_min.getValue());
        String time;

        if (hors_string.length() == 1) {
            hors_string = "0" + hors_string;
        }

        if (min_string.length() == 1) {
            min_string = "0" + min_string;
        }

        time = hors_string + ":" + min_string;

        // The duration in milliseconds is added to the current wall-clock time, which matches the
        // RTC_WAKEUP clock used below.
        long duration = tools.convertToMilliSeconds(time);
        long triggerTime = duration + System.currentTimeMillis();

        Random rand = new Random();
        // The request id runs from 0 to 99. It is stored so that reset and the next settimer can
        // rebuild the same PendingIntent.
        int requestID = rand.nextInt(100);

        // A timer that is already on is cancelled first, so that only the new alarm fires.
        if (prefs.getIsSleepTimeOn()) {
            // This reads the old id before setSleepTime below overwrites it.
            Intent oldIntent = new Intent(getActivity(), SleepTimeReceiver.class);
            ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getActivity(), prefs.getSleepID(), oldIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
        }
        // The new time and id are stored before scheduling, and they are reset to off below if
        // exact alarms are not allowed.
        prefs.setSleepTime(true, triggerTime, requestID);

        Intent serviceIntent = new Intent(getActivity(), SleepTimeReceiver.class);
        // FLAG_ONE_SHOT lets the broadcast fire once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestID, serviceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // The alarm is exact and may fire while the device is idle, so it goes off at the trigger
        // time. From Android 12 that needs exact-alarm access; without it the timer is stored as
        // off and the user is sent to the system screen that grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            prefs.setSleepTime(false, 0, 0);
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            return;
        }
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        // The countdown replaces the pickers only after the alarm is set.
        txt_displaytime.setVisibility(View.VISIBLE);
        ll_number_picker.setVisibility(View.GONE);

        updateTimer(txt_displaytime, prefs.getSleepTime());
    }

    /**
     * Shows the time left until the stored trigger time and schedules the next tick a second
     * later. For 3,725,000 ms left it gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds,
     * shown as 01:02:05.
     */
    private void updateTimer(TextView textview, long time) {
        long timeLeft = time - System.currentTimeMillis();
        // At or past the trigger time, the text is not updated and no further tick is scheduled.
        if (timeLeft > 0) {
            textview.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeLeft),
                    TimeUnit.MILLISECONDS.toMinutes(timeLeft) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(timeLeft) % TimeUnit.MINUTES.toSeconds(1)));
            // A loop already running for this page is dropped, so only one counts down.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                // The on flag and trigger time are re-read each tick, so a reset ends the loop on
                // its next run. Leaving the page detaches the text view, which ends it too.
                if (prefs.getIsSleepTimeOn() && textview.isAttachedToWindow()) {
                    updateTimer(textview, prefs.getSleepTime());
                }
            }, 1000);
        }
    }

}
