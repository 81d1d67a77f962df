/*
 * Runs the main screen of a radio and music player. It hosts the tab fragment and a sliding-up
 * panel with a collapsed mini player and an expanded player, and sends play, pause, next, previous
 * and stop to RadioPlayerService as intent actions. Playback state is shared through static
 * Constant fields (the item_radio list, position, radio_type, is_playing, metadata,
 * simpleExoPlayer), and the public methods changePlayPause, changeText, changeSongName, setBuffer
 * and seekBarUpdate redraw the views from that state. onCreate must create tools before
 * initComponent runs, and initComponent must bind the views before any clickPlay. A sleep timer is
 * scheduled through AlarmManager to SleepTimeReceiver and its on/off state, end time and request
 * code are kept in Preference.
 */
package com.mitabex.radiotuner.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitabex.radiotuner.Ads;
import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.fragments.FragmentRadio;
import com.mitabex.radiotuner.fragments.FragmentTabLayout;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.services.RadioPlayerService;
import com.mitabex.radiotuner.utils.AppBarLayoutBehavior;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.SleepTimeReceiver;
import com.mitabex.radiotuner.utils.Tools;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.labo.kaji.relativepopupwindow.RelativePopupWindow;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import eu.dkaratzas.android.inapp.update.Constants;
import eu.dkaratzas.android.inapp.update.InAppUpdateManager;

import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Activity that owns the player views. Playback itself is driven by RadioPlayerService through
 * intent actions and static Constant state, not by fields of this class.
 */
public class MainActivity extends AppCompatActivity {

    private static final String COLLAPSING_TOOLBAR_FRAGMENT_TAG = "";
    Tools tools;
    EqualizerView equalizerView;
    SlidingUpPanelLayout slidingUpPanelLayout;

    View lyt_music_screen;
    RelativeLayout lyt_expand;
    RelativeLayout lyt_seek_bar;
    RelativeLayout lyt_collapse;
    LinearLayout lyt_play_collapse;
    LinearLayout lyt_collapse_color;
    LinearLayout lyt_player_expand;
    ImageView img_music_background, img_radio;
    RoundedImageView img_player;
    FloatingActionButton fab_play_expand;
    ImageButton img_previous, img_next, img_play, img_collapse, img_previous_expand,
            img_next_expand, img_share, img_volume, alarmImageButton;
    ImageButton img_timer;

    SeekBar seek_bar_song;
    TextView txt_total_duration, txt_duration, txt_name, txt_song, txt_radio_expand,
            txt_radio_music_song, txt_song_expand;
    ProgressBar progressBar, progressBarCollapse;
    String version;

    /**
     * True once the panel has reached full expansion and false once it is back at offset 0.
     * onPanelSlide reads it to tell whether the user is sliding up from collapsed or down from
     * expanded.
     */
    Boolean isExpand = false;
    final Preference prefs = new Preference();
    FragmentManager fragmentManager;
    /**
     * Time in milliseconds of the last interstitial shown by clickPlay. Starting at 0 means the
     * first play always passes the one-minute gap check.
     */
    long lastShow = 0;

    private static final String SELECTED_TAG = "selected_index";
    private static final int COLLAPSING_TOOLBAR = 0;
    /**
     * Static, so it is shared by every instance of the activity. onCreate sets it to 0 and
     * onSaveInstanceState writes it under SELECTED_TAG.
     */
    private static int selectedIndex;
    DatabaseHandler databaseHandler;

