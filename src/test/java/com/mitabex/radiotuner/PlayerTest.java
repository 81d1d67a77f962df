/*
 * Robolectric tests for playback through RadioPlayerService and the sliding player in
 * MainActivity: play and pause, next and previous, share, the volume popup, the sleep timer and
 * its alarm, the back button sequence and the headset button. Robolectric only records the
 * services an app starts, so serve() takes those intents and delivers them to a single
 * ServiceController. Every action that starts the service is therefore followed by serve().
 * ClockedAudioTrack is installed for every test, so audio advances with SystemClock. setUp resets
 * the static Constant fields and waits for at least three Local rows, and tearDown sends STOP
 * while a service instance exists.
 */
package com.mitabex.radiotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.services.RadioPlayerService;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.RecentsDatabaseHandler;
import com.mitabex.radiotuner.utils.SleepTimeReceiver;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Play, next/previous, share, volume, sleep timer, back and the media button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ClockedAudioTrack.class)
public class PlayerTest {

    /** Robolectric's AudioTrack plays whatever it is given at once; this one plays it as the clock runs, as a device does. */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;
        /**
         * playedMs holds the milliseconds played before the last pause; since holds the uptime at
         * which play began, or -1 while paused.
         */
        long playedMs;
        long since = -1;

        /**
         * Time played since the last play() call, which is 0 while paused.
         */
        private long now() {
            return since < 0 ? 0 : SystemClock.uptimeMillis() - since;
        }

        @Implementation
        protected void play() {
            super.play();
            // The clock starts only after the real play() has run.
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause() {
            // The running time is added to playedMs before marking the track as paused, so later
            // playing continues from the total.
            playedMs += now();
            since = -1;
        }

        @Implementation
        protected void flush() {
            super.flush();
            playedMs = 0;
            // A flush discards what was played; if the track is playing, the clock restarts from
            // now, and if paused it stays at -1.
            since = since < 0 ? -1 : SystemClock.uptimeMillis();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            // Robolectric's head position is capped by what the clock allows, for example 500 ms
            // at 44100 Hz gives at most 22050 frames, so the player sees playback advance over
            // time.
            return (int) Math.min(super.getPlaybackHeadPosition(), (playedMs + now()) * track.getSampleRate() / 1000);
        }
    }

