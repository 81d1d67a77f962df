/*
 * Holds small helpers: a connectivity check on the given Context, and conversions between
 * colon-separated time strings, milliseconds and progress percentages.
 */
package com.mitabex.radiotuner.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Helpers for the network check and time conversions.
 */
public class Tools {

    private final Context context;

    public Tools(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "HH:MM" is hours and minutes; for example, "01:15" gives 75 minutes in milliseconds.
     */
    public long convertToMilliSeconds(String time) {
        String[] parts = time.split(":");
        return (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 * 1000;
    }

    /**
     * "mm:ss" or "hh:mm:ss" to milliseconds; for example, "1:02:05" gives 3,725,000.
     */
    public static long calculateTime(String duration) {
        long seconds = 0;
        for (String part : duration.split(":")) {
            // Each part shifts the running total up one base-60 place; for "1:02:05" the total
            // goes 1, then 62, then 3725 seconds.
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    public static int getProgressPercentage(long current, long total) {
        // Multiplying before dividing keeps precision: 30,000 of 120,000 gives 25. total must not
        // be zero.
        return (int) (current * 100 / total);
    }

    public static long getSeekFromPercentage(int percent, long total) {
        // The int percent is widened to long, so 25 percent of 120,000 gives 30,000 with long
        // arithmetic.
        return percent * total / 100;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String milliSecondsToTimer(long milliSeconds) {
        long hours = milliSeconds / (60 * 60 * 1000);
        long minutes = milliSeconds % (60 * 60 * 1000) / (60 * 1000);
        long seconds = milliSeconds % (60 * 1000) / 1000;
        // 3,725,000 gives hours 1, minutes 2 and seconds 5, which prints "1:02:05"; 125,000 prints
        // "2:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
