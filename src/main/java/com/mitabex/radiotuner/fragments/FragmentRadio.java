/*
 * Shows a paged grid of radio stations fetched as JSON from the API, and lets each station be
 * added to or removed from favorites, or shared. onResume, swipe refresh and both retry buttons go
 * through onRefreshRadio, which resets pageNo and calls getData to rebuild the list from the first
 * page. Each scroll that comes to rest advances pageNo and calls loadMore, which appends that page
 * through the adapter. While the shared Constant.item_radio is empty, either request fills it from
 * the current list and passes its first station to the activity. The search menu item hides the
 * parent fragment and stacks a search fragment over it.
 */
package com.mitabex.radiotuner.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mitabex.radiotuner.MyApplication;
import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.adapters.AdapterRadio;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.AllRadioDatabaseHandler;
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.Tools;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRadio extends Fragment {

    /**
     * Page size, sent as the limit and multiplied by pageNo for the offset: pageNo 2 gives
     * offset=200&limit=100.
     */
    public static final int noOfrecords = 100;
    final Boolean isVisible = false;
    AllRadioDatabaseHandler allRadioDatabaseHandler;
    ArrayList<ItemRadio> arrayList_radio_latest;
    Button btn_empty_retry, btn_failed_retry;
    GridLayoutManager gridLayoutManager;
    RecyclerView recyclerView;
    RelativeLayout lyt_parent;
    RelativeLayout lyt_content;
    View lyt_empty;
    View lyt_failed;
    Boolean isLoaded = false;
    ShimmerFrameLayout lyt_shimmer;
    Tools tools;
    FrameLayout template;
    /**
     * getData replaces this with a new instance for every parsed station, so code reading it sees
     * the latest adapter.
     */
    public static AdapterRadio adapterRadio;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Title put on the favorite menu item when the popup opens; the click handler compares it with
     * the option strings to choose between adding and removing.
     */
    private CharSequence charSequence = null;
    /**
     * Favorite rows found for the station whose popup was last opened.
     */
    private ArrayList<ItemRadio> data;
    private DatabaseHandler databaseHandler;
    /**
     * Set in onAttach, which runs before onCreateView, so every use below has a host activity.
     */
    private MainActivity mainActivity;
    /**
     * Times noOfrecords, sent as the offset parameter. It starts at 0, is reset by each reload, and
     * rises by one each time a scroll comes to rest.
     */
    private int pageNo = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_radio, container, false);

        lyt_parent = root.findViewById(R.id.lyt_parent);

        tools = new Tools(mainActivity);
        allRadioDatabaseHandler = new AllRadioDatabaseHandler(mainActivity);
        arrayList_radio_latest = new ArrayList<>();

        lyt_shimmer = root.findViewById(R.id.shimmer_view_container);
        lyt_content = root.findViewById(R.id.lyt_content);

        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        lyt_empty = root.findViewById(R.id.lyt_empty);
        lyt_failed = root.findViewById(R.id.lyt_no_network);
        btn_empty_retry = root.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = root.findViewById(R.id.btn_failed_retry);

        recyclerView = root.findViewById(R.id.recyclerView);
        // Column count is computed once, when the view is created.
        gridLayoutManager = new GridLayoutManager(mainActivity, calculateNumberOfColumns());
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        //set data and list adapter
        adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
        // The adapter starts on the empty list; getData swaps in a new one as stations arrive.
        recyclerView.setAdapter(adapterRadio);


        // onScrollStateChanged fires on every transition (dragging, settling, idle); only the idle
        // one, which ends each gesture, loads the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // Any gesture that comes to rest advances the page, even one that does not reach
                // the end. After three such gestures pageNo is 3 and loadMore asks for offset=300.
                pageNo++;
                loadMore();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // on first open detail
        if (isVisible && !isLoaded) {
            getData();
            isLoaded = true;
        }

        btn_empty_retry.setOnClickListener(v -> onRefreshRadio());
        btn_failed_retry.setOnClickListener(v -> onRefreshRadio());

        swipeRefreshLayout.setOnRefreshListener(() -> {
            showRefresh(true);
            // The reload runs on the main looper after 2000 ms; the spinner set just before stays
            // on meanwhile.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                onRefreshRadio();
                adapterRadio.notifyDataSetChanged();
                adapterRadio.notifyItemRangeInserted(0, arrayList_radio_latest.size());
            }, 2000);
        });

        //bar Search
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw when the fragment
        // attaches.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume clears the list and refetches from the first page.
        arrayList_radio_latest.clear();
        onRefreshRadio();
    }

    /**
     * Shared by both retry buttons, swipe refresh and onResume. It starts again at the first page.
     */
    private void onRefreshRadio() {
        arrayList_radio_latest.clear();
        pageNo = 0;
        getData();
    }

    /**
     * Two columns on xlarge screens and one otherwise, times 1.5 in landscape with the fraction
     * dropped.
     */
    protected int calculateNumberOfColumns() {
        String screenSizeCategory = getScreenSizeCategory();
        int numberOfColumns;
        //let's set columns number based on screen size
        switch (screenSizeCategory) {
            case "xlarge":
                numberOfColumns = 2;
                break;
            default:
                numberOfColumns = 1;
        }
        //and last check if the mobile is on landscape, we'll return one and a half times as many columns
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // xlarge landscape gives (int) 3.0 = 3; any other landscape gives (int) 1.5 = 1.
            return (int) (numberOfColumns * 1.5);
        } else {
            return numberOfColumns;
        }
    }

    /**
     * Masks the size bits out of screenLayout and names them; a value matching none of the four
     * cases gives "undefined". The caller only checks for "xlarge".
     */
    protected String getScreenSizeCategory() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        String screenType;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenType = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenType = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenType = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenType = "xlarge";
                break;
            default:
                screenType = "undefined";

        }
        return screenType;
    }

    /**
     * Replaces the visible list with one page from the API. The shimmer stays on until at least
     * one station has been parsed or the request has failed.
     */
    private void getData() {
        // Hides the content and shows the shimmer until a station is parsed or the request fails.
        showRefresh(true);
        arrayList_radio_latest.clear();

        // pageNo is 0 after every reset, so this asks for offset=0&limit=100.
        String url = Constant.getApiUrl() + "/json/stations?offset=" + pageNo * noOfrecords + "&limit=" + noOfrecords;


        // The application's one RequestQueue, shared by every call.
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                // A body that is not a JSON array throws here; the catch below hides the shimmer
                // and leaves the list empty.
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    ItemRadio itemRadio = new ItemRadio();
                    // The id is the index within this page, so ids start again at 0 on every page.
                    itemRadio.setId(String.valueOf(i));

                    // getString throws when a key is missing, which ends the loop; stations
                    // already added stay in the list.
                    itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                    itemRadio.setRadio_name(jsonObject.getString("name"));
                    itemRadio.setRadio_image(jsonObject.getString("favicon"));
                    itemRadio.setRadio_url(jsonObject.getString("url"));

                    arrayList_radio_latest.add(itemRadio);

                    // The adapter is rebuilt and reattached for every station, so the grid redraws
                    // one more item per pass.
                    adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
                    recyclerView.setAdapter(adapterRadio);

                    // Only while the shared list is empty: on the first pass it copies the one
                    // station parsed so far and shows it in the activity.
                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        Constant.item_radio.addAll(arrayList_radio_latest);
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }

                    // Re-attaches the overflow popup, since the adapter it was set on has just
                    // been replaced.
                    addFavorite();
                    // From the first parsed station on, the content shows in place of the shimmer.
                    showRefresh(false);
                    lyt_empty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showRefresh(false);
            }
        }, error -> {
            showRefresh(false);
            // The activity's getString, as the fragment may have been detached by now.
            Toast.makeText(mainActivity, mainActivity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();
        });

        // The one attempt waits up to 50000 ms before timing out; a failure is not retried.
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
        // Volley delivers both callbacks on the main thread, so they may touch the views directly.
        requestQueue.add(stringRequest);

    }

    /**
     * Appends page pageNo to the current list without clearing it or showing the shimmer, passing
     * stations to the adapter one at a time.
     */
    private void loadMore() {
        // The scroll listener has already incremented pageNo, so the first settled scroll asks for
        // offset=100.
        String api = Constant.getApiUrl() + "/json/stations?offset=" + pageNo * noOfrecords + "&limit=" + noOfrecords;

        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, api, response -> {
            try {
                // Cleared on every pass, so addItem receives only the newest station.
                ArrayList<ItemRadio> itemRadioArrayList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    itemRadioArrayList.clear();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    ItemRadio itemRadio = new ItemRadio();
                    itemRadio.setId(String.valueOf(i));

                    itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                    itemRadio.setRadio_name(jsonObject.getString("name"));
                    itemRadio.setRadio_image(jsonObject.getString("favicon"));
                    itemRadio.setRadio_url(jsonObject.getString("url"));

                    itemRadioArrayList.add(itemRadio);

                    if (itemRadioArrayList.size() != 0) {
                        // Each call hands the adapter a list holding a single station.
                        adapterRadio.addItem(itemRadioArrayList);
                    }

                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        // Copies arrayList_radio_latest, the list getData built, not the stations
                        // of this page.
                        Constant.item_radio.addAll(arrayList_radio_latest);
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }

                    addFavorite();
                    // Reveals the content after each station, which also ends a swipe refresh
                    // spinner.
                    showRefresh(false);
                    lyt_empty.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showRefresh(false);
            }
        }, error -> {
            // Only a toast: pageNo stays advanced, so the next settled scroll requests the page
            // after the failed one.
            Toast.makeText(mainActivity, mainActivity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();
        });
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
     * Sets the overflow listener on the current adapterRadio. Each click builds a popup, shows it,
     * then reads the favorite table to title the favorite item and record that title in
     * charSequence for the click handler.
     */
    public void addFavorite() {

        adapterRadio.setOnItemOverflowClickListener((view, radio, position) -> {

            PopupMenu popupMenu = new PopupMenu(mainActivity, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {

                    case R.id.menu_context_favorite:
                        // The title was set from these same resources, so equals matches the
                        // option chosen when the popup opened.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            // Stores a fresh copy carrying id, name, image, stream url and
                            // category.
                            databaseHandler.AddtoFavorite(new ItemRadio(radio.getRadio_id(), radio.getRadio_name(), radio.getRadio_image(), radio.getRadio_url(), radio.getCategory_name()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            // Removal needs only the station id.
                            databaseHandler.RemoveFav(new ItemRadio(radio.getRadio_id()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.menu_context_share:
                        // The shared text is the station name with HTML stripped, a blank line,
                        // share_content with HTML stripped, a blank line, then this link.
                        String storeLink = "https://play.google.com/store/apps/details?id=" + mainActivity.getPackageName();
                        String shareBody = Html.fromHtml(radio.getRadio_name()).toString();
                        String text = shareBody + "\n\n" + Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + storeLink);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();

            // Assigned to the field before any menu click can run, so the favorite handler uses
            // this handler.
            databaseHandler = new DatabaseHandler(mainActivity);
            data = databaseHandler.getFavRow(radio.getRadio_id());

            // No stored row means the station is not a favorite, so the item offers to set it.
            if (data.size() == 0 | data.isEmpty()) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else if (data.get(0).getRadio_id().equals(radio.getRadio_id())) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }

    /**
     * true shows the loading state (spinner, shimmer, content hidden); false shows the loaded
     * content and stops the shimmer.
     */
    private void showRefresh(boolean refresh_state) {
        if (refresh_state) {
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
        showRefresh(false);
        lyt_shimmer.stopShimmer();
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items left by other fragments before adding the search action.
        menu.clear();
        menuInflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.search) {
            // The fragment must be nested in a parent fragment; the transaction hides that parent,
            // adds FragmentSearch to fragment_container and puts it on the back stack so Back
            // removes it and shows the parent again.
            FragmentManager fm = this.getParentFragment().getFragmentManager();

            Fragment fragment = new FragmentSearch();
            fragment.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragment.setExitTransition(new Slide(Gravity.TOP));
            FragmentTransaction transac = fm.beginTransaction();
            transac.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transac.hide(this.getParentFragment());
            transac.add(R.id.fragment_container, fragment, getString(R.string.menu_search));
            transac.addToBackStack(getString(R.string.menu_search));
            transac.commit();
            return true;
        } else if (item.getItemId() == R.id.search && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mainActivity.openTimeDialog();
            return false;
        } else {
            return false;
        }
    }
}
