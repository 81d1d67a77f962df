/*
 * Hosts a five-page tab pager of station lists together with a station-name search that queries a
 * remote JSON API ten stations at a time. Typing in the search field swaps the pager and tabs for
 * a results list, and every edit clears that list and calls getData for offset 0; scrolling to the
 * end calls loadmore for the next page. Both requests turn a JSON array into ItemRadio objects,
 * seed the shared Constant.item_radio list when it is empty and pass its first entry to the
 * hosting MainActivity. addFavorite gives the results adapter an overflow popup that toggles a
 * favorite in the local database or shares the station. The scroll listener and the request
 * callbacks share isLoading, pageNo and itemRadios.
 */
package com.mitabex.radiotuner.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mitabex.radiotuner.MyApplication;
import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.AlarmActivity;
import com.mitabex.radiotuner.activities.DrawerActivity;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.adapters.AdapterRadio;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.AppBarLayoutBehavior;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.Tools;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the tab pager by default and the search results layout while the search field holds
 * non-blank text.
 */
public class FragmentTabLayout extends Fragment {

    /**
     * Sets both the pager's page count and its offscreen limit, so all five tab fragments are kept
     * once created.
     */
    public static final int tab_count = 5;
    /**
     * The pager of this fragment's view.
     */
    public ViewPager viewPager;
    /**
     * Shows the clear button only while the query has non-whitespace characters, so "  " keeps it
     * hidden.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() != 0) {
                bt_clear.setVisibility(View.VISIBLE);
            } else {
                bt_clear.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    public TabLayout tabLayout;
    /**
     * Created when the fragment is constructed, so onCreateView can call it before any view
     * lookup.
     */
    final Preference prefs = new Preference();
    AdapterRadio adapterRadio;
    ImageView img_menu, img_timer;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    Tools tools;
    View lyt_empty, lyt_failed;
    /**
     * Set by the scroll listener before loadmore, and cleared by both loadmore callbacks, so only
     * one load-more request is pending at a time.
     */
    boolean isLoading = false;
    /**
     * Receives every parsed station name from both requests and is never read in this class.
     */
    ArrayList<String> filterdNames;
    Button btn_empty_retry, btn_failed_retry;
    /**
     * The list behind the results adapter. getData empties it, and the scroll listener compares
     * its size with the last visible position.
     */
    ArrayList<ItemRadio> itemRadios;
    private EditText searchEditText;
    private ImageView bt_clear;
    private DatabaseHandler databaseHandler;
    private ArrayList<ItemRadio> data;

    private RelativeLayout mSearchResultsLayout;
    /**
     * mTablayout and tabLayout are found by the same id, so both refer to one view.
     */
    private TabLayout mTablayout;
    private Toolbar mToolbar;
    /**
     * Page size, sent as the limit parameter and multiplied by pageNo for the offset.
     */
    public static final int noOfrecords = 10;
    private MainActivity mainActivity;
    /**
     * Times noOfrecords, the offset query parameter of the search URL. Typing resets it to 0.
     */
    private int pageNo = 0;

