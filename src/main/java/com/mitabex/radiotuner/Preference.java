/*
 * Wraps the app's "RadioTuner_pref" SharedPreferences with typed getters and setters plus sleep
 * timer state. Each instance opens the file through MyApplication.getContext, so it can be built
 * only after that context is set. Every setter commits synchronously. Getters fall back to fixed
 * defaults: false, 0, "", -1 for longs, and theme colours for the two colour keys.
 */
package com.mitabex.radiotuner;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

public class Preference {

    public final SharedPreferences appSharedPrefs = MyApplication.getContext()
            .getSharedPreferences("RadioTuner_pref", Context.MODE_PRIVATE);
    /**
     * One editor is shared by all setters of an instance; each commit writes whatever has been put
     * on it.
     */
    public final SharedPreferences.Editor prefsEditor;
    boolean isSync;

    public Preference() {
        this.prefsEditor = appSharedPrefs.edit();
        prefsEditor.apply();
    }

    public boolean checkPreferenceSet(String preferernce) {
        return appSharedPrefs.contains(preferernce);
    }

    public boolean isBooleanPreference(String preference) {
        return appSharedPrefs.getBoolean(preference, false);
    }

    public void setBooleanpreference(String preference, boolean value) {
        prefsEditor.putBoolean(preference, value).commit();
    }

    public int getIntpreference(String preference) {
        return appSharedPrefs.getInt(preference, 0);
    }

    public void setIntpreference(String preference, int value) {
        prefsEditor.putInt(preference, value).commit();
    }

    public String getStringpreference(String preference, String defaultvalue) {
        return appSharedPrefs.getString(preference, defaultvalue);
    }

    public String getStringpreference(String preference) {
        return appSharedPrefs.getString(preference, "");
    }

    public void setStringpreference(String preference, String value) {
        prefsEditor.putString(preference, value).commit();
    }

    public long getLongpreference(String preference) {
        // -1 marks a long that was never stored; the crash handler in MyApplication relies on
        // this.
        return appSharedPrefs.getLong(preference, -1);
    }

    public void setLongpreference(String preference, Long value) {
        prefsEditor.putLong(preference, value).commit();
    }

    public int getFirstColor() {
        return appSharedPrefs.getInt("first", ContextCompat.getColor(MyApplication.getContext(),
                R.color.colorPrimaryDark));
    }

    public int getSecondColor() {
        return appSharedPrefs.getInt("second", ContextCompat.getColor(MyApplication.getContext(),
                R.color.colorPrimary));
    }

    /**
     * Resets the timer once its stored end time has passed. Example: with nothing stored,
     * getSleepTime gives 0, which is at or before now, so the timer is written as off with time 0
     * and ID 0.
     */
    public void setCheckSleepTime() {
        if (getSleepTime() <= System.currentTimeMillis()) {
            setSleepTime(false, 0L,0);
        }
    }

    public void setSleepTime(Boolean isTimerOn, long sleepTime, int sleepTimeId) {
        // Three separate commits, one per key, each written to disk before the next starts.
        prefsEditor.putBoolean("isTimerOn",isTimerOn).commit();
        prefsEditor.putLong("sleepTime",sleepTime).commit();
        prefsEditor.putInt("sleepTimeID",sleepTimeId).commit();
    }

    public Boolean getIsSleepTimeOn() {
        return appSharedPrefs.getBoolean("isTimerOn",false);
    }

    public long getSleepTime() {
        return appSharedPrefs.getLong("sleepTime",0);
    }

    public int getSleepID() {
        return appSharedPrefs.getInt("sleepTimeID",0);
    }
}