    /**
     * Request code for the update flow, matched again in onActivityResult.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;
    private InAppUpdateManager inAppUpdateManager;

    /**
     * Main-thread handler that posts the once-a-second ticks of updateTimer.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Rating prompt setup: it appears only after at least 7 launches and 2 days, needs the
        // same counts again before it reappears, and uses the threshold FOUR.
        AppRating.Builder builder = new AppRating.Builder(MainActivity.this);

        builder.setMinimumLaunchTimes(7);
        builder.setMinimumDays(2);
        builder.setMinimumLaunchTimesToShowAgain(7);
        builder.setMinimumDaysToShowAgain(2);
        builder.setRatingThreshold(RatingThreshold.FOUR);

        builder.showIfMeetsConditions();

        // Immediate update mode with resumed updates. If the user cancels the flow,
        // onActivityResult starts the check again.
        inAppUpdateManager = InAppUpdateManager.Builder(this, REQ_CODE_VERSION_UPDATE)
                .resumeUpdates(true) // Resume the update, if the update was stalled
                .mode(Constants.UpdateMode.IMMEDIATE);
        inAppUpdateManager.checkForAppUpdate();

        hideKeyboard();
        AppBarLayout appBarLayout = findViewById(R.id.tab_appbar_layout);
        // The cast requires the app bar to be a direct child of a CoordinatorLayout, or it throws
        // ClassCastException.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.setBehavior(new AppBarLayoutBehavior());

        // seekBarUpdate only touches views while this flag is true, and onDestroy clears it.
        Constant.is_app_open = true;
        databaseHandler = new DatabaseHandler(this);
        prefs.setCheckSleepTime();
        // tools has to exist before initComponent, which calls tools.isNetworkAvailable.
        tools = new Tools(this);

        // The index is reset. The tab fragment is added on the first onCreate; a recreated
        // activity gets it back from the saved state.
        selectedIndex = 0;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new FragmentTabLayout(), COLLAPSING_TOOLBAR_FRAGMENT_TAG).commit();
        }

        // The views are bound before clickPlay below, because clickPlay leads into changeText and
        // the player views.
        initComponent();
        Ads.getInstance().LoadInd(MainActivity.this);

        // A launch intent carrying "pos" starts that list index at once, as a live radio
        // (radio_type true).
        if (getIntent().hasExtra("pos")) {
            clickPlay(getIntent().getIntExtra("pos", 0), true);
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        pendingDynamicLinkData.getLink();
                    }
                }).addOnFailureListener(this, e -> {});

        // The banner load is posted so it runs in a later main-thread message, after onCreate has
        // returned.
        new Handler().post(() -> {
            FrameLayout frameLayout = findViewById(R.id.adView);
            Ads.getInstance().BannerAd(MainActivity.this, frameLayout);
        });

        // App-open ads are shown only when the static flag on ActivitySplash is set.
        if (ActivitySplash.appOpen) {
            Ads.getInstance().appOpenAds(getApplication(), this);
        }
    }


    /**
     * Binds every player view, sets offline placeholders, wires all listeners, syncs the views
     * with any running service and finally asks for permissions.
     */
    public void initComponent() {

        fragmentManager = getSupportFragmentManager();

        slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        lyt_music_screen = findViewById(R.id.layout_music_player);
        img_music_background = findViewById(R.id.img_music_background);

        alarmImageButton = findViewById(R.id.navigation_alarm);
        equalizerView = findViewById(R.id.equalizer_view);

        progressBar = findViewById(R.id.progress_bar);
        progressBarCollapse = findViewById(R.id.progress_bar_collapse);
        seek_bar_song = findViewById(R.id.seek_bar_song);

        img_share = findViewById(R.id.img_share);
        img_timer = findViewById(R.id.img_timer);
        img_player = findViewById(R.id.img_cover_small);
        img_previous = findViewById(R.id.img_player_previous);
        img_previous_expand = findViewById(R.id.img_previous_expand);
        img_next = findViewById(R.id.img_player_next);
        img_next_expand = findViewById(R.id.img_next_expand);
        img_play = findViewById(R.id.img_player_play);
        img_volume = findViewById(R.id.img_volume);
        img_collapse = findViewById(R.id.img_collapse);
        txt_name = findViewById(R.id.txt_radio_name);
        txt_song = findViewById(R.id.txt_metadata);
        fab_play_expand = findViewById(R.id.fab_play);
        img_radio = findViewById(R.id.img_cover_large);
        txt_radio_expand = findViewById(R.id.txt_radio_name_expand);
        txt_radio_music_song = findViewById(R.id.txt_radio_music_expand);
        txt_song_expand = findViewById(R.id.txt_metadata_expand);
        txt_duration = findViewById(R.id.txt_song_duration);

        txt_total_duration = findViewById(R.id.txt_total_duration);

        lyt_player_expand = findViewById(R.id.lyt_player_expand);
        lyt_play_collapse = findViewById(R.id.lyt_play_collapse);

        lyt_seek_bar = findViewById(R.id.lyt_song_seek_bar);
        lyt_collapse = findViewById(R.id.lyt_collapse);
        lyt_collapse_color = findViewById(R.id.lyt_collapse_color);
        lyt_expand = findViewById(R.id.ll_expand);
        // The expanded layer starts fully transparent, and onPanelSlide fades it in as the panel
        // rises.
        lyt_expand.setAlpha(0f);

        // When offline, both name views hold the app name. The play buttons later treat txt_name
        // equal to app_name as meaning no station has been chosen.
        if (!tools.isNetworkAvailable()) {
            txt_name.setText(getResources().getString(R.string.app_name));
            txt_radio_expand.setText(getResources().getString(R.string.app_name));
            txt_song.setText(getResources().getString(R.string.internet_not_connected));
            txt_song_expand.setText(getResources().getString(R.string.internet_not_connected));
            lyt_seek_bar.setVisibility(View.GONE);
        }

        alarmImageButton.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, AlarmActivity.class);
            startActivity(intent);
        });

        // Run before the listeners are set, so the play icons and seek bar match a service that
        // may already be playing.
        setIfPlaying();
        seek_bar_song.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Seeks only when the finger lifts. The progress value is combined with the track
                // length that Tools.calculateTime parses from the current item's duration string.
                // Any exception, for example a missing player or an empty list, is printed and
                // ignored.
                int progress = seekBar.getProgress();
                try {
                    Constant.simpleExoPlayer.seekTo(Tools.getSeekFromPercentage(progress, Tools.calculateTime(Constant.item_radio.get(Constant.position).getDuration())));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Tapping the collapsed bar opens the full player.
        lyt_collapse.setOnClickListener(v -> slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED));
        // The empty listener makes the expanded layer clickable, so it takes the taps itself and
        // they do not fall through to views underneath.
        lyt_expand.setOnClickListener(v -> {});

        // Only the collapsed bar starts a drag, so touches on the expanded player are not taken as
        // panel drags.
        slidingUpPanelLayout.setDragView(lyt_collapse);
        slidingUpPanelLayout.setShadowHeight(0);

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Offset 0 is fully collapsed and 1 is fully expanded. In between, the two layers
                // cross-fade: at 0.3 the collapsed bar has alpha 0.7 and the expanded layer 0.3.
                if (slideOffset == 0f) {
                    isExpand = false;
                    lyt_expand.setVisibility(View.GONE);
                } else if (slideOffset > 0f && slideOffset < 1f) {
                    // When sliding down from full expansion, the collapsed bar was GONE, so it
                    // must be made visible again before its alpha has any effect.
                    if (isExpand) {
                        lyt_collapse.setVisibility(View.VISIBLE);
                        lyt_expand.setAlpha(slideOffset);
                    } else {
                        lyt_expand.setVisibility(View.VISIBLE);
                        lyt_expand.setAlpha(slideOffset);
                    }
                    lyt_collapse.setAlpha(1 - slideOffset);
                } else {
                    // Fully expanded: the collapsed bar is removed so it cannot take touches
                    // behind the player.
                    isExpand = true;
                    lyt_collapse.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState
                    newState) {
            }
        });

        img_play.setOnClickListener(view -> {
            if (!tools.isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            } else {
                // The station name still equal to the app name means nothing has been picked, so
                // playback is not started.
                if (txt_name.getText().equals(getString(R.string.app_name))) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show();
                } else {
                    // Reuses the stored position and type. clickPlay turns this into a play/pause
                    // toggle when the same station is already loaded.
                    clickPlay(Constant.position, Constant.radio_type);
                }
            }

        });

        // Same checks as the collapsed play button, for the expanded player.
        fab_play_expand.setOnClickListener(view -> {
            if (!tools.isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            } else {
                if (txt_name.getText().equals(getString(R.string.app_name))) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show();
                } else {
                    clickPlay(Constant.position, Constant.radio_type);
                }
            }

        });

        // All four skip buttons go through togglePlayPosition, with true for next and false for
        // previous.
        img_next.setOnClickListener(v -> togglePlayPosition(true));
        img_next_expand.setOnClickListener(v -> togglePlayPosition(true));
        img_previous.setOnClickListener(v -> togglePlayPosition(false));
        img_previous_expand.setOnClickListener(v -> togglePlayPosition(false));

        // A running timer opens the countdown and stop dialog. Otherwise the duration picker
        // opens.
        img_timer.setOnClickListener(view -> {
            if (prefs.getIsSleepTimeOn()) {
                openTimeDialog();
            } else {
                openTimeSelectDialog();
            }
        });
        img_share.setOnClickListener(view -> {
            // Shares the selected station name and a store link built from the package name. It
            // does nothing when the list is empty.
            if (Constant.item_radio.size() > 0) {
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                String body = getString(R.string.share_radio_text) + " - " + Constant.item_radio.get(Constant.position).getRadio_name() + "\n" + getString(R.string.app_name) + " - " + "http://play.google.com/store/apps/details?id=" + getPackageName();
                shareintent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareintent);
            }
        });

        img_collapse.setOnClickListener(view -> slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));

        img_volume.setOnClickListener(view -> changeVolume());

        checkPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the update request is handled. A cancelled immediate update starts the check again.
        if (requestCode == REQ_CODE_VERSION_UPDATE) {
            if (resultCode == RESULT_CANCELED) {
                inAppUpdateManager.checkForAppUpdate();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAG, selectedIndex);
    }


    /**
     * Does nothing with an empty list. If no service instance exists yet, one is created and
     * initialised with the current station before the NEXT or PREVIOUS action is sent, so the
     * service has something to move from.
     */
    private void togglePlayPosition(Boolean isNext) {
        if (Constant.item_radio.size() > 0) {
            if (RadioPlayerService.getInstance() == null) {
                RadioPlayerService.createInstance().initialize(this, Constant.item_radio.get(Constant.position));
            }
            Intent serviceIntent = new Intent(this, RadioPlayerService.class);
            if (isNext) {
                serviceIntent.setAction("com.mitabex.radiotuner.action.NEXT");
            } else {
                serviceIntent.setAction("com.mitabex.radiotuner.action.PREVIOUS");
            }
            startService(serviceIntent);
        }
    }

    public void displayradioplayer() {
        lyt_collapse.setVisibility(View.VISIBLE);
    }

    /**
     * Writes position and type to Constant before anything else, even when the list is empty. It
     * sends PLAY after (re)initialising when there is no instance, when nothing is loaded, or when
     * a different radio_id is loaded. It sends TOGGLE_PLAYPAUSE when the same station is loaded.
     * An empty list sends STOP.
     */
    public void clickPlay(int position, Boolean radio_type) {
        Constant.radio_type = radio_type;
        Constant.position = position;
        if (Constant.item_radio.size() > 0) {

            ItemRadio currentItemRadio = Constant.item_radio.get(Constant.position);
            Intent intent = new Intent(MainActivity.this, RadioPlayerService.class);

            if (RadioPlayerService.getInstance() != null) {
                if (RadioPlayerService.getInstance().getPlayingRadioStation() != null) {
                    if (!currentItemRadio.getRadio_id().equals(RadioPlayerService.getInstance().getPlayingRadioStation().getRadio_id())) {
                        RadioPlayerService.getInstance().initialize(MainActivity.this, currentItemRadio);
                        intent.setAction("com.mitabex.radiotuner.action.PLAY");
                    } else {
                        intent.setAction("com.mitabex.radiotuner.action.TOGGLE_PLAYPAUSE");
                    }
                } else {
                    RadioPlayerService.getInstance().initialize(MainActivity.this, currentItemRadio);
                    intent.setAction("com.mitabex.radiotuner.action.PLAY");
                }
            } else {
                RadioPlayerService.createInstance().initialize(MainActivity.this, currentItemRadio);
                intent.setAction("com.mitabex.radiotuner.action.PLAY");
            }

            startService(intent);
            // The interstitial is shown at most once per 60000 ms (1 × 60 × 1000). For example,
            // with plays at 0 s, 30 s and 61 s, it shows at the first and last but not at 30 s.
            if (System.currentTimeMillis() - lastShow > 1 * 60 * 1000) {
                Ads.getInstance().showInd(this);
                lastShow = System.currentTimeMillis();
            }

        } else {
            Intent intent = new Intent(MainActivity.this, RadioPlayerService.class);
            intent.setAction("com.mitabex.radiotuner.action.STOP");
            startService(intent);
        }
    }


    /**
     * Stores the flag first, because changeText reads Constant.is_playing. The playing branch
     * needs an existing service instance. If that instance has no station, only the flag changes.
     * The paused branch takes its item from the list at Constant.position.
     */
    public void changePlayPause(Boolean status_play) {
        Constant.is_playing = status_play;
        if (status_play) {
            ItemRadio itemRadio = RadioPlayerService.getInstance().getPlayingRadioStation();
            if (itemRadio != null) {
                changeText(itemRadio);
                img_play.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_pause_white));
                fab_play_expand.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_pause_white));
                equalizerView.animateBars();
            }
        } else {
            if (Constant.item_radio.size() > 0) {
                changeText(Constant.item_radio.get(Constant.position));
            }
            img_play.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_play_arrow_white));
            fab_play_expand.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_play_arrow_white));
            equalizerView.stopBars();
        }
    }

    /**
     * Live radio (radio_type true) shows stream metadata and the timer button, hides the seek bar
     * and refreshes the radio list adapter. Tracks show their total duration and the seek bar and
     * hide the timer.
     */
    public void changeText(ItemRadio item) {
        if (Constant.radio_type) {
            changeSongName(Constant.metadata);
            txt_song_expand.setVisibility(View.VISIBLE);
            img_timer.setVisibility(View.VISIBLE);
            lyt_seek_bar.setVisibility(View.GONE);

            if (FragmentRadio.adapterRadio != null) {
                FragmentRadio.adapterRadio.notifyDataSetChanged();
            }
        } else {
            txt_total_duration.setText(item.getDuration());
            txt_radio_music_song.setText("");
            txt_song.setText("");
            txt_song_expand.setText(item.getRadio_name());
            txt_song_expand.setVisibility(View.INVISIBLE);
            img_timer.setVisibility(View.GONE);
            lyt_seek_bar.setVisibility(View.VISIBLE);
        }
        txt_name.setText(item.getRadio_name());
        txt_radio_expand.setText(item.getRadio_name());

        // While stopped, the subtitle lines show the category name. This overwrites the metadata
        // or name written above, which is why the order matters.
        if (!Constant.is_playing) {
            txt_song.setText(item.getCategory_name());
            txt_song_expand.setText(item.getCategory_name());
        }

        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();
        // Artwork loads only when the image string is not empty, so otherwise the previous images
        // stay. The three loads go to a background blurred with radius 25 and sampling 1, a large
        // cover with 8dp rounded corners, and a small cover centre-cropped to the list-row size.
        if (!item.getRadio_image().equals("")) {
            Picasso.get().load(item.getRadio_image()).transform(new BlurTransformation(MainActivity.this, 25, 1)).placeholder(R.drawable.ic_artwork).into(img_music_background);
            Picasso.get().load(item.getRadio_image()).placeholder(R.drawable.ic_artwork).transform(transformation).into(img_radio);
            Picasso.get().load(item.getRadio_image()).placeholder(R.drawable.ic_artwork).resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio).centerCrop().into(img_player);
        }
    }

    /**
     * Keeps the text in Constant.metadata so changeText can show it again later.
     */
    public void changeSongName(String songName) {
        Constant.metadata = songName;
        txt_song.setText(songName);
        txt_song_expand.setText(songName);
    }


    /**
     * With an existing service, passes this activity to the service through its static
     * initNewContext, then mirrors its playing state and starts the seek bar updates. Without one,
     * the views show the paused state.
     */
    public void setIfPlaying() {
        if (RadioPlayerService.getInstance() != null) {
            RadioPlayerService.initNewContext(MainActivity.this);
            changePlayPause(RadioPlayerService.getInstance().isPlaying());
            seekBarUpdate();
        } else {
            changePlayPause(false);
        }
    }

    /**
     * Asks for both permissions together when either one is missing. Below API 23 nothing is
     * requested at runtime, because those permissions are granted at install.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * run calls seekBarUpdate, which posts run again one second later while playing. Together they
     * form a one-second refresh loop.
     */
    private final Handler seekHandler = new Handler(Looper.getMainLooper());
    private final Runnable run = () -> {
        try {
            seekBarUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    public void seekBarUpdate() {
        try {
            if (!Constant.radio_type && Constant.is_app_open) {
                // Updates the played position, the elapsed time text and the buffered percentage
                // as secondary progress.
                seek_bar_song.setProgress(Tools.getProgressPercentage(Constant.simpleExoPlayer.getCurrentPosition(), Tools.calculateTime(Constant.item_radio.get(Constant.position).getDuration())));
                txt_duration.setText(Tools.milliSecondsToTimer(Constant.simpleExoPlayer.getCurrentPosition()));
                seek_bar_song.setSecondaryProgress(Constant.simpleExoPlayer.getBufferedPercentage());
                // Removing any pending run before posting keeps at most one update queued. The
                // loop ends once playback stops, the item is live radio or the activity is
                // destroyed.
                if (RadioPlayerService.getInstance().isPlaying()) {
                    seekHandler.removeCallbacks(run);
                    seekHandler.postDelayed(run, 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the play controls for spinners in both the collapsed and expanded player. INVISIBLE
     * keeps their layout space, so nothing shifts.
     */
    public void setBuffer(Boolean is_buffering) {
        if (is_buffering) {
            progressBar.setVisibility(View.VISIBLE);
            lyt_player_expand.setVisibility(View.INVISIBLE);
            progressBarCollapse.setVisibility(View.VISIBLE);
            lyt_play_collapse.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            lyt_player_expand.setVisibility(View.VISIBLE);
            progressBarCollapse.setVisibility(View.INVISIBLE);
            lyt_play_collapse.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a popup with a vertical seek bar tied to STREAM_MUSIC. Its range is the device's
     * maximum music volume and its start is the current level. Each change is written straight to
     * the stream with flags 0, so no system volume UI appears. The popup is anchored to the volume
     * button.
     */
    public void changeVolume() {
        RelativePopupWindow relativePopupWindow = new RelativePopupWindow(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.lyt_volume, null);
        ImageView img_volume_max = view.findViewById(R.id.img_volume_max);
        ImageView img_volume_min = view.findViewById(R.id.img_volume_min);
        img_volume_max.setColorFilter(Color.BLACK);
        img_volume_min.setColorFilter(Color.BLACK);
        VerticalSeekBar seek_bar_volume = view.findViewById(R.id.seek_bar_volume);
        seek_bar_volume.getThumb().setColorFilter(prefs.getFirstColor(), PorterDuff.Mode.SRC_IN);
        seek_bar_volume.getProgressDrawable().setColorFilter(prefs.getSecondColor(), PorterDuff.Mode.SRC_IN);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        seek_bar_volume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seek_bar_volume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        seek_bar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        relativePopupWindow.setFocusable(true);
        relativePopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        relativePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        relativePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        relativePopupWindow.setContentView(view);
        relativePopupWindow.showOnAnchor(img_volume, 1, 0);
    }

    /**
     * Picks a sleep duration from 1 to 120 in the seek bar, turns it into an end time and
     * schedules a one-shot broadcast to SleepTimeReceiver.
     */
    public void openTimeSelectDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.sleep_time));

        View view = getLayoutInflater().inflate(R.layout.lyt_dialog_select_time, null);
        builder.setView(view);

        TextView tv_min = view.findViewById(R.id.txt_minutes);
        tv_min.setText("1 " + getString(R.string.min));

        FrameLayout frameLayout = view.findViewById(R.id.frameLayout);

        final IndicatorSeekBar seek_bar_time = IndicatorSeekBar.with(MainActivity.this)
                .min(1)
                .max(120)
                .progress(1)
                .thumbColor(prefs.getSecondColor())
                .indicatorColor(prefs.getFirstColor())
                .trackProgressColor(prefs.getFirstColor())
                .build();

        seek_bar_time.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

                tv_min.setText(seekParams.progress + " " + getString(R.string.min));

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        frameLayout.addView(seek_bar_time);

        builder.setPositiveButton(getString(R.string.set), (dialog1, which) -> {
            // The progress is split into a quotient and remainder of 60, each padded to two
            // digits. For example, 75 gives "01:15" and 5 gives "00:05", and
            // tools.convertToMilliSeconds turns that string into a duration.
            String timeString = String.valueOf(seek_bar_time.getProgress() / 60);
            String secondString = String.valueOf(seek_bar_time.getProgress() % 60);
            if (timeString.length() == 1) {
                timeString = "0" + timeString;
            }
            if (secondString.length() == 1) {
                secondString = "0" + secondString;
            }

            timeString = timeString + ":" + secondString;

            long time_details = tools.convertToMilliSeconds(timeString);

            long setTime = time_details + System.currentTimeMillis();
            // A random request code from 0 to 99 is stored with the end time, so openTimeDialog
            // can rebuild a PendingIntent that matches the scheduled one.
            int id_sleep = new Random().nextInt(100);
            prefs.setSleepTime(true, setTime, id_sleep);
            prefs.setLongpreference("alarm_time", setTime);
            Intent myIntent = new Intent(MainActivity.this, SleepTimeReceiver.class);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(getApplicationContext(),
                            id_sleep, myIntent, PendingIntent
                                    .FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Before Android 12 exact alarms need no permission. If they are not allowed, no alarm
            // is scheduled here and the timer is stored as off. Instead the user is sent to the
            // system screen that grants exact-alarm access, and MyBroadcastReceiver arms the timer
            // at "alarm_time" once access is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, setTime, pendingIntent);
            } else {
                prefs.setSleepTime(false, 0, 0);
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the live countdown to the stored end time. Stop rebuilds the PendingIntent with the
     * stored request code and the same receiver intent so it matches the scheduled alarm, then
     * cancels both the PendingIntent and the alarm and marks the timer off.
     */
    public void openTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.sleep_time));

        View view = getLayoutInflater().inflate(R.layout.lyt_dialog_time, null);
        builder.setView(view);
        TextView txt_time = view.findViewById(R.id.txt_time);

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        });

        builder.setPositiveButton(getString(R.string.stop), (dialog, which) -> {

            Intent myIntent = new Intent(MainActivity.this, SleepTimeReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this,
                    prefs.getSleepID(), myIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            prefs.setSleepTime(false, 0, 0);
        });

        updateTimer(txt_time, prefs.getSleepTime());

        builder.show();
    }

    /**
     * Formats the remaining time as hours, minutes and seconds. For example, 3,725,000 ms gives
     * 01:02:05 (1 h, 62 % 60 = 2 min, 3725 % 60 = 5 s). When the end time has passed, nothing is
     * written and no further tick is posted.
     */
    private void updateTimer(final TextView timerTextView, final long futureTime) {
        final long currentTime = System.currentTimeMillis();
        final long diff = futureTime - currentTime;
        if (diff > 0) {
            timerTextView.setText(String.format(Locale.US,"%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(diff) % TimeUnit.MINUTES.toSeconds(1))
            );
            // Each tick reads prefs again, so stopping the timer or reaching the end time ends the
            // loop. Closing the dialog detaches the text view, which ends the loop too.
            handler.postDelayed(() -> {
                if (prefs.getIsSleepTimeOn() && timerTextView.isAttachedToWindow()) {
                    updateTimer(timerTextView, prefs.getSleepTime());
                }
            }, 1000);
        }
    }

    /**
     * Back first collapses an expanded player, then pops the fragment back stack and sets the
     * action bar title from a fragment tag, and only at the root opens the exit dialog.
     * requireNonNull throws if the activity has no action bar.
     */
    @Override
    public void onBackPressed() {

        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            Fragment fragment = getSupportFragmentManager().getFragments().get(fragmentManager.getBackStackEntryCount() - 1);
            Objects.requireNonNull(getSupportActionBar()).setTitle(fragment.getTag());

            super.onBackPressed();
        } else {
            exitDialogWithNativeAd();
        }

    }

    /**
     * Quit ends every activity in the task with finishAffinity, minimize goes to the home screen,
     * and cancel leaves things as they are.
     */
    public void exitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.radio_icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getResources().getString(R.string.message));
        builder.setPositiveButton(getResources().getString(R.string.dialog_option_quit), (dialog, arg1) -> finishAffinity());
        builder.setNegativeButton(getResources().getString(R.string.dialog_option_minimize), (dialog, arg1) -> minimizeApp());
        builder.setNeutralButton(getResources().getString(R.string.cancel), (dialog, arg1) -> {});
        builder.show();


    }

    /**
     * The dialog cannot be dismissed by back or by an outside tap, so one of the three buttons
     * must be chosen. Quit finishes the activity and sends STOP only when the player service is
     * found running.
     */
    public void exitDialogWithNativeAd() {

        View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.custom_exit_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(dialogView);
        builder.setCancelable(false);


        builder.setPositiveButton(getResources().getString(R.string.dialog_option_quit), (dialogInterface, i) -> {
            finish();
            if (isServiceRunning()) {
                Intent serviceIntent = new Intent(MainActivity.this, RadioPlayerService.class);
                serviceIntent.setAction("com.mitabex.radiotuner.action.STOP");
                startService(serviceIntent);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_option_minimize), (dialogInterface, i) -> minimizeApp());

        builder.setNeutralButton(getResources().getString(R.string.cancel), (dialogInterface, i) -> {
        });


        builder.show();
    }

    /**
     * Brings the home screen to the front without finishing this activity.
     */
    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so that queued seek bar ticks stop touching views.
        Constant.is_app_open = false;
        super.onDestroy();
    }

    /**
     * Looks for RadioPlayerService among running services by comparing class names.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RadioPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sets the window to keep the soft keyboard hidden, and also hides it from the focused view
     * when that view has a window token. Any failure is printed and ignored.
     */
    public void hideKeyboard() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
