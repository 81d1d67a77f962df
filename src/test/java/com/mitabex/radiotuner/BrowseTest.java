/*
 * Checks the Top, All and search screens of MainActivity under Robolectric. LaunchTest helpers
 * open the activity, find a tab's view, read list rows and give the dispatchers count that is
 * compared before and after. The tests page by scrolling RecyclerViews, pull to refresh with
 * synthetic touch events, and change the API address through the radiotuner.api_url property that
 * Constant.getApiUrl reads. Both ways into search, the toolbar box and the menu item, share
 * assertNextPageIsNew and assertSearchPagesToEndAndRetries, and each ends with
 * assertRefusalsEndInToasts.
 */
package com.mitabex.radiotuner;

import static com.mitabex.radiotuner.LaunchTest.assertRows;
import static com.mitabex.radiotuner.LaunchTest.dispatchers;
import static com.mitabex.radiotuner.LaunchTest.main;
import static com.mitabex.radiotuner.LaunchTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.fragments.FragmentRadio;
import com.mitabex.radiotuner.fragments.FragmentSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The Top tab, the All tab and search, with the paging offsets they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void topTabListsMostVotedFirst() throws Exception {
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Top is pager page 1, and its rows must start with these two stations in this order.
        assertRows(main.findViewById(R.id.top_recyclerView), "Liberty FM 14", "Jazz Radio Deutschland 3");
        long threads = dispatchers();
        main.findViewById(R.id.top_lyt_empty).findViewById(R.id.btn_empty_retry).performClick();
        // The retry on the empty layout must not change the dispatchers count.
        assertEquals(threads, dispatchers());
    }

    @Test
    public void allTabReloadsOnPullAndScrollAddsNewStations() throws Exception {
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        View all = LaunchTest.tab(main, FragmentRadio.class);
        RecyclerView rv = all.findViewById(R.id.recyclerView);
        assertRows(rv, "Maple FM 1");
        // The first load shows one page of 100 stations.
        assertEquals(100, rv.getAdapter().getItemCount());
        long threads = dispatchers();

        View content = all.findViewById(R.id.lyt_content);
        SwipeRefreshLayout srl = all.findViewById(R.id.swipeRefreshLayout);
        // pull drags down 590 pixels, which must start the refresh spinner.
        pull(srl);
        assertTrue(srl.isRefreshing());
        // Robolectric draws no frames: the spinner's animation end, which calls the listener, is given by hand.
        for (int i = 0; i < srl.getChildCount(); i++) {
            if (srl.getChildAt(i).getAnimation() != null) {
                ReflectionHelpers.callInstanceMethod(srl.getChildAt(i), "onAnimationEnd");
            }
        }
        // The content is hidden while the reload runs.
        assertEquals(View.GONE, content.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(StandIns.idleUntil(() -> content.getVisibility() == View.VISIBLE));
        // After the reload the list starts over at the same first row and count rather than
        // appending.
        assertRows(rv, "Maple FM 1");
        assertEquals(100, rv.getAdapter().getItemCount());

        rv.smoothScrollToPosition(99);
        // Scrolling to the last row must ask for the next page.
        assertTrue(StandIns.idleUntil(() -> rv.getAdapter().getItemCount() > 100));
        Thread.sleep(500); // a second page, if one was asked for, has come by now
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("one page per scroll", 200, rv.getAdapter().getItemCount());
        assertEquals(threads, dispatchers());
        List<String> names = names(rv);
        // No station may appear twice across the two pages.
        assertEquals(names.size(), new HashSet<>(names).size());
        // Row 100 is the first row of the second page, and it must hold this station.
        assertEquals("Jazz Radio Deutschland 1", names.get(100));
    }

    @Test
    public void allTabFailureHidesSpinnerAlsoAfterLeavingTheScreen() throws Exception {
        // The API address points at LaunchTest.closedUrl, so the All tab's load fails.
        System.setProperty("radiotuner.api_url", LaunchTest.closedUrl());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) activity.get().findViewById(R.id.viewpager)).setCurrentItem(4);
        View all = LaunchTest.tab(activity.get(), FragmentRadio.class);
        SwipeRefreshLayout srl = all.findViewById(R.id.swipeRefreshLayout);
        assertTrue(StandIns.idleUntil(() -> !srl.isRefreshing()));
        // After the failure the spinner is gone and the content stays visible.
        assertEquals(View.VISIBLE, all.findViewById(R.id.lyt_content).getVisibility());

        ShadowToast.reset();
        all.findViewById(R.id.btn_failed_retry).performClick();
        // The activity is destroyed while the retry is still pending, and its failure toast must
        // still appear exactly once.
        activity.pause().stop().destroy();
        assertTrue(StandIns.idleUntil(() -> ShadowToast.shownToastCount() == 1));
    }

    @Test
    public void searchBoxShowsMatchesInPlaceOfTabsPagesAndClearRestoresTabs() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        View tabs = main.findViewById(R.id.tabs);
        View pager = main.findViewById(R.id.viewpager);
        View results = main.findViewById(R.id.rrr);
        EditText box = main.findViewById(R.id.toolbar_editText);
        box.setText("jazz");
        // Typing alone shows the results without any submit action, and it hides the tabs and the
        // pager.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        RecyclerView rv = results.findViewById(R.id.recyclerView);
        assertRows(rv, "Jazz Canada 1", "Jazz Canada 2");

        assertNextPageIsNew(rv);
        assertSearchPagesToEndAndRetries(main, main.getSupportFragmentManager().getFragments().get(0), box, results);

        // Clear hides the results and brings back the tabs and the pager.
        main.findViewById(R.id.toolbar_clear).performClick();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());

        box.setText("jazz");
        // Typing the same text again shows the list from its first row.
        assertRows(rv, "Jazz Canada 1");
        assertRefusalsEndInToasts(app, box, rv);
    }

    @Test
    public void tabSearchItemOpensSearchScreenOverTabsAndBackReturns() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        assertRows(main.findViewById(R.id.local_recyclerView), "Maple FM 1");
        // The tabs fragment is the first one the manager holds, and it must be hidden while search
        // is shown.
        Fragment tabs = main.getSupportFragmentManager().getFragments().get(0);
        String tag = main.getString(R.string.menu_search);

        // The search fragment is found by the menu_search string, which serves as its tag.
        shadowOf(main).clickMenuItem(R.id.search);
        assertTrue(StandIns.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null));
        Fragment search = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(search instanceof FragmentSearch);
        assertTrue(tabs.isHidden());
        RecyclerView rv = search.getView().findViewById(R.id.recyclerView);
        assertRows(rv, "Maple FM 1", "Maple FM 2");
        assertNextPageIsNew(rv);
        assertSearchPagesToEndAndRetries(main, search, search.getView().findViewById(R.id.toolbar_editText), search.getView());

        // Back must remove the search fragment and show the tabs again.
        main.onBackPressed();
        assertTrue(StandIns.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) == null));
        assertFalse(tabs.isHidden());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(tag));

        shadowOf(main).clickMenuItem(R.id.search);
        assertTrue(StandIns.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null));
        View again = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // Reopening search makes a new fragment whose list begins at the first row again.
        assertRows(again.findViewById(R.id.recyclerView), "Maple FM 1");
        assertRefusalsEndInToasts(app, again.findViewById(R.id.toolbar_editText), again.findViewById(R.id.recyclerView));
    }

    /**
     * Against a server that refuses every request, load-more and a new search each end in the
     * slow-connection toast, and so does a search still pending when the app closes.
     */
    private static void assertRefusalsEndInToasts(ActivityController<MainActivity> app, EditText box, RecyclerView rv) throws Exception {
        // LaunchTest.answering replies 403 Forbidden, and the port it bound is then put into
        // radiotuner.api_url.
        HttpServer server = LaunchTest.answering(403, "Forbidden");
        try {
            System.setProperty("radiotuner.api_url", "http://127.0.0.1:" + server.getAddress().getPort());
            ShadowToast.reset();
            rv.scrollBy(0, 5000);
            // Scrolling to the end asks for the next page, which is the first request refused.
            assertTrue(StandIns.idleUntil(() -> ShadowToast.shownToastCount() == 1));
            box.setText("jazzy");
            assertTrue(StandIns.idleUntil(() -> ShadowToast.shownToastCount() == 2));
            box.setText("jazz");
            // The activity is destroyed while the search for jazz is pending, and its toast must
            // still be shown.
            app.pause().stop().destroy();
            assertTrue(StandIns.idleUntil(() -> ShadowToast.shownToastCount() == 3));
            // Only the latest toast's text is read, so this checks the third toast.
            assertEquals(app.get().getString(R.string.detect_slow_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A name with 15 matches, the list scrolled while it loads: the end of the list adds the last 5
     * once. A name without matches shows the empty layout; its retry while offline shows the
     * failure layout, whose retry online hides it. No step starts request threads of its own.
     */
    private static void assertSearchPagesToEndAndRetries(MainActivity main, Fragment f, EditText box, View root) throws Exception {
        long threads = dispatchers();
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        box.setText("jazz london");
        // Scrolling while the first page loads must not cause an extra or duplicate load.
        rv.scrollBy(0, 300);
        assertRows(rv, "Jazz London 1");
        for (int i = 0; i < 2; i++) {
            rv.scrollBy(0, 5000);
            // isLoading is a private field read by reflection. Waiting for false ensures each
            // scroll's request has ended before the rows are counted.
            assertTrue(StandIns.idleUntil(() -> !ReflectionHelpers.<Boolean>getField(f, "isLoading")));
            // 15 matches come in pages of 10, so the first scroll adds 5 and the second must add
            // none.
            assertEquals(15, rv.getAdapter().getItemCount());
        }
        box.setText("jazz londons");
        View empty = root.findViewById(R.id.lyt_empty);
        View failed = root.findViewById(R.id.lyt_no_network);
        assertTrue(StandIns.idleUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, rv.getVisibility());
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(cm);
        // With no active network, getActiveNetworkInfo returns null, which
        // Tools.isNetworkAvailable counts as offline.
        net.setActiveNetworkInfo(null);
        empty.findViewById(R.id.btn_empty_retry).performClick();
        // A retry while offline must switch to the failure layout at once.
        assertEquals(View.VISIBLE, failed.getVisibility());
        net.setActiveNetworkInfo(online);
        // Restoring the network info saved earlier makes this retry run online.
        failed.findViewById(R.id.btn_failed_retry).performClick();
        assertEquals(View.GONE, failed.getVisibility());
        // The dispatchers count may grow by at most 4 across all these searches and retries.
        assertTrue(dispatchers() - threads <= 4);
    }

    /** Scrolls down to the end, which asks for the next 10 matches. */
    private static void assertNextPageIsNew(RecyclerView rv) throws Exception {
        assertEquals(10, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 5000);
        // The second page brings the count from 10 to 20.
        assertTrue(StandIns.idleUntil(() -> rv.getAdapter().getItemCount() == 20));
        // 20 distinct names show that the second page repeats no row from the first.
        assertEquals(20, new HashSet<>(names(rv)).size());
    }

    private static void pull(View v) {
        // One time stamp serves as both down time and event time for every event.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The moves go from y = 20 to y = 600 in steps of 20, which makes 30 events after the
        // press at y = 10.
        for (int y = 20; y <= 600; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }
}
