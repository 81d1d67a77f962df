package com.mitabex.radiotuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mitabex.radiotuner.activities.ActivitySplash;
import com.mitabex.radiotuner.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the app's host, and this does the host's part. It starts the stand-in servers,
 * launches ActivitySplash, follows it into MainActivity, lets the tabs load and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent[] next = new Intent[1];
        // The wait's result is ignored; a timeout would leave next[0] null for the MainActivity
        // build.
        StandIns.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        RecyclerView local = main.findViewById(R.id.local_recyclerView);
        // It waits for both adapter items and attached rows, because only attached child views are
        // printed, not every adapter item.
        StandIns.idleUntil(() -> local.getAdapter().getItemCount() > 0 && local.getChildCount() > 0);

        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder out = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // With tabs A and B this gives "Tabs: A | B".
            out.append(i == 0 ? " " : " | ").append(tabs.getTabAt(i).getText());
        }
        out.append("\nLocal tab (").append(((TextView) main.findViewById(R.id.local_select_btn)).getText()).append("):");
        for (int i = 0; i < local.getChildCount(); i++) {
            View row = local.getChildAt(i);
            out.append("\n  ").append(((TextView) row.findViewById(R.id.row_label)).getText());
        }
        out.append("\nPlayer: ").append(((TextView) main.findViewById(R.id.txt_radio_name)).getText());
        System.out.println(out);
    }
}
