/*
 * Shows a grid of top-voted radio stations fetched with Volley, with a shimmer placeholder while
 * loading, pull-to-refresh and retry buttons. Each load clears the list, requests the station
 * endpoint, turns up to the first 30 entries into ItemRadio rows and rebinds the static adapter.
 * The first batch also seeds the shared Constant.item_radio playlist and MainActivity's
 * now-playing text. Loading starts the first time the fragment becomes visible, through
 * setUserVisibleHint or onCreateView, and runs again on every onResume. Each row's overflow menu
 * toggles a favorite through DatabaseHandler or shares the station, and the search action opens
 * FragmentSearch over the parent fragment.
 */
package com.mitabex.radiotuner.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.mitabex.radiotuner.MyApplication;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTopRadio extends Fragment {

    Tools tools;
    ArrayList<ItemRadio> arrayList_radio_latest;
    ShimmerFrameLayout lyt_shimmer;
    RelativeLayout lyt_content;
    RelativeLayout lyt_parent;
    private SwipeRefreshLayout swipeRefreshLayout;
    View lyt_empty;
    View lyt_failed;
    Button btn_empty_retry;
    Button btn_failed_retry;
    RadioTask radioTask;
    /**
     * isVisible mirrors the last user-visible hint, and isLoaded makes the first-visibility load
     * run once; onResume still reloads whatever these hold.
     */
    Boolean isVisible = false;
    Boolean isLoaded = false;
    RecyclerView recyclerView;
    private MainActivity mainActivity;
    private DatabaseHandler databaseHandler;
    private ArrayList<ItemRadio> data;
    /**
     * Static, so every instance of this fragment shares one adapter reference, and RadioTask
     * replaces it for each parsed station.
     */
    public static AdapterRadio adapterRadio;
    /**
     * Holds the favorite menu title set when the popup was last opened; the click handler compares
     * it with the two option strings to choose between adding and removing.
     */
    private CharSequence charSequence = null;
    String country;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_top_radio, container, false);

        lyt_parent = root.findViewById(R.id.top_lyt_parent);
        // mainActivity is already set here because onAttach runs before onCreateView.
        tools = new Tools(mainActivity);

        arrayList_radio_latest = new ArrayList<>();
        lyt_shimmer = root.findViewById(R.id.top_shimmer_view_container);
        lyt_content = root.findViewById(R.id.top_lyt_content);
        swipeRefreshLayout = root.findViewById(R.id.top_swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        lyt_empty = root.findViewById(R.id.top_lyt_empty);
        lyt_failed = root.findViewById(R.id.top_lyt_no_network);
        btn_empty_retry = root.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = root.findViewById(R.id.btn_failed_retry);

        // load recyclerview
        recyclerView = root.findViewById(R.id.top_recyclerView);
        // The column count depends on screen size and orientation, worked out in
        // calculateNumberOfColumns.
        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, calculateNumberOfColumns());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
        recyclerView.setAdapter(adapterRadio);
        // load first time data
        if (isVisible && !isLoaded){
            RadioTask();
            isLoaded = true;
        }

        btn_empty_retry.setOnClickListener(view -> onRefreshRadio());

        btn_failed_retry.setOnClickListener(view -> onRefreshRadio());

        // The spinner and shimmer show at once, and the reload runs 2000 ms later on the main
        // looper.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            showRefresh(true);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                onRefreshRadio();
                adapterRadio.notifyDataSetChanged();
                adapterRadio.notifyItemRangeInserted(0,arrayList_radio_latest.size());
            }, 2000);
        });
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Clears the list and fetches again; RadioTask clears it a second time before its request.
     */
    private void onRefreshRadio() {
        arrayList_radio_latest.clear();
        RadioTask();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }
    /**
     * Only "xlarge" gets 2 columns and every other size gets 1; landscape multiplies by 1.5 and
     * truncates, so xlarge becomes 3 while 1 stays 1.
     */
    protected int calculateNumberOfColumns() {
        String screenSize_grid = getScreenSizeCategory();
        int count;
        switch (screenSize_grid) {
            case "xlarge":
                count = 2;
                break;
            default:
                count = 1;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (int) (count * 1.5);
        } else {
            return count;
        }
    }

    protected String getScreenSizeCategory() {
        // Masks out the size bits of screenLayout; an unmatched value gives "undefined", which
        // counts as one column.
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume whatever isLoaded holds, so returning to the screen always
        // fetches a fresh list.
        onRefreshRadio();
    }

    private void RadioTask() {
        arrayList_radio_latest.clear();
        showRefresh(true);
        // The endpoint is asked for 100 stations, but only indices 0 to 29 are read below.
        String url = Constant.getApiUrl() + "/json/stations/topvote/100";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, jsonArray -> {
            // If the array has fewer than 30 entries, getJSONObject throws for each missing index;
            // the catch logs it and the loop goes on, so the list keeps what parsed. An entry
            // missing any of the four fields is skipped the same way.
            for (int i = 0; i < 30; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ItemRadio item = new ItemRadio();
                    // The id is the position in this list, not the station uuid, which goes into
                    // radio_id.
                    item.setId(String.valueOf(i));
                    item.setRadio_id(jsonObject.getString("stationuuid"));
                    item.setRadio_name(jsonObject.getString("name"));
                    item.setRadio_image(jsonObject.getString("favicon"));
                    item.setRadio_url(jsonObject.getString("url"));
                    arrayList_radio_latest.add(item);
                    // A new adapter is built and bound for each added station, so the overflow
                    // listener has to be installed on it again, which addFavorite does below.
                    adapterRadio = new AdapterRadio(mainActivity, arrayList_radio_latest);
                    recyclerView.setAdapter(adapterRadio);
                    // Runs only while the shared list is empty: at i = 0 it copies the single
                    // parsed station and shows it in MainActivity, after which the list is
                    // non-empty and later items are not copied.
                    if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                        Constant.item_radio.addAll(arrayList_radio_latest);
                        mainActivity.changeText(Constant.item_radio.get(0));
                    }
                    addFavorite();
                    lyt_empty.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRefresh(false);
                }
            }
            showRefresh(false);
        }, error -> {
            showRefresh(false);
            lyt_empty.setVisibility(View.VISIBLE);
        });
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        queue.add(jsonArrayRequest);
        // Sets a 6000 ms timeout per attempt with Volley's default retry count and backoff
        // multiplier.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(6000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Installs the overflow handler on whatever adapter adapterRadio holds now, so it must be
     * called again after each adapter swap.
     */
    public void addFavorite() {
        adapterRadio.setOnItemOverflowClickListener((v, item, pos) -> {
            PopupMenu popup = new PopupMenu(mainActivity, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_popup, popup.getMenu());

            popup.setOnMenuItemClickListener(menu_item -> {
                switch (menu_item.getItemId()) {
                    case R.id.menu_context_favorite:
                        // charSequence is assigned after popup.show() below but before any tap can
                        // reach this listener.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemRadio(item.getRadio_id(), item.getRadio_name(), item.getRadio_image(), item.getRadio_url(), item.getCategory_name()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemRadio(item.getRadio_id()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        return true;

                    case R.id.menu_context_share:
                        String source = Html.fromHtml(item.getRadio_name()).toString();
                        String share_source = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        // The share text is the station name with any HTML stripped, the share
                        // message, and a store listing address built from the package name,
                        // separated by blank lines.
                        String share = source + "\n\n" + share_source + "\n\nhttps://play.google.com/store/apps/details?id=" + mainActivity.getPackageName();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        return true;
                }
                return false;
            });

            popup.show();

            // Looks up favorite rows for this station id: none gives the "set favorite" title, a
            // matching first row gives "unset favorite".
            databaseHandler = new DatabaseHandler(mainActivity);
            data = databaseHandler.getFavRow(item.getRadio_id());
            if (data.size() == 0 | data.isEmpty()) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else if (data.get(0).getRadio_id().equals(item.getRadio_id())) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisible = isVisibleToUser;
        if (isVisibleToUser && isAdded() && !isLoaded){
            RadioTask();
            isLoaded = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Showing hides the content and runs the shimmer; hiding does the reverse and stops the
     * spinner.
     */
    private void showRefresh(boolean show) {
        if (show){
            swipeRefreshLayout.setRefreshing(true);
            lyt_content.setVisibility(View.GONE);
            lyt_shimmer.setVisibility(View.VISIBLE);
            lyt_shimmer.startShimmer();
        }else{
            swipeRefreshLayout.setRefreshing(false);
            lyt_content.setVisibility(View.VISIBLE);
            lyt_shimmer.setVisibility(View.GONE);
            lyt_shimmer.stopShimmer();
        }
    }
    @Override
    public void onDestroy() {
        // Returns the layout to its content state and stops the shimmer animation before the
        // fragment goes away.
        showRefresh(false);
        lyt_shimmer.stopShimmer();
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries already in the menu so only the search action from this fragment appears.
        menu.clear();
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // Uses the parent fragment's manager, so this fragment must be nested inside a parent
            // fragment.
            final FragmentManager fm = getParentFragment().getFragmentManager();
            FragmentSearch fragmentSearch = new FragmentSearch();
            fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragmentSearch.setExitTransition(new Slide(Gravity.TOP));

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the parent and adds search in the same container; the back-stack entry lets
            // Back pop search and show the parent again.
            transaction.hide(getParentFragment());
            transaction.add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search));
            transaction.addToBackStack(getString(R.string.menu_search));
            transaction.commit();
            return true;
        }
        return false;
    }
}