    private Application app;
    private MainActivity main;
    private RecyclerView local;
    private ServiceController<RadioPlayerService> service;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // These statics are shared by the player and the UI, so they are reset to a stopped state
        // with no station chosen.
        Constant.item_radio.clear();
        Constant.position = 0;
        Constant.is_playing = false;
        Constant.metadata = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        local = main.findViewById(R.id.local_recyclerView);
        // More than two rows are needed because the next/previous test uses rows 0 to 2.
        assertTrue(StandIns.idleUntil(() -> local.getChildCount() > 2));
    }

    @After
    public void tearDown() {
        if (RadioPlayerService.getInstance() != null) {
            // A service still running after a test is stopped through the same intent path the app
            // uses.
            send("STOP");
        }
    }

    /** Delivers the intents the app started to the one RadioPlayerService, as Android does. */
    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service, and later intents go to the same controller,
            // as Android keeps one instance per service.
            if (service == null) {
                service = Robolectric.buildService(RadioPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            // Once a command leaves no instance, as after STOP, the controller is destroyed and
            // dropped, so the next intent creates a new service.
            if (RadioPlayerService.getInstance() == null) {
                service.destroy();
                service = null;
            }
        }
    }

    private void send(String action) {
        app.startService(new Intent(app, RadioPlayerService.class).setAction("com.mitabex.radiotuner.action." + action));
        serve();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String tap(int row) {
        View v = local.getChildAt(row);
        ((ViewGroup) v.findViewById(R.id.ripple)).getChildAt(0).performClick();
        return ((TextView) v.findViewById(R.id.row_label)).getText().toString();
    }

    private boolean playing(String name) throws InterruptedException {
        // Playing requires three things at once: the shared flag set, the service reporting
        // playback, and the player showing this station's name.
        return StandIns.idleUntil(() -> Constant.is_playing && RadioPlayerService.getInstance().isPlaying()
                && name.equals(text(R.id.txt_radio_name)));
    }

    private int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Dialog click(int id) {
        main.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tappedStationBuffersPlaysShowsTitleAndIsRecent() throws Exception {
        String name = tap(1);
        serve();
        assertEquals(name, text(R.id.txt_radio_name));
        // Right after the service starts, the collapsed progress bar shows while buffering, and it
        // turns invisible once playback begins.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar_collapse).getVisibility());
        assertTrue(playing(name));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress_bar_collapse).getVisibility());
        assertEquals(R.drawable.ic_pause_white, icon(R.id.img_player_play));
        assertTrue(StandIns.idleUntil(() -> (name + " - Now playing").equals(text(R.id.txt_metadata))));
        // Playing the station at index 1 records it as the newest recent.
        assertEquals(Constant.item_radio.get(1).getRadio_id(), new RecentsDatabaseHandler(app).getAllData().get(0).getRadio_id());

        // Pausing uses the play button, and resuming uses the fab; each needs serve() to reach the
        // service.
        main.findViewById(R.id.img_player_play).performClick();
        serve();
        assertTrue(StandIns.idleUntil(() -> !Constant.is_playing && !RadioPlayerService.getInstance().isPlaying()));
        assertEquals(R.drawable.ic_play_arrow_white, icon(R.id.img_player_play));
        main.findViewById(R.id.fab_play).performClick();
        serve();
        assertTrue(playing(name));
    }

    @Test
    public void nextAndPreviousPlayNeighbours() throws Exception {
        tap(1);
        serve();
        // Next from index 1 plays index 2.
        main.findViewById(R.id.img_player_next).performClick();
        serve();
        assertTrue(playing(Constant.item_radio.get(2).getRadio_name()));
        main.findViewById(R.id.img_player_previous).performClick();
        // Two clicks on previous before one serve() take playback back to index 0, so both queued
        // commands are handled in order.
        main.findViewById(R.id.img_player_previous).performClick();
        serve();
        assertTrue(playing(Constant.item_radio.get(0).getRadio_name()));
    }

    @Test
    public void shareSendsStationAndStoreLink() {
        String name = tap(2);
        // Share is used without serve(), so it relies only on the tapped station, not on a running
        // service.
        main.findViewById(R.id.img_share).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(name) && body.contains("play.google.com/store/apps/details?id=com.mitabex.radiotuner"));
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        main.findViewById(R.id.img_volume).performClick();
        // The volume bar lives in the popup window that the click opened.
        SeekBar bar = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seek_bar_volume);
        AudioManager am = app.getSystemService(AudioManager.class);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // The bar's progress is applied directly as the music stream's volume index.
        bar.setProgress(3);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerSetShowStopAndFire() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Preference prefs = new Preference();
        Dialog select = click(R.id.img_timer);
        // The minutes SeekBar is the first child of the first child of frameLayout; progress 74
        // reads as 75 min, so the bar is offset by one.
        SeekBar minutes = (SeekBar) ((ViewGroup) ((ViewGroup) select.findViewById(R.id.frameLayout)).getChildAt(0)).getChildAt(0);
        minutes.setProgress(74);
        assertEquals("75 " + main.getString(R.string.min), ((TextView) select.findViewById(R.id.txt_minutes)).getText());
        // now is taken before the click, so the 1000 ms tolerance below covers the time between
        // the two.
        long now = System.currentTimeMillis();
        ((AlertDialog) select).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 75 × 60000 = 4,500,000 ms from now.
        assertEquals(75 * 60000, alarm.getTriggerAtMs() - now, 1000);
        assertEquals(alarm.getTriggerAtMs(), prefs.getSleepTime());
        assertTrue(prefs.getIsSleepTimeOn());
        // The alarm's PendingIntent targets SleepTimeReceiver.
        assertEquals(SleepTimeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With a timer on, the same button opens a countdown instead; about 75 minutes left shows
        // as 01:14:59 or 01:15:00, both starting with 01:1.
        Dialog countdown = click(R.id.img_timer);
        assertTrue(((TextView) countdown.findViewById(R.id.txt_time)).getText().toString().startsWith("01:1"));
        ((AlertDialog) countdown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getIsSleepTimeOn());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        String name = tap(0);
        serve();
        assertTrue(playing(name));
        ((AlertDialog) click(R.id.img_timer)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        serve();
        assertNull(RadioPlayerService.getInstance());
        assertNull(Constant.simpleExoPlayer);
        assertFalse(prefs.getIsSleepTimeOn());
    }

    @Test
    public void sleepTimerWithoutExactAlarmsOpensTheirSettings() {
        // Without permission for exact alarms, OK opens the system settings for them and schedules
        // nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ((AlertDialog) click(R.id.img_timer)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertFalse(new Preference().getIsSleepTimeOn());
    }

    @Test
    public void backCollapsesPlayerThenPopsSearchThenOffersExit() throws Exception {
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        main.findViewById(R.id.lyt_collapse).performClick();
        assertTrue(StandIns.idleUntil(() -> {
            // computeScroll advances the panel's settle scroll, so each poll moves it closer to
            // EXPANDED.
            panel.computeScroll();
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        }));
        // The first back press only collapses the expanded panel.
        main.onBackPressed();
        assertTrue(StandIns.idleUntil(() -> {
            panel.computeScroll();
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        }));

        // Search adds a back stack entry, and the next back press pops it without showing any
        // dialog.
        shadowOf(main).clickMenuItem(R.id.search);
        StandIns.idleUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        StandIns.idleUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(ShadowDialog.getLatestDialog());

        // With nothing left to pop, back shows the exit dialog; its negative button sends the user
        // to the home screen.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        tap(0);
        serve();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RadioPlayerService.class);
        // The ActivityManager shadow reports only the services set here, so the player service is
        // listed as running before the exit dialog is used.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        // Finishing started a stop for the service, and serve() delivers it.
        serve();
        assertNull(RadioPlayerService.getInstance());
    }

    private void press(int action) {
        // An ordered broadcast to this package carrying a headset hook key event reaches the app's
        // media button receiver.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headsetHookDownTogglesPlayPause() throws Exception {
        String name = tap(0);
        serve();
        assertTrue(playing(name));
        press(KeyEvent.ACTION_UP);
        // A key-up event starts no service command, because only key-down toggles playback.
        assertNull(shadowOf(app).peekNextStartedService());
        press(KeyEvent.ACTION_DOWN);
        serve();
        assertTrue(StandIns.idleUntil(() -> !Constant.is_playing));

        send("STOP");
        press(KeyEvent.ACTION_DOWN);
        // Once the service has stopped, a press starts nothing, so the media button does not
        // restart a stopped player.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
