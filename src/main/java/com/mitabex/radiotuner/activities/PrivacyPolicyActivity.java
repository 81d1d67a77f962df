/*
 * Shows the privacy policy layout, and tapping its close icon finishes the screen and returns to
 * the one below.
 */
package com.mitabex.radiotuner.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.radiotuner.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    ImageView img_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        img_close = findViewById(R.id.privacy_close);
        img_close.setOnClickListener(view -> finish());
    }
}
