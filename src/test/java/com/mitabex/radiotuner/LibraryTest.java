/*
 * Robolectric tests for favourites and recents: the star and the overflow menu on station rows,
 * the Recents tab fed by played stations, and the two database handlers and the Tools conversions
 * beneath them. Every test starts StandIns and empties the static station list
 * Constant.item_radio. The UI tests launch MainActivity and wait for Local rows, and openTab
 * selects a tab by index once all five tabs exist, then waits for the target list's row count.
 */
package com.mitabex.radiotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.RecentsDatabaseHandler;
import com.mitabex.radiotuner.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** Favourites and recents, and the tables and conversions they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private MainActivity main;
    private RecyclerView local;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Constant.item_radio is a static list, so it is emptied to keep stations from one test
        // out of the next.
        Constant.item_radio.clear();
    }

    private void launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        local = main.findViewById(R.id.local_recyclerView);
        // At least two rows are needed because the recents test plays rows 0 and 1.
        assertTrue(StandIns.idleUntil(() -> local.getChildCount() > 1));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.row_label)).getText().toString();
    }

    private void openTab(int index, RecyclerView list, int rows) throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Waiting for five tabs ensures that getTabAt(index) finds a tab.
        assertTrue(StandIns.idleUntil(() -> tabs.getTabCount() == 5));
        tabs.getTabAt(index).select();
        assertTrue(StandIns.idleUntil(() -> list.getChildCount() == rows));
    }

    @Test
    public void starAndOverflowMenuToggleFavourites() throws Exception {
        launch();
        View favEmpty = main.findViewById(R.id.lyt_no_favorite);
        assertEquals(View.VISIBLE, favEmpty.getVisibility());
        View row = local.getChildAt(0);
        ImageView star = row.findViewById(R.id.star);
        DatabaseHandler db = new DatabaseHandler(main);

        // The star is clicked three times: once to add, with a filled star and a stored row; once
        // to remove, with an outline star and an empty table; and once more to add, so the
        // Favourites tab has exactly one row.
        star.performClick();
        assertEquals(R.drawable.ic_star_filled_two, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(name(row), db.getAllData().get(0).getRadio_name());
        star.performClick();
        assertEquals(R.drawable.ic_star_two, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(db.getAllData().isEmpty());
        star.performClick();

        // Looking the list up from the empty layout's parent gets the recyclerView beside it on
        // the Favourites page.
        RecyclerView favourites = ((View) favEmpty.getParent()).findViewById(R.id.recyclerView);
        openTab(3, favourites, 1);
        View favRow = favourites.getChildAt(0);
        assertEquals(name(row), name(favRow));
        // The empty layout is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lyt_no_favorite).getVisibility());

        favRow.findViewById(R.id.overflow).performClick();
        // The latest popup is the one the overflow click just opened, and items are chosen by
        // calling its listener directly.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.menu_context_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(name(row)));

        // Because the station is a favourite, the menu offers to unset it, and choosing that
        // empties the table and brings the empty layout back.
        assertEquals(main.getString(R.string.option_unset_favorite),
                popup.getMenu().findItem(R.id.menu_context_favorite).getTitle().toString());
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.menu_context_favorite));
        assertTrue(StandIns.idleUntil(() -> main.findViewById(R.id.lyt_no_favorite).getVisibility() == View.VISIBLE));
        assertTrue(db.getAllData().isEmpty());
    }

    @Test
    public void recentsListEachPlayedStationOnceNewestFirst() throws Exception {
        launch();
        View first = local.getChildAt(0), second = local.getChildAt(1);
        ((ViewGroup) first.findViewById(R.id.ripple)).getChildAt(0).performClick();
        ((ViewGroup) second.findViewById(R.id.ripple)).getChildAt(0).performClick();
        ((ViewGroup) first.findViewById(R.id.ripple)).getChildAt(0).performClick();

        RecyclerView recents = main.findViewById(R.id.recents_recyclerView);
        openTab(2, recents, 2);
        assertEquals(name(second), name(recents.getChildAt(0)));
        assertEquals(name(first), name(recents.getChildAt(1)));
        // Three plays leave two stored recents, so replaying the first station added no duplicate
        // row.
        assertEquals(2, new RecentsDatabaseHandler(main).getAllData().size());
    }

    @Test
    public void favouriteAndRecentTablesKeepRowsById() {
        DatabaseHandler fav = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Rows are keyed by the first argument, the id, which checkFav, getFavRow and RemoveFav
        // all look up.
        ItemRadio a = new ItemRadio("a-1", "Alpha", "http://x/a.png", "http://x/a", "Jazz");
        ItemRadio b = new ItemRadio("b-2", "Beta", "http://x/b.png", "http://x/b", "News");
        fav.AddtoFavorite(a);
        fav.AddtoFavorite(b);
        assertTrue(fav.checkFav("a-1"));
        ArrayList<ItemRadio> row = fav.getFavRow("b-2");
        assertEquals(1, row.size());
        assertEquals("Beta", row.get(0).getRadio_name());
        assertEquals("http://x/b", row.get(0).getRadio_url());
        // The ItemRadio passed to RemoveFav holds only the id, so removal matches on the id alone.
        fav.RemoveFav(new ItemRadio("a-1"));
        assertFalse(fav.checkFav("a-1"));
        assertTrue(fav.checkFav("b-2"));
        // An id containing quotes must be matched literally and find nothing, even while b-2 is
        // still stored.
        assertFalse(fav.checkFav("x' OR '1'='1"));

        RecentsDatabaseHandler recents = new RecentsDatabaseHandler(RuntimeEnvironment.getApplication());
        recents.AddtoRecents(a);
        recents.AddtoRecents(b);
        // Recents come back newest first: Beta was added last and is at index 0.
        assertEquals("Beta", recents.getAllData().get(0).getRadio_name());
        assertEquals("Alpha", recents.getRecentsRow("a-1").get(0).getRadio_name());
        // An unknown id gives an empty list, not null.
        assertTrue(recents.getRecentsRow("c-3").isEmpty());
    }

    @Test
    public void toolsConvertTimes() {
        // convertToMilliSeconds reads hours:minutes, so 01:15 is 75 minutes, or 4,500,000 ms.
        assertEquals(75 * 60 * 1000L, new Tools(RuntimeEnvironment.getApplication()).convertToMilliSeconds("01:15"));
        assertEquals(2 * 60 * 60 * 1000L, new Tools(RuntimeEnvironment.getApplication()).convertToMilliSeconds("02:00"));
        // calculateTime reads minutes:seconds, or hours:minutes:seconds: 02:05 is 125 s, and
        // 1:02:05 is 3600 + 120 + 5 = 3725 s.
        assertEquals(125000L, Tools.calculateTime("02:05"));
        assertEquals(3725000L, Tools.calculateTime("1:02:05"));
        assertEquals(25, Tools.getProgressPercentage(30000, 120000));
        // 4,000,000,000 is above the int range, so these cases need long arithmetic; 4e9 of 8e9 is
        // 50 percent.
        assertEquals(50, Tools.getProgressPercentage(4000000000L, 8000000000L));
        assertEquals(30000L, Tools.getSeekFromPercentage(25, 120000));
        assertEquals(4000000000L, Tools.getSeekFromPercentage(50, 8000000000L));
        // 59999 ms is shown as 0:59, so seconds are cut off rather than rounded; the hours field
        // appears only from one hour up.
        assertEquals("0:59", Tools.milliSecondsToTimer(59999));
        assertEquals("1:05", Tools.milliSecondsToTimer(65000));
        assertEquals("1:02:05", Tools.milliSecondsToTimer(3725000));
    }
}