    private Toolbar toolbar;
    /**
     * Title of the favorite item in the most recently opened popup. The menu click handler
     * compares it with the two option strings to choose add or remove.
     */
    private CharSequence charSequence = null;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.lyt_tab, container, false);

        AppBarLayout appBarLayout = view.findViewById(R.id.tab_appbar_layout);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // Replaces the app bar's default behavior with the project's AppBarLayoutBehavior through
        // the CoordinatorLayout params.
        AppBarLayout.Behavior behavior = new AppBarLayoutBehavior();
        params.setBehavior(behavior);

        img_menu = view.findViewById(R.id.toolbar_menu);
        img_timer = view.findViewById(R.id.toolbar_timer);

        prefs.setCheckSleepTime();

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        // A limit of tab_count keeps every tab fragment alive to either side of the current page.
        viewPager.setOffscreenPageLimit(tab_count);
        tools = new Tools(mainActivity);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();


        searchEditText = view.findViewById(R.id.toolbar_editText);
        mSearchResultsLayout = view.findViewById(R.id.rrr);
        mTablayout = view.findViewById(R.id.tabs);
        mToolbar = view.findViewById(R.id.toolbar);
        // The toolbar starts hidden, as does the results layout, until the query has text.
        mToolbar.setVisibility(View.GONE);
        mSearchResultsLayout.setVisibility(View.GONE);

        // Registered first of three watchers on the field. It toggles the pager, tabs and results
        // layout on every edit.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().trim().length() != 0) {
                    viewPager.setVisibility(View.GONE);
                    mTablayout.setVisibility(View.GONE);
                    mToolbar.setVisibility(View.GONE);
                    mSearchResultsLayout.setVisibility(View.VISIBLE);
                } else {
                    viewPager.setVisibility(View.VISIBLE);
                    mTablayout.setVisibility(View.VISIBLE);
                    mSearchResultsLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(0);
        // Posted so that setupWithViewPager runs after this method returns. It builds one tab per
        // pager page, titled by getPageTitle.
        tabLayout.post(() -> tabLayout.setupWithViewPager(viewPager));

        img_timer.setOnClickListener(v -> {
            Intent intent = new Intent(mainActivity, AlarmActivity.class);
            // The intent is started from the activity context, and the flag asks Android to run
            // the alarm screen as a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(mainActivity, getString(R.string.title_timer), Toast.LENGTH_SHORT).show();
        });


        img_menu.setOnClickListener(v -> {
            Intent intent = new Intent(mainActivity, DrawerActivity.class);
            startActivity(intent);
        });


        filterdNames = new ArrayList<>();
        bt_clear = view.findViewById(R.id.toolbar_clear);
        bt_clear.setVisibility(View.GONE);


        itemRadios = new ArrayList<>();
        // Second watcher, shown above as a field, which only toggles the clear button.
        searchEditText.addTextChangedListener(textWatcher);

        bt_clear.setOnClickListener(view1 -> {

            // Clearing the text fires all registered watchers, so the pager comes back and getData
            // runs again with an empty name at offset 0.
            searchEditText.setText("");
            bt_clear.setVisibility(View.GONE);
            img_timer.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            mTablayout.setVisibility(View.VISIBLE);
            mSearchResultsLayout.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard shown for the search field.
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        });

        // On finger-up the clear button replaces the timer icon. Returning false lets the EditText
        // still take focus and place the cursor.
        searchEditText.setOnTouchListener((view1, motionEvent) -> {
            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                bt_clear.setVisibility(View.VISIBLE);
                img_timer.setVisibility(View.GONE);
            }
            return false;

        });


        // Starts the first search, with whatever the field holds, before the third watcher is
        // registered, so this call does not itself trigger a second request.
        getData();


        // Every edit starts a fresh search from offset 0 with an emptied list.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                pageNo = 0;
                itemRadios.clear();
                getData();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        progressBar = view.findViewById(R.id.progressBar_fs);
        lyt_empty = view.findViewById(R.id.lyt_empty);
        lyt_failed = view.findViewById(R.id.lyt_no_network);
        btn_empty_retry = view.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry);
        recyclerView = view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // re-measure of the RecyclerView.
        recyclerView.setHasFixedSize(true);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load-more fires only while scrolling down (dy > 0), when the last station is
                // fully visible and no load is pending.
                if (dy > 0) {
                    if (!isLoading) {
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == itemRadios.size() - 1) {
                            isLoading = true;
                            // pageNo becomes the number of pages already held, a short last page
                            // included. For example, 25 items gives 3, so loadmore asks from
                            // offset 30.
                            pageNo = returnPageIndex(itemRadios.size());
                            loadmore();
                        }

                    }

                }
            }


        });

        // Both retry buttons go through searchAction, which checks the network and the query
        // first.
        btn_empty_retry.setOnClickListener(view1 -> searchAction());
        btn_failed_retry.setOnClickListener(view1 -> searchAction());


        return view;
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.app_name));
        // Makes this toolbar the activity's action bar, so that activity must be an AppCompat
        // activity for this call to exist.
        mainActivity.setSupportActionBar(toolbar);
    }

    /**
     * Rounds up, so a short last page counts as one: 9 gives 1, 10 gives 1, 25 gives 3.
     */
    private int returnPageIndex(int count) {
        return (count + noOfrecords - 1) / noOfrecords;
    }

    /**
     * With a network connection this hides the failure layout, then warns about a blank query or
     * searches again from the first page. Without one it shows the failure layout.
     */
    private void searchAction() {

        if (tools.isNetworkAvailable()) {
            lyt_failed.setVisibility(View.GONE);
            // A query of only spaces counts as blank and gets a toast instead of a request.
            if (searchEditText.getText().toString().trim().equals("")) {
                Toast.makeText(mainActivity, getResources().getString(R.string.msg_search_input), Toast.LENGTH_SHORT).show();
            } else {
                pageNo = 0;
                getData();
            }

        } else {
            lyt_failed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the results with page pageNo of the current query. The list is emptied and the
     * adapter told to redraw before the request goes out, so old stations vanish at once.
     */
    private void getData() {
        itemRadios.clear();
        if (adapterRadio != null) {
            adapterRadio.notifyDataSetChanged();
        }
        // Offset is pageNo times 10, so pageNo 2 asks for stations 20 to 29. The name is
        // percent-encoded with Uri.encode, so spaces and symbols are safe in the query string.
        String url = Constant.getApiUrl() + "/json/stations/search?name=" + Uri.encode(searchEditText.getText().toString()) + "&offset=" + pageNo * noOfrecords + "&limit=" + noOfrecords;
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {

            try {
                // Cleared again when the response arrives, so the list holds only this response's
                // stations. The adapter and the empty state are set at once, so an empty or
                // malformed response also shows the empty layout and hides the spinner.
                itemRadios.clear();
                setAdapterToRecyclerView();

                // A response that is not a JSON array throws here; the catch only logs it, and the
                // list stays empty.
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ItemRadio itemRadio = new ItemRadio();
                    // The id is the index within this response, 0 to 9, not the position in the
                    // whole result list.
                    itemRadio.setId(String.valueOf(i));
                    itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                    itemRadio.setRadio_name(jsonObject.getString("name"));
                    itemRadio.setRadio_image(jsonObject.getString("favicon"));
                    itemRadio.setRadio_url(jsonObject.getString("url"));
                    itemRadios.add(itemRadio);

                    filterdNames.add(jsonObject.getString("name"));


                    // A fresh adapter over itemRadios is set after each station, so addFavorite on
                    // the next line always wires the adapter currently shown.
                    setAdapterToRecyclerView();
                    // Seeded only while the shared list is empty, with the stations parsed so far;
                    // on the first iteration that is just this one.
                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        Constant.item_radio.addAll(itemRadios);
                    }
                    if (Constant.item_radio.get(0) != null) {
                        // Hands the first shared station to the activity, which then holds the
                        // same entry after later searches.
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }

                    addFavorite();
                    lyt_empty.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {
            // On failure the list stays as cleared, and the spinner and empty layout are not
            // updated.
            Toast.makeText(mainActivity, mainActivity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();

        });


        // Each attempt waits up to 50000 ms. retry rethrows the error, so a timeout or failure
        // goes to the error listener without another attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);

    }

    /**
     * Appends the page named by pageNo to the existing adapter instead of replacing the list. It
     * needs the adapter made by setAdapterToRecyclerView.
     */
    private void loadmore() {

        String url = Constant.getApiUrl() + "/json/stations/search?name=" + Uri.encode(searchEditText.getText().toString()) + "&offset=" + pageNo * noOfrecords + "&limit=" + noOfrecords;
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // Cleared on every response, whether it holds stations or not.
            isLoading = false;

            try {
                ArrayList<ItemRadio> itemRadioArrayList = new ArrayList<>();

                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // itemRadioArrayList is cleared at the top of each iteration, so every addItem
                    // call receives a one-element list.
                    itemRadioArrayList.clear();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ItemRadio itemRadio = new ItemRadio();
                    itemRadio.setId(String.valueOf(i));
                    itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                    itemRadio.setRadio_name(jsonObject.getString("name"));
                    itemRadio.setRadio_image(jsonObject.getString("favicon"));
                    itemRadio.setRadio_url(jsonObject.getString("url"));
                    itemRadioArrayList.add(itemRadio);

                    // Adds one station per call through the adapter's addItem rather than to
                    // itemRadios here.
                    adapterRadio.addItem(itemRadioArrayList);

                    filterdNames.add(jsonObject.getString("name"));

                    // When the shared list is empty this seeds it from itemRadios, not from the
                    // page just parsed.
                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        Constant.item_radio.addAll(itemRadios);
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }

                    // Re-registers the overflow listener on the same adapter after each added
                    // station.
                    addFavorite();
                    lyt_empty.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {
            // Clearing the flag on error lets the next downward scroll at the end try this page
            // again.
            isLoading = false;
            Toast.makeText(mainActivity, mainActivity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();

        });


        // Same policy as getData: a 50000 ms timeout and no repeat after a failure.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        requestQueue.add(stringRequest);

    }


    /**
     * Builds a new adapter over itemRadios each call and then updates the spinner and empty layout
     * to match the list.
     */
    public void setAdapterToRecyclerView() {
        adapterRadio = new AdapterRadio(mainActivity, itemRadios);
        recyclerView.setAdapter(adapterRadio);

        setEmpty();


    }


    /**
     * Installs one overflow handler on the current adapter. Each tap builds a popup whose favorite
     * item reads as set or unset according to the database.
     */
    public void addFavorite() {

        adapterRadio.setOnItemOverflowClickListener((v, obj, position) -> {
            PopupMenu popupMenu = new PopupMenu(mainActivity, v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_context_favorite:
                        // charSequence is read here when an item is chosen, after the code below
                        // the popup's show call has set it.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemRadio(obj.getRadio_id(), obj.getRadio_name(), obj.getRadio_image(), obj.getRadio_url(), obj.getCategory_name()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            // Removal uses a station built from the id alone, so only the id takes
                            // part in it.
                            databaseHandler.RemoveFav(new ItemRadio(obj.getRadio_id()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.menu_context_share:
                        String pn = mainActivity.getPackageName();
                        // Html.fromHtml turns entities and tags in the name into plain text before
                        // sharing.
                        String title = Html.fromHtml(obj.getRadio_name()).toString();
                        // The body is the share text, a blank line, and a store listing address
                        // built from this app's package name.
                        String body = Html.fromHtml(getResources().getString(R.string.share_content)).toString() + "\n\n" + "https://play.google.com/store/apps/details?id=" + pn;
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + body);
                        // The plain-text type lets any app that accepts ACTION_SEND text receive
                        // the station.
                        sharingIntent.setType("text/plain");
                        startActivity(sharingIntent);
                        return true;
                    default:
                        return false;
                }
            });

            popupMenu.show();
            // The handler is created on every tap, before any menu item can be chosen, so
            // databaseHandler is set when the click handler above uses it.
            databaseHandler = new DatabaseHandler(mainActivity);
            data = databaseHandler.getFavRow(obj.getRadio_id());
            // No favorite row for this id sets the item to the add option. A row with the same id
            // sets it to the remove option.
            if (data.size() == 0 | data.isEmpty()) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else if (data.get(0).getRadio_id().equals(obj.getRadio_id())) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }

    /**
     * Called only after a response, so the spinner is hidden whether or not stations arrived. An
     * empty list shows the empty layout in place of the list.
     */
    public void setEmpty() {
        progressBar.setVisibility(View.GONE);
        if (itemRadios.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_empty.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            lyt_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Five fixed pages, whose positions match in getItem and getPageTitle: local, top, recent,
     * favorite, all.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            // With this behavior only the page being shown reaches the resumed state; the other
            // kept pages stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Called once per position when the pager first needs that page. The fragment is then kept
         * by the child fragment manager and reused.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new FragmentLocal();
                case 1:
                    return new FragmentTopRadio();
                case 2:
                    return new FragmentRecents();
                case 3:
                    return new FragmentFavorite();
                case 4:
                    return new FragmentRadio();
                // The pager asks only for positions below getCount, so this default is not reached
                // with five pages.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tab_count;
        }

        /**
         * These titles become the tab labels through setupWithViewPager.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:
                    return getResources().getString(R.string.tab_local);
                case 1:
                    return getResources().getString(R.string.tab_topradios);
                case 2:
                    return getResources().getString(R.string.tab_recent);
                case 3:
                    return getResources().getString(R.string.tab_fav);
                case 4:
                    return getResources().getString(R.string.tab_all);
                default:
                    return null;
            }
        }

    }

}
