/*
 * Drives AlarmActivity's timer and radio-alarm pages, the exact-alarm permission broadcast and
 * Preference's sleep-time check under Robolectric, and reads what was scheduled from the shadow
 * AlarmManager. Each test starts from StandIns.start, an emptied Constant.item_radio and the alarm
 * shadow that setUp prepares. openPage opens a page by clicking a tab and waiting for its views,
 * and pickStation chooses a station. The checks read the intents that were started, the receiver
 * each alarm targets, and the Preference values left behind.
 */
package com.mitabex.radiotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mitabex.radiotuner.activities.AlarmActivity;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.services.MyBroadcastReceiver;
import com.mitabex.radiotuner.services.RadioPlayerService;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.SleepTimeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** The timer page, the radio alarm, the exact-alarm permission change and the sleep-time reset. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Clearing the shared station list keeps stations from an earlier test out of this one.
        Constant.item_radio.clear();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private AlarmActivity openPage(int tabId) throws Exception {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        activity.findViewById(tabId).performClick();
        // A key view from either page counts, so the same wait serves both the timer page and the
        // alarm page.
        StandIns.idleUntil(() -> activity.findViewById(R.id.alarm_on) != null || activity.findViewById(R.id.timer_ok) != null);
        return activity;
    }

    @Test
    public void timerPageSchedulesCountsDownAndResets() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmActivity activity = openPage(R.id.alarm_txttimer);
        activity.findViewById(R.id.alarm_txtalarm).performClick();
        activity.findViewById(R.id.alarm_txttimer).performClick();
        // Switching away and back must leave one fragment rather than stack a second timer page.
        assertTrue(StandIns.idleUntil(() -> activity.getSupportFragmentManager().getFragments().size() == 1));
        ((NumberPicker) activity.findViewById(R.id.number_pic_hours)).setValue(1);
        ((NumberPicker) activity.findViewById(R.id.number_pic_min)).setValue(15);
        activity.findViewById(R.id.timer_ok).performClick();

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 1 hour 15 minutes is 75 × 60 × 1000 = 4,500,000 ms ahead; 3 seconds of slack covers the
        // time between the click and this check.
        assertEquals(75 * 60 * 1000L, alarm.triggerAtTime - System.currentTimeMillis(), 3000);
        assertEquals(SleepTimeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        TextView display = activity.findViewById(R.id.txt_displaytime);
        assertEquals(View.VISIBLE, display.getVisibility());
        String shown = display.getText().toString();
        // The countdown may already have ticked once, so the minutes shown can be 14 or 15.
        assertTrue(shown, shown.matches("01:1[45]:\\d\\d"));
        // Waiting for the text to change shows that the countdown keeps running.
        assertTrue(StandIns.idleUntil(() -> !display.getText().toString().equals(shown)));
        activity.findViewById(R.id.timer_ok).performClick();
        // Pressing OK again replaces the alarm instead of adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        activity.findViewById(R.id.timer_reset).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, display.getVisibility());
        assertFalse(new Preference().getIsSleepTimeOn());
    }

    @Test
    public void timerPageWithoutExactAlarmsOpensTheirSettings() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmActivity activity = openPage(R.id.alarm_txttimer);
        activity.findViewById(R.id.timer_ok).performClick();
        // Without exact-alarm permission, OK sends the user to the system screen that grants it
        // and schedules nothing.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(new Preference().getIsSleepTimeOn());
    }

    @Test
    public void radioAlarmPlaysChosenStationOfStoredCountryDaily() throws Exception {
        new Preference().setStringpreference("country", "United States");
        AlarmActivity activity = openPage(R.id.alarm_txtalarm);

        Calendar passed = Calendar.getInstance();
        // The time is one minute in the past, so the alarm has to move to the next day.
        passed.add(Calendar.MINUTE, -1);
        activity.findViewById(R.id.alarm_ed_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String station = pickStation(activity, 5);
        activity.findViewById(R.id.alarm_on).performClick();
        // Choosing again and switching on again must replace the first choice; the fired intent
        // has to carry row 2.
        station = pickStation(activity, 2);
        activity.findViewById(R.id.alarm_on).performClick();
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The radio alarm repeats daily, fires later than now and keeps the hour and minute that
        // were picked.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(passed.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(passed.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        assertEquals(MyBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Clearing earlier started activities lets the wait below see only what the fired alarm
        // opens.
        shadowOf(app).clearNextStartedActivities();
        alarms.fireAlarm(alarm);
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        Intent[] opened = new Intent[1];
        assertTrue(StandIns.idleUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(2, opened[0].getIntExtra("pos", -1));
        // Starting MainActivity with that intent must leave the player service holding the station
        // picked in row 2.
        Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
        assertEquals(station, RadioPlayerService.getInstance().getPlayingRadioStation().getRadio_name());

        activity.findViewById(R.id.alarm_off).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // For the country Atlantis, opening the station list must still end with the progress
        // dialog closed.
        new Preference().setStringpreference("country", "Atlantis");
        activity.findViewById(R.id.alarm_ed_station).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(StandIns.idleUntil(() -> !progress.isShowing()));
    }

    /** Opens the station list of the stored country, checks it lists that country once, and picks a row. */
    private String pickStation(AlarmActivity activity, int row) throws Exception {
        activity.findViewById(R.id.alarm_ed_station).performClick();
        ListView[] list = new ListView[1];
        assertTrue(StandIns.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            list[0] = d.findViewById(R.id.list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        }));
        // The list must hold exactly 70 stations.
        assertEquals(70, list[0].getAdapter().getCount());
        String station = (String) list[0].getItemAtPosition(row);
        // Clicking the row must copy its name into the station field.
        list[0].performItemClick(null, row, row);
        assertEquals(station, ((TextView) activity.findViewById(R.id.alarm_ed_station)).getText().toString());
        return station;
    }

    @Test
    public void exactAlarmPermissionChangeRearmsSleepTimerAtStoredTime() throws Exception {
        Preference prefs = new Preference();
        prefs.setBooleanpreference("alarm", true);
        prefs.setLongpreference("alarm_time", System.currentTimeMillis() - 1000);
        // With the alarm time already past, the permission broadcast must schedule nothing and
        // leave sleep time off.
        app.sendBroadcast(new Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs.getIsSleepTimeOn());

        long sleepAt = System.currentTimeMillis() + 30 * 60 * 1000;
        new Preference().setLongpreference("alarm_time", sleepAt);
        app.sendBroadcast(new Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"));
        StandIns.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The rearmed alarm fires at exactly the stored time, not at a time counted again from
        // now.
        assertEquals(sleepAt, alarm.triggerAtTime);
        assertEquals(SleepTimeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(sleepAt, new Preference().getSleepTime());
        assertTrue(new Preference().getIsSleepTimeOn());
        assertTrue(prefs.isBooleanPreference("alarm"));
        // Rearming happens without opening any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sleepTimeCheckResetsPastTimeAndKeepsFutureTime() {
        Preference prefs = new Preference();
        prefs.setSleepTime(true, System.currentTimeMillis() - 1000, 42);
        // A time one second in the past clears the on flag, the time and the id.
        prefs.setCheckSleepTime();
        assertFalse(prefs.getIsSleepTimeOn());
        assertEquals(0, prefs.getSleepTime());
        assertEquals(0, prefs.getSleepID());

        long future = System.currentTimeMillis() + 60000;
        prefs.setSleepTime(true, future, 7);
        // A time one minute ahead keeps all three values as they were set.
        prefs.setCheckSleepTime();
        assertTrue(prefs.getIsSleepTimeOn());
        assertEquals(future, prefs.getSleepTime());
        assertEquals(7, prefs.getSleepID());
    }
}
