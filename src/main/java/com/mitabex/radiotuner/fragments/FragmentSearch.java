/*
 * Searches radio stations by name against a remote JSON API and lists them in a RecyclerView,
 * fetching more pages as the user scrolls. Each edit of the toolbar field resets pageNo to zero
 * and calls getData, which rebuilds the list from the first page. Scrolling down to the last fully
 * visible row calls loadmore, which appends the next page through the adapter. Both paths share
 * itemRadios, pageNo and isLoading. Each row's overflow menu shares the station or toggles it in
 * the favourites database, and the first result is handed to the activity when Constant.item_radio
 * is empty.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.mitabex.radiotuner.utils.Constant;
import com.mitabex.radiotuner.utils.DatabaseHandler;
import com.mitabex.radiotuner.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch extends Fragment {

    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to a
     * MainActivity; any other host throws ClassCastException.
     */
    private MainActivity activity;
    private EditText mEditText;
    private DatabaseHandler db;
    private ArrayList<ItemRadio> data;
    /**
     * Holds the favourite menu item's title as last set in addFavorite; the menu click compares it
     * to choose between adding and removing.
     */
    private CharSequence charSequence = null;
    AdapterRadio adapterRadio;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    Tools tools;
    /**
     * Collects the name of every parsed station from both getData and loadmore, across pages and
     * searches.
     */
    ArrayList<String> filterdNames;
    /**
     * Backs the adapter that setAdapterToRecyclerView builds; getData empties and refills it, and
     * its size drives the load-more check and returnPageIndex.
     */
    ArrayList<ItemRadio> itemRadios;
    ProgressBar progressBar;
    View lyt_empty, lyt_failed;
    Button btn_empty_retry, btn_failed_retry;
    boolean isLoading = false;
    // limit of search results in per request
    public static final int noOfrecords = 10;
    private ImageButton bt_clear;
    /**
     * Zero-based page number; each request sends pageNo * noOfrecords as its offset.
     */
    private int pageNo = 0;

    /**
     * Shows the clear button only when the field has non-blank text, so input made only of spaces
     * keeps it hidden.
     */
    final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() == 0) {
                bt_clear.setVisibility(View.GONE);
            } else {
                bt_clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    /**
     * toggleSoftInput flips the keyboard state, so if the keyboard is already shown this call
     * hides it.
     */
    public static void showKeyboard(Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mEditText = view.findViewById(R.id.toolbar_editText);

        filterdNames = new ArrayList<>();
        bt_clear = view.findViewById(R.id.bt_clear);
        // Hidden at start because the field begins empty; textWatcher shows it once text is typed.
        bt_clear.setVisibility(View.GONE);
        itemRadios = new ArrayList<>();

        mEditText.addTextChangedListener(textWatcher);

        // Setting the text to empty also fires the second watcher below, which resets paging and
        // starts a new search with an empty name.
        bt_clear.setOnClickListener(view1 -> {
                mEditText.setText("");
                mEditText.setCursorVisible(false);
                mEditText.setFocusable(false);
        });

        // The first search runs with the empty field, so the list is filled before the user types
        // anything.
        getData();

        // Registered after textWatcher, so both run on each edit. Every keystroke sends its own
        // request, and each response clears and rebuilds the list, so a late response can replace
        // a newer one.
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pageNo = 0;
                itemRadios.clear();
                getData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tools = new Tools(activity);
        progressBar = view.findViewById(R.id.progressBar);
        lyt_empty = view.findViewById(R.id.lyt_empty);
        lyt_failed = view.findViewById(R.id.lyt_no_network);
        btn_empty_retry = view.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry);

        recyclerView = view.findViewById(R.id.recyclerView);

        linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Lets RecyclerView skip measuring itself again when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override

            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more fires only while scrolling down (dy > 0), only when the last station
                // is fully visible, and only while no other load is pending.
                if (dy > 0) {
                    if (!isLoading) {
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == itemRadios.size() - 1) {
                            // This flag blocks repeat loads. It is cleared when loadmore's response
                            // or error arrives.
                            isLoading = true;
                            // Worked example: with 25 stations loaded, returnPageIndex gives 3, and
                            // 3 * 10 = 30 is sent as the offset query parameter.
                            pageNo = returnPageIndex(itemRadios.size());
                            loadmore();
                        }
                    }
                }
            }
        });

        // Both retry buttons run the same path, which first checks the network before searching
        // again.
        btn_empty_retry.setOnClickListener(view1 -> searchAction());
        btn_failed_retry.setOnClickListener(view12 -> searchAction());
        showKeyboard(activity);
        return view;
    }

    //returns how many times of fetching required
    private int returnPageIndex(int size) {
        // Ceiling division by noOfrecords: 0 stations give 0, 10 give 1, and 11 give 2. A partly
        // filled last page therefore moves to the next offset instead of fetching that page again.
        return (size + noOfrecords - 1)/noOfrecords;
    }

    /**
     * With a network, the failure layout is hidden; blank input then only shows a hint toast, and
     * other input is searched again from the first page. Without a network, the failure layout is
     * shown.
     */
    private void searchAction() {

        if (tools.isNetworkAvailable()) {
            lyt_failed.setVisibility(View.GONE);
            // Text made only of spaces counts as blank, matching the rule textWatcher uses for the
            // clear button.
            if (mEditText.getText().toString().trim().equals("")) {
                // display the default message
                Toast.makeText(activity, getResources().getString(R.string.msg_search_input), Toast.LENGTH_SHORT).show();
            } else {
                pageNo = 0;
                getData();
            }
        } else {
            lyt_failed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the list with the page at pageNo for the current text. The list is emptied at once,
     * then filled when the response arrives.
     */
    private void getData() {
        // clearing old list before adding new data
        itemRadios.clear();
        if (adapterRadio != null) {
            adapterRadio.notifyDataSetChanged();
        }

        // The name is URI-encoded before it goes into the query. For example, pageNo 0 gives
        // offset=0&limit=10.
        String url = Constant.getApiUrl() + "/json/stations/search?name=" + Uri.encode(mEditText.getText().toString()) + "&offset="+pageNo * noOfrecords+ "&limit=" + noOfrecords;
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                jsonString -> {
                    try {
                        // Cleared again because another response may have filled the list between
                        // sending this request and getting its reply.
                        itemRadios.clear();
                        // A fresh adapter over the empty list makes setEmpty show the empty layout
                        // if the response has no stations.
                        setAdapterToRecyclerView();
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        jsonArray = new JSONArray(jsonString);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            ItemRadio itemRadio = new ItemRadio();
                            // The id is the index within this response, so ids start again at 0 on
                            // each page.
                            itemRadio.setId(String.valueOf(i));
                            itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                            itemRadio.setRadio_name(jsonObject.getString("name"));
                            itemRadio.setRadio_image(jsonObject.getString("favicon"));
                            itemRadio.setRadio_url(jsonObject.getString("url"));
                            itemRadios.add(itemRadio);
                            filterdNames.add(jsonObject.getString("name"));
                            // A new adapter is built after each parsed station, so addFavorite
                            // must run after it to attach the overflow listener to the adapter now
                            // in use.
                            setAdapterToRecyclerView();
                            // passing the fetched data array if no currently playing radio
                            if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()){
                                Constant.item_radio.addAll(itemRadios);
                                activity.changeText(Constant.item_radio.get(0));
                            }
                            addFavorite();
                            lyt_empty.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    // On a network error only a toast appears; the list and the layouts are left
                    // as they were.
                    Toast.makeText(activity, activity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();
                });
                // Each attempt waits up to 50000 ms. retry rethrows the error, so Volley gives up
                // after the first failure.
                stringRequest.setRetryPolicy(new RetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        // 50 seconds timeout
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
     * Fetches the page at pageNo for the current text and appends it to the adapter without
     * rebuilding the list.
     */
    private void loadmore() {
        String url =  Constant.getApiUrl() + "/json/stations/search?name=" + Uri.encode(mEditText.getText().toString()) + "&offset="+pageNo * noOfrecords+ "&limit=" + noOfrecords;
        RequestQueue requestQueue = MyApplication.getInstance().getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                jsonString -> {
                    // Cleared before parsing, so a malformed response still lets the next scroll
                    // trigger a load.
                    isLoading = false;
                    try {
                        // This local list hides the field of the same name. It is cleared on each
                        // pass, so each addItem call gets one station.
                        ArrayList<ItemRadio> itemRadios = new ArrayList<>();
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        jsonArray = new JSONArray(jsonString);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            itemRadios.clear();
                            jsonObject = jsonArray.getJSONObject(i);
                            ItemRadio itemRadio = new ItemRadio();
                            itemRadio.setId(String.valueOf(i));
                            itemRadio.setRadio_id(jsonObject.getString("stationuuid"));
                            itemRadio.setRadio_name(jsonObject.getString("name"));
                            itemRadio.setRadio_image(jsonObject.getString("favicon"));
                            itemRadio.setRadio_url(jsonObject.getString("url"));
                            itemRadios.add(itemRadio);
                            if (itemRadios.size() != 0) {
                                adapterRadio.addItem(itemRadios);
                            }
                            filterdNames.add(jsonObject.getString("name"));
                            //see above
                            if (Constant.item_radio.size() == 0 | Constant.item_radio.isEmpty()) {
                                // Inside the lambda, this refers to the fragment, so this copies
                                // the field with every listed station, not the one-item local
                                // list.
                                Constant.item_radio.addAll(this.itemRadios);
                                activity.changeText(Constant.item_radio.get(0));
                            }
                            addFavorite();
                            lyt_empty.setVisibility(View.GONE);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }, error -> {
                    isLoading = false;
                    Toast.makeText(activity, activity.getString(R.string.detect_slow_internet), Toast.LENGTH_SHORT).show();
                });
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // 50 seconds timeout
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
     * Replacing the adapter drops the overflow listener set on the old one and resets the scroll
     * position.
     */
    public void setAdapterToRecyclerView() {

        adapterRadio = new AdapterRadio(activity, itemRadios);
        recyclerView.setAdapter(adapterRadio);
        setEmpty();
    }

    /**
     * The listener builds the popup, shows it, then reads the favourites table to set the
     * favourite item's title and charSequence. Both happen before the user can pick an item.
     */
    public void addFavorite() {
        adapterRadio.setOnItemOverflowClickListener((v, radio, position) -> {
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()){
                    case R.id.menu_context_share:
                        String radioName = Html.fromHtml(radio.getRadio_name()).toString();
                        String shareContent = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // The shared text is the station name, the app's share message, and a
                        // store link built from this app's package name.
                        share.putExtra(Intent.EXTRA_TEXT, radioName + "\n\n" + shareContent + "\n\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        share.setType("text/plain");
                        startActivity(share);
                        return true;
                    case R.id.menu_context_favorite:
                        // charSequence is the title chosen below when the popup opened, so the
                        // choice matches what the user saw.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            db.AddtoFavorite(new ItemRadio(radio.getRadio_id(), radio.getRadio_name(), radio.getRadio_image(), radio.getRadio_url(), radio.getCategory_name()));
                            Toast.makeText(activity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            db.RemoveFav(new ItemRadio(radio.getRadio_id()));
                            Toast.makeText(activity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
            });
            popupMenu.show();
            // A new handler is made on each overflow click; the menu handler above uses the same
            // field when an item is picked.
            db = new DatabaseHandler(activity);
            data = db.getFavRow(radio.getRadio_id());
            // No favourite row for this station offers adding it. A row whose id matches offers
            // removing it.
            if (data.size() == 0 | data.isEmpty()) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();}
            else if (data.get(0).getRadio_id().equals(radio.getRadio_id())) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }

    /**
     * Hides the progress bar, then shows either the list or the empty layout, depending on whether
     * itemRadios has any stations.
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
}
