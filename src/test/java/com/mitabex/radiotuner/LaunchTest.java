/*
 * Robolectric tests that drive the splash screen, the Local tab of MainActivity and the empty
 * state shown when a request fails. Each test first calls StandIns.start(), then steers the app
 * through the system properties radiotuner.geoip_url and radiotuner.api_url. Those properties
 * point either at a local HttpServer built by answering() or at a port where nothing listens, from
 * closedUrl(). Results arrive asynchronously, so every check on intents, rows, list counts or
 * visibility polls through StandIns.idleUntil, wrapped by next() and assertRows().
 */
package com.mitabex.radiotuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;
import com.mitabex.radiotuner.activities.ActivitySplash;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.fragments.FragmentTabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/** Launch and the Local tab, and the empty state of a failed request. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @Test
    public void splashFillsBarStoresLocationAndOpensMainOnThatCountry() throws Exception {
        // setup() takes the splash through create, start and resume, but the lookup finishes
        // later, so next() waits for the started activity before the bar is expected at 100.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = next(splash);
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressBar)).getProgress());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Germany", next.getStringExtra("country"));
        // The looked-up country is both passed to MainActivity as the country extra and stored in
        // Preference, with the region stored as state.
        assertEquals("Germany", new Preference().getStringpreference("country"));
        assertEquals("Berlin", new Preference().getStringpreference("state"));

        // Building MainActivity from the splash's own intent checks that the Local tab loads
        // stations for the country the intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertRows(main.findViewById(R.id.local_recyclerView), "Berlin Welle 1", "Berlin Welle 2");
    }

    @Test
    public void splashStillOpensMainWhenLookupFails() throws Exception {
        // The port was free a moment before, so the connection is refused, and the splash must
        // still move on to MainActivity.
        System.setProperty("radiotuner.geoip_url", closedUrl());
        Intent next = next(Robolectric.buildActivity(ActivitySplash.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashReadsBodyOfSeveralLinesAndTakesEmptyOrNonJsonBodyAsFailedLookup() throws Exception {
        // Each case pairs a response body with the country extra it should yield: a JSON body
        // spread over several lines gives France, while an empty body or the text oops gives an
        // empty string.
        String[][] cases = {{"{\n\"country_name\": \"France\",\n\"region_name\": \"Brittany\"\n}", "France"}, {"", ""}, {"oops", ""}};
        for (String[] c : cases) {
            HttpServer server = answering(200, c[0]);
            System.setProperty("radiotuner.geoip_url", "http://127.0.0.1:" + server.getAddress().getPort());
            Intent next = next(Robolectric.buildActivity(ActivitySplash.class).setup().get());
            // Stopping the server before asserting means a failing case still releases its port.
            server.stop(0);
            assertEquals(c[1], next.getStringExtra("country"));
        }
    }

    @Test
    public void recreatedMainKeepsOneTabFragment() {
        // recreate() destroys the activity and rebuilds it from saved state, so finding exactly
        // one FragmentTabLayout shows the rebuild reuses the restored fragment rather than adding
        // a second.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentTabLayout).count());
    }

    @Test
    public void localTabShowsCanadaUnstoredAndLoadsCountryPickedFromFilteredList() throws Exception {
        MainActivity main = main();
        RecyclerView local = main.findViewById(R.id.local_recyclerView);
        // Canada's station appears although no country is stored in Preference.
        assertRows(local, "Maple FM 1");
        TextView button = main.findViewById(R.id.local_select_btn);
        assertEquals("Canada", button.getText().toString());

        button.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_select_country).getVisibility());
        ListView list = main.findViewById(R.id.local_listview);
        // The country list holds four entries, and typing uni narrows it to two that include
        // United States.
        assertEquals(4, list.getCount());
        ((EditText) main.findViewById(R.id.text)).setText("uni");
        // Filtering happens after setText returns, so the count is polled rather than read at
        // once.
        assertTrue(StandIns.idleUntil(() -> list.getCount() == 2));
        // The order of the two filtered entries is not fixed by this test, so the position of
        // United States is found instead of assumed.
        int us = "United States".equals(list.getItemAtPosition(0)) ? 0 : 1;
        assertEquals("United States", list.getItemAtPosition(us));
        // The click must set the button text, hide the picker and reload Local for the chosen
        // country.
        list.performItemClick(null, us, us);

        assertEquals("United States", button.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.relative_select_country).getVisibility());
        assertRows(local, "Liberty FM 1", "Liberty FM 2");
    }

    @Test
    public void failedRequestShowsEmptyStateAndRetryReloads() throws Exception {
        String api = System.getProperty("radiotuner.api_url");
        // The current api_url is kept in api, and a closed port makes both the Local and the Top
        // requests fail.
        System.setProperty("radiotuner.api_url", closedUrl());
        MainActivity main = main();
        View localEmpty = main.findViewById(R.id.local_lyt_empty);
        assertTrue(StandIns.idleUntil(() -> localEmpty.getVisibility() == View.VISIBLE));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        View topEmpty = main.findViewById(R.id.top_lyt_empty);
        assertTrue(StandIns.idleUntil(() -> topEmpty.getVisibility() == View.VISIBLE));

        // The URL is put back before the retry click, so the retry reaches the server, fills Local
        // with Canada's station and hides the empty layout.
        System.setProperty("radiotuner.api_url", api);
        localEmpty.findViewById(R.id.btn_empty_retry).performClick();
        assertRows(main.findViewById(R.id.local_recyclerView), "Maple FM 1");
        assertEquals(View.GONE, localEmpty.getVisibility());
    }

    @Test
    public void localTabKeepsPickedCountryAndCountryListOnResumeWithOneRequestQueue() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        RecyclerView local = main.findViewById(R.id.local_recyclerView);
        assertRows(local, "Maple FM 1");
        // Volley dispatcher threads are counted after the first load; the same count after two
        // pause/resume cycles shows resuming created no further request queue.
        long threads = dispatchers();
        TextView button = main.findViewById(R.id.local_select_btn);
        button.performClick();
        ListView list = main.findViewById(R.id.local_listview);
        activity.pause().resume(); // the country list open, unfiltered, is reloaded
        assertRows(local, "Maple FM 1");
        // Four items means the reload brought back the full, unfiltered list even though it was
        // open during the pause.
        assertTrue(StandIns.idleUntil(() -> list.getCount() == 4));
        // The entries are not assumed to come back in a known order, so United States is searched
        // for among all four.
        int us = IntStream.range(0, 4).filter(i -> "United States".equals(list.getItemAtPosition(i)))
                .findFirst().getAsInt();
        list.performItemClick(null, us, us);
        assertRows(local, "Liberty FM 1");

        // A second cycle must keep United States and its stations rather than fall back to Canada.
        activity.pause().resume();
        assertEquals("United States", button.getText().toString());
        assertRows(local, "Liberty FM 1");
        assertEquals(threads, dispatchers());
    }

    /** Volley's network threads alive now; each request queue starts its own. */
    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Starts a server on this machine that answers every request with this status and body. */
    static HttpServer answering(int status, String text) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means the response has no body, while 0 would mean a chunked
            // body, so an empty text is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Intent next(ActivitySplash splash) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is captured inside
        // the lambda rather than fetched again after the wait.
        assertTrue(StandIns.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return next[0];
    }

    static String closedUrl() throws Exception {
        // The port is bound and then freed when the try block ends, so the URL names a port with
        // no listener unless something else takes it first.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view of the tab fragment of the given class. */
    static View tab(MainActivity main, Class<? extends Fragment> type) {
        // Searches the child fragments of the first fragment the activity's manager lists, and
        // throws an AssertionError carrying the class name when none matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Waits until the first rows on screen show these names, then checks them. */
    static void assertRows(RecyclerView rv, String... names) throws Exception {
        List<String> want = List.of(names);
        // The result of the wait is ignored on purpose, so that after a timeout the assertEquals
        // below reports the rows actually shown.
        StandIns.idleUntil(() -> shown(rv, names.length).equals(want));
        assertEquals(want, shown(rv, names.length));
    }

    private static List<String> shown(RecyclerView rv, int n) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, up to n of them, so fewer children than names gives a
        // shorter list that fails the match.
        for (int i = 0; i < Math.min(n, rv.getChildCount()); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return out;
    }

    /** The names of all rows the list holds, as each row would show them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<String> names(RecyclerView rv) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder instead of read from a child, so rows that
            // are not laid out are also included; view type 0 is used for every row.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(R.id.row_label)).getText().toString());
        }
        return out;
    }
}
