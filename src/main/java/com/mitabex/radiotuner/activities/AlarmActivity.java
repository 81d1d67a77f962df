/*
 * Hosts the alarm and timer pages behind two tab labels and a close icon. Tapping a label puts a
 * fresh AlarmFragment or TimerFragment into nav_host_fragment and recolours both labels. The
 * picked label turns white with a white icon and the other turns grey with a grey icon, so the
 * styles follow the page last chosen.
 */
package com.mitabex.radiotuner.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.ui.AlarmFragment;
import com.mitabex.radiotuner.activities.ui.TimerFragment;

public class AlarmActivity extends AppCompatActivity {

    ImageView img_close;
    TextView txt_alarm, txt_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        img_close = findViewById(R.id.alarm_close);
        txt_alarm = findViewById(R.id.alarm_txtalarm);
        txt_timer = findViewById(R.id.alarm_txttimer);

        img_close.setOnClickListener(view -> finish());

        txt_alarm.setOnClickListener(view -> {
            // replace() swaps the page in nav_host_fragment for a new one on every tap.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, new AlarmFragment(), "")
                    .commit();

            txt_timer.setTextColor(Color.parseColor("#686868"));
            txt_alarm.setTextColor(Color.parseColor("#ffffff"));
            txt_timer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_access_time_gray, 0, 0, 0);
            txt_alarm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm_white_24dp, 0, 0, 0);
        });

        txt_timer.setOnClickListener(view -> {
            // Each tap makes a new TimerFragment, so its view is rebuilt from the stored timer
            // state.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, new TimerFragment(), "")
                    .commit();

            // Mirror of the alarm tab: here the timer label turns white and the alarm label grey.
            txt_alarm.setTextColor(Color.parseColor("#686868"));
            txt_timer.setTextColor(Color.parseColor("#ffffff"));
            txt_timer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_access_time_white_24dp, 0, 0, 0);
            txt_alarm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_access_alarm_gray, 0, 0, 0);
        });

    }
}
