// Stands in for the rating-dialog library's AppRating: counts launches and days, then asks for a star rating.
package com.suddenh4x.ratingdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

import java.util.concurrent.TimeUnit;

public class AppRating {

    public static class Builder {

        private static final String PREFS = "app_rating";
        private final Activity activity;
        private int minimumLaunchTimes, minimumDays, minimumLaunchTimesToShowAgain, minimumDaysToShowAgain;
        private RatingThreshold ratingThreshold;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMinimumLaunchTimes(int launchTimes) {
            minimumLaunchTimes = launchTimes;
            return this;
        }

        public Builder setMinimumDays(int days) {
            minimumDays = days;
            return this;
        }

        public Builder setMinimumLaunchTimesToShowAgain(int launchTimes) {
            minimumLaunchTimesToShowAgain = launchTimes;
            return this;
        }

        public Builder setMinimumDaysToShowAgain(int days) {
            minimumDaysToShowAgain = days;
            return this;
        }

        public Builder setRatingThreshold(RatingThreshold ratingThreshold) {
            this.ratingThreshold = ratingThreshold;
            return this;
        }

        /** Counts this launch; shows the dialog once both minimums are met, then starts counting again. */
        public void showIfMeetsConditions() {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long firstLaunch = prefs.getLong("first_launch", now);
            int launches = prefs.getInt("launch_times", 0) + 1;
            boolean shown = prefs.getBoolean("shown", false);
            long days = TimeUnit.MILLISECONDS.toDays(now - firstLaunch);
            if (launches >= (shown ? minimumLaunchTimesToShowAgain : minimumLaunchTimes)
                    && days >= (shown ? minimumDaysToShowAgain : minimumDays)) {
                prefs.edit().putLong("first_launch", now).putInt("launch_times", 0).putBoolean("shown", true).apply();
                showRatingDialog();
            } else {
                prefs.edit().putLong("first_launch", firstLaunch).putInt("launch_times", launches).apply();
            }
        }

        private void showRatingDialog() {
            RatingBar ratingBar = new RatingBar(activity);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            new AlertDialog.Builder(activity)
                    .setTitle("How do you like this app?")
                    .setView(frame)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (ratingBar.getRating() >= ratingThreshold.ordinal() + 1) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
