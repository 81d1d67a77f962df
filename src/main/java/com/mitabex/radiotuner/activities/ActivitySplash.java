/*
 * Shows a splash screen whose progress bar fills on a timer, then looks up the device's country
 * and region from a geo-IP JSON service before opening the main screen. The timer ticks on a
 * background thread and touches the bar only through runOnUiThread. When the bar reaches 100, the
 * timer starts the lookup and cancels itself. The lookup reads the response on a worker thread.
 * Gson parses it on the main thread, the country goes to MainActivity as an extra, and both names
 * are stored in preferences.
 */
package com.mitabex.radiotuner.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.radiotuner.GDPR;
import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.utils.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySplash extends AppCompatActivity {

    public static boolean appOpen = true;
    Timer timer;
    final Preference prefs = new Preference();
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        new GDPR(this).updateGDPRConsentStatus();

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // The first tick comes after one second, then one every 100 ms. From a progress of 0,
        // twenty steps of 5 reach 100, so the lookup starts about three seconds in.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    progressBar.incrementProgressBy(5);
                    if (progressBar.getProgress() == 100) {
                        new getLocation().execute();
                        progressBar.setVisibility(View.INVISIBLE);
                        timer.cancel();
                    }
                });
            }
        }, 1000, 100);

    }

    @Override
    protected void onDestroy() {
        // Leaving the splash screen stops the bar, so no lookup or main screen follows.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Holds the two fields read from the lookup response. Gson builds the object with this
     * constructor, so a key missing from the JSON keeps its empty string.
     */
    static class IPS {
        @SerializedName("country_name")
        private final String country_name;
        @SerializedName("region_name")
        private final String region_name;

        public IPS() {
            country_name = "";
            region_name = "";
        }
    }

    /**
     * The network read runs on a worker thread, and parsing and navigation run in onPostExecute on
     * the main thread.
     */
    private class getLocation extends AsyncTask<Void, Void, Void> {

        String result;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL(Constant.getGeoIpUrl() + "/json/");
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                String x;
                String s = "";
                while ((x = br.readLine()) != null) {
                    // Each pass appends the line, so a body of several lines is kept whole.
                    s = String.format(Locale.US, "%s%s", s, x);
                }
                br.close();

                result = s;

            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure, this empty object parses to an IPS that keeps both empty
                // strings, so the main screen still opens.
                result = "{}";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Gson gson = new Gson();
            IPS ips = null;
            try {
                ips = gson.fromJson(result, IPS.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // An empty or non-JSON body is read like the empty object of a network error.
            if (ips == null) {
                ips = new IPS();
            }
            Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
            intent.putExtra("country", ips.country_name);
            startActivity(intent);
            finish();

            // A country_name given as JSON null is not stored, while an empty name is.
            if (ips.country_name != null) {
                prefs.setStringpreference("country", ips.country_name);
            }

            if (ips.region_name != null) {
                prefs.setStringpreference("state", ips.region_name);
            }

            super.onPostExecute(aVoid);
        }
    }
}
