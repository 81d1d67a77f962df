/*
 * Shows the radio stations of one country in a grid, and lets the user pick another country from a
 * list filtered by typed text. On resume or refresh, onRefreshRadio reads the saved country,
 * falling back to Canada, and shows it on the select button. It then queues two requests on the
 * application's Volley queue: RadioTaskCountry fills arrayList_country for the picker, and
 * RadioTask fills arrayList_radio_latest with that country's stations, both in main-thread
 * callbacks. showRefresh switches between a shimmer placeholder and the content while requests
 * run. Each station's overflow popup offers favorites, stored through DatabaseHandler, and
 * sharing, and the search menu item covers the parent fragment with a FragmentSearch.
 */
package com.mitabex.radiotuner.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.mitabex.radiotuner.MyApplication;
import com.mitabex.radiotuner.Preference;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.adapters.AdapterRadio;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.RadioTask;
import com.mitabex.radiotuner.utils.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLocal extends Fragment {

    private MainActivity mainActivity;
    ShimmerFrameLayout lyt_shimmer;
    RecyclerView recyclerView;
    /**
     * Replaced by RadioTask each time a station is parsed; being static, one value is shared by
     * every instance of this fragment.
     */
    public static AdapterRadio adapterRadio;
    ArrayList<ItemRadio> arrayList_radio_latest;
    String state;
    Button btn_select_country;
    ArrayList<String> arrayList_country;
    Tools tools;
    RelativeLayout lyt_parent;
    private RelativeLayout mSelectCountryLayout;
    EditText ed__search_text;
    View lyt_empty;
    View lyt_failed;
    Button btn_empty_retry;
    Button btn_failed_retry;
    private SwipeRefreshLayout swipeRefreshLayout;
    RadioTask radioTask;
    RelativeLayout lyt_content;
    Boolean isLoaded = false;
    final Boolean isVisible = false;
    /**
     * Holds the saved "country" and "state" strings; a stored empty string is treated like an
     * absent one.
     */
    final Preference prefs = new Preference();
    /**
     * Title given to the favorite menu item when the popup opened; the item's click handler
     * compares it with the two option strings to choose between adding and removing.
     */
    private CharSequence charSequence = null;
    private DatabaseHandler databaseHandler;
    /**
     * Favorite rows found for the station whose popup was opened last.
     */
    private ArrayList<ItemRadio> data;
    String country;
    ArrayAdapter<String> countryAdapter;
    private TextWatcher countryWatcher;

    private final TextWatcher etTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!TextUtils.isEmpty(mToolbarEditText.getText().toString().trim())) {

                FragmentManager fragmentManager = getParentFragment().getFragmentManager();
                FragmentSearch fragmentSearch = new FragmentSearch();

                fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragmentSearch.setExitTransition(new Slide(Gravity.TOP));

                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .hide(getParentFragment())
                        .add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search))
                        .addToBackStack(null)
                        .commit();

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private EditText mToolbarEditText;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);

        mSelectCountryLayout = view.findViewById(R.id.relative_select_country);
        lyt_parent = view.findViewById(R.id.local_lyt_parent);
        arrayList_country = new ArrayList<>();
        tools = new Tools(mainActivity);
        ed__search_text = view.findViewById(R.id.text);
        arrayList_radio_latest = new ArrayList<>();
        btn_select_country = view.findViewById(R.id.local_select_btn);
        lyt_shimmer = view.findViewById(R.id.local_shimmer_view_container);
        lyt_content = view.findViewById(R.id.local_lyt_content);
        swipeRefreshLayout = view.findViewById(R.id.local_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        lyt_empty = view.findViewById(R.id.local_lyt_empty);
        lyt_failed = view.findViewById(R.id.local_lyt_no_network);

        btn_empty_retry = view.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry);

        recyclerView = view.findViewById(R.id.local_recyclerView);
        // One column on most screens, more on xlarge or landscape screens; see
        // calculateNumberOfColumns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(mainActivity, calculateNumberOfColumns());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Starts empty; RadioTask later builds a new adapter over the same list each time a
        // station arrives.
        adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
        recyclerView.setAdapter(adapterRadio);

        if (isVisible && !isLoaded) {
            Log.d("Location", "Country " + prefs.getStringpreference("country", "Canada"));
            if (!prefs.getStringpreference("country", "Canada").equals("")) {
                country = prefs.getStringpreference("country", "Canada");
            } else {
                country = "Canada";
            }
            RadioTaskCountry();
            btn_select_country.setText(country);
            if (!btn_select_country.getText().toString().equals("Select country...")) {
                RadioTask(btn_select_country.getText().toString());
            } else {
                RadioTask(country);
            }
            isLoaded = true;
        }

        btn_empty_retry.setOnClickListener(v -> onRefreshRadio());

        btn_failed_retry.setOnClickListener(v -> onRefreshRadio());

        // Opening the picker hides the button and shows the search box and list; swipe refresh
        // stays off until a country is picked or the box is cleared, so a pull on the list does
        // not start a reload.
        btn_select_country.setOnClickListener(view12 -> {
            swipeRefreshLayout.setEnabled(false);

            EditText editText = view.findViewById(R.id.text);

            mSelectCountryLayout.setVisibility(View.VISIBLE);
            btn_select_country.setVisibility(View.GONE);

            Button btn_clear_search = view.findViewById(R.id.btn_clear);
            // Closing without a pick restores the button, hides the keyboard and empties the
            // search text, which also resets the list filter.
            btn_clear_search.setOnClickListener(view1 -> {
                mSelectCountryLayout.setVisibility(View.GONE);
                btn_select_country.setVisibility(View.VISIBLE);
                InputMethodManager iMM = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                iMM.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                swipeRefreshLayout.setEnabled(true);
                editText.setText("");
            });


            ListView listView = view.findViewById(R.id.local_listview);
            listView.setDivider(null);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // Backed directly by arrayList_country, the list that RadioTaskCountry fills.
            countryAdapter = new ArrayAdapter<>(mainActivity, R.layout.layout_listview, R.id.list_content, arrayList_country);
            listView.setAdapter(countryAdapter);

            // The position refers to the filtered list, so the name comes from the adapter rather
            // than from arrayList_country.get(position), which could point at another country.
            listView.setOnItemClickListener((parent, view13, position, id) -> {
                country = String.valueOf(parent.getItemAtPosition(position));
                // Saving it lets onRefreshRadio on the next resume load this country again instead
                // of the default.
                prefs.setStringpreference("country", country);
                RadioTask(country);
                btn_select_country.setText(String.valueOf(parent.getItemAtPosition(position)));
                mSelectCountryLayout.setVisibility(View.GONE);
                btn_select_country.setVisibility(View.VISIBLE);
                editText.setText("");
                InputMethodManager iMM = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                iMM.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                swipeRefreshLayout.setEnabled(true);
            });

            // The watcher of an earlier opening is replaced, not kept alongside this one.
            editText.removeTextChangedListener(countryWatcher);
            countryWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filtering runs in the background on the adapter's own copy of the entries
                    // and publishes the matches; arrayList_country itself keeps every country.
                    countryAdapter.getFilter().filter(s);
                }
            };
            editText.addTextChangedListener(countryWatcher);
        });

        // on swipe list
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The shimmer shows at once, but the reload itself starts only after a fixed 2000 ms
            // delay.
            showRefresh(true);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                onRefreshRadio();
                adapterRadio.notifyDataSetChanged();
                adapterRadio.notifyItemRangeInserted(0, arrayList_radio_latest.size());
            }, 2000);
        });

        setHasOptionsMenu(true);
        return view;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads both the country list and the stations from the
        // network.
        arrayList_radio_latest.clear();
        onRefreshRadio();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onRefreshRadio() {
        arrayList_radio_latest.clear();
        if (!prefs.getStringpreference("state", "Ontario").equals("")) {
            state = prefs.getStringpreference("state", "Ontario");
        }
        // An absent or empty stored country both end up as "Canada".
        if (!prefs.getStringpreference("country", "Canada").equals("")) {
            country = prefs.getStringpreference("country", "Canada");
        } else {
            country = "Canada";
        }
        btn_select_country.setText(country);
        RadioTaskCountry();
        if (!btn_select_country.getText().toString().equals("Select country...")) {
            RadioTask(btn_select_country.getText().toString());
        } else {
            RadioTask(country);
        }
    }


    // condition to implement grid with one column on mobile view and more than one column on tablet view
    protected int calculateNumberOfColumns() {
        // Only "xlarge" changes the count; small, normal, large and undefined sizes all keep one
        // column.
        String screenSizeCategory = getScreenSizeCategory();
        int columnCount = 1;
        switch (screenSizeCategory) {

            case "xlarge":
                columnCount = 2;
                break;

            case "large":
                break;

            default:
                break;
        }
        // Landscape scales by 1.5 and truncates: xlarge gives (int) (2 * 1.5) = 3 columns, and
        // every other size gives (int) (1 * 1.5) = 1.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = (int) (columnCount * 1.5);
        }
        return columnCount;
    }

    protected String getScreenSizeCategory() {
        // Masks the size bits out of screenLayout; any value besides the four named sizes returns
        // "undefined".
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    private void RadioTask(String country) {
        // Old stations are dropped before the request, so the grid is empty while the shimmer
        // shows.
        arrayList_radio_latest.clear();
        showRefresh(true);
        // Only spaces are encoded: "United States" becomes
        // ".../json/stations/bycountry/United%20States"; other characters go into the URL as they
        // are.
        String RADIO_API_URL = (Constant.getApiUrl() + "/json/stations/bycountry/" + country).replaceAll(" ", "%20");
        // The response is a JSON array of station objects; each needs stationuuid, name, favicon
        // and url, or getString throws and that station is skipped while the loop goes on.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(RADIO_API_URL, response -> {
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject obj = response.getJSONObject(i);
                    ItemRadio radio = new ItemRadio();
                    // The id is the station's index in this response, so ids restart at "0" for
                    // every country.
                    radio.setId(String.valueOf(i));
                    radio.setRadio_id(obj.getString("stationuuid"));
                    radio.setRadio_name(obj.getString("name"));
                    radio.setRadio_image(obj.getString("favicon"));
                    radio.setRadio_url(obj.getString("url"));
                    arrayList_radio_latest.add(radio);
                    // A new adapter is built and set on the grid after each station is added, so
                    // the grid always shows the list as parsed so far.
                    adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
                    recyclerView.setAdapter(adapterRadio);
                    // The shared Constant.item_radio list is seeded only while it is empty, with
                    // the stations parsed so far, and MainActivity is given its first entry.
                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        Constant.item_radio.addAll(arrayList_radio_latest);
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }
                    // The new adapter has no overflow listener yet, so it is attached again each
                    // time.
                    addFavorite();

                    lyt_empty.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showRefresh(false);
                }
            }
            // Runs after the whole array, even when it was empty, so the shimmer always ends on
            // success.
            showRefresh(false);

        }, error -> {
            // On a network or parse failure of the whole request the empty layout is shown over
            // the content.
            showRefresh(false);
            lyt_empty.setVisibility(View.VISIBLE);
        });
        // The application's one request queue. A station request still pending from an earlier
        // call is cancelled, so its stations are not added to this country's list.
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        requestQueue.cancelAll(this);
        jsonArrayRequest.setTag(this);
        requestQueue.add(jsonArrayRequest);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void RadioTaskCountry() {
        // The old entries go at once, so an open picker shows no countries until the response
        // arrives.
        arrayList_country.clear();
        // An open picker's adapter is backed by arrayList_country, so it is told of each change.
        if (countryAdapter != null) {
            countryAdapter.notifyDataSetChanged();
        }
        // This also clears the station list, so it must run before RadioTask, as onRefreshRadio
        // calls it, or stations already loaded would be lost.
        arrayList_radio_latest.clear();
        showRefresh(true);
        // Asks the same API base for its list of countries.
        String RADIO_API_URL = Constant.getApiUrl() + "/json/countries";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(RADIO_API_URL, response -> {
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject obj = response.getJSONObject(i);
                    // An entry with an empty name is listed as "other".
                    if (!obj.getString("name").equals("")) {
                        arrayList_country.add(obj.getString("name"));
                    } else {
                        arrayList_country.add("other");
                    }
                    // The list is rebuilt through a HashSet after every entry, so duplicates
                    // collapse; two blank names both become "other" and it is kept once. The order
                    // then follows the set's iteration, not the response.
                    HashSet<String> hashSet = new HashSet<>(arrayList_country);
                    arrayList_country.clear();
                    arrayList_country.addAll(hashSet);
                    lyt_empty.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRefresh(false);
                }
            }
            // The picker's adapter is told once, after the whole array is in the list.
            if (countryAdapter != null) {
                countryAdapter.notifyDataSetChanged();
            }
            showRefresh(false);
        }, error -> {
            showRefresh(false);
            lyt_empty.setVisibility(View.VISIBLE);
        });
        // This request carries no tag, so the cancelAll in RadioTask does not cancel it.
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        requestQueue.add(jsonArrayRequest);
    }


    // this code to implement add radio to favorite
    public void addFavorite() {

        // The listener gets the tapped view, its station and position, and builds a fresh popup
        // anchored to that view.
        adapterRadio.setOnItemOverflowClickListener((v, radio, pos) -> {
            PopupMenu popupMenu = new PopupMenu(mainActivity, v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_context_favorite: {
                        // charSequence is set further down, after show, from the favorite lookup;
                        // that code runs before any tap on the popup can be handled.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemRadio(radio.getRadio_id(), radio.getRadio_name(), radio.getRadio_image(), radio.getRadio_url(), radio.getCategory_name()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemRadio(radio.getRadio_id()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.menu_context_share: {
                        // Html.fromHtml turns the name's markup and entities into plain text, for
                        // example "&amp;" into "&".
                        String string = Html.fromHtml(radio.getRadio_name()).toString();
                        String share = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the station name, a blank line, the share_content
                        // string, a blank line, and the store page link built from this app's
                        // package name.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, string + "\n\n" + share + "\n\nhttps://play.google.com/store/apps/details?id=" + mainActivity.getPackageName());
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        break;
                    }
                    default:
                        return false;
                }
                return true;
            });
            popupMenu.show();

            // The favorite lookup is made per popup, so the title reflects the database at the
            // moment it opens.
            databaseHandler = new DatabaseHandler(mainActivity);
            data = databaseHandler.getFavRow(radio.getRadio_id());
            // No stored row means the station is not a favorite, so the item offers adding it.
            if (data.size() == 0 | data.isEmpty()) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                // The removal title is set only when the first row's id matches this station's id.
                if (data.get(0).getRadio_id().equals(radio.getRadio_id())) {
                    popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }


    private void showRefresh(final boolean show) {
        // While loading, the content is hidden behind an animated shimmer and the swipe spinner
        // runs; false reverses all three.
        if (show) {
            swipeRefreshLayout.setRefreshing(true);
            lyt_content.setVisibility(View.GONE);
            lyt_shimmer.setVisibility(View.VISIBLE);
            lyt_shimmer.startShimmer();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            lyt_content.setVisibility(View.VISIBLE);
            lyt_shimmer.setVisibility(View.GONE);
            lyt_shimmer.stopShimmer();
        }
    }

    @Override
    public void onDestroy() {
        // The shimmer animation is stopped before the fragment goes away.
        showRefresh(false);
        lyt_shimmer.stopShimmer();
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from other fragments are cleared so only the search action from menu_search_action
        // remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.search) {

            // Search works at the parent level: the parent fragment is hidden and FragmentSearch
            // is added to fragment_container on the back stack, so Back shows the parent again.
            FragmentManager fragmentManager = getParentFragment().getFragmentManager();
            FragmentSearch fragmentSearch = new FragmentSearch();

            fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragmentSearch.setExitTransition(new Slide(Gravity.TOP));

            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .hide(getParentFragment())
                    .add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search))
                    .addToBackStack(getString(R.string.menu_search))
                    .commit();

            return true;
        }

        if (item.getItemId() == R.id.search) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mainActivity.openTimeDialog();
            }
        }
        // Other items return false so the activity or other fragments can still handle them.
        return false;
    }

}
