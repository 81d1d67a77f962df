/*
 * Lists the stations saved in the favorites database with AdapterRadio and gives each row a popup
 * to share the station or toggle its favorite state. onCreateView, onStart and onResume each
 * reload all rows from DatabaseHandler, build a fresh adapter and toggle the empty-state layout;
 * onStart and onResume also install the overflow listener through addFavorite. The popup's
 * favorite item title is chosen when the popup opens, and charSequence carries that title to the
 * click handler, which compares it to decide between add and remove. onAttach must run first,
 * because every step uses the MainActivity it stores.
 */
package com.mitabex.radiotuner.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;

import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.MainActivity;
import com.mitabex.radiotuner.adapters.AdapterRadio;
import com.mitabex.radiotuner.models.ItemRadio;
import com.mitabex.radiotuner.utils.DatabaseHandler;

import java.util.ArrayList;

public class FragmentFavorite extends Fragment {

    View root_view;
    AdapterRadio mAdapterFavorite;
    RecyclerView recyclerView;
    DatabaseHandler databaseHandler;
    private ArrayList<ItemRadio> data = new ArrayList<>();
    LinearLayout linearLayout;
    /**
     * Title of the favorite menu item from the most recently opened popup. It stays null until a
     * popup has been opened, and the click handler compares it to choose add or remove.
     */
    private CharSequence charSequence = null;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root_view = inflater.inflate(R.layout.fragment_favorite, container, false);
        linearLayout = root_view.findViewById(R.id.lyt_no_favorite);
        recyclerView = root_view.findViewById(R.id.recyclerView);

        // mainActivity was set in onAttach, which the fragment lifecycle runs before onCreateView.
        LinearLayoutManager llm = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        databaseHandler = new DatabaseHandler(mainActivity);
        data = databaseHandler.getAllData();
        mAdapterFavorite = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterFavorite);

        // VISIBLE shows the empty-state layout; INVISIBLE hides it but keeps its layout space.
        if (data.size() == 0 | data.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        return root_view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; the rest of the class
        // depends on MainActivity's methods and context.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onStart() {

        // Repeats the reload so favorites changed elsewhere appear when the fragment starts again.
        // addFavorite must run after the adapter swap, because the listener is stored on each
        // adapter instance.
        data = databaseHandler.getAllData();
        mAdapterFavorite = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterFavorite);
        addFavorite();

        if (data.size() == 0 | data.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        data = databaseHandler.getAllData();
        mAdapterFavorite = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterFavorite);
        addFavorite();

        if (data.size() == 0 | data.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);

        }
        super.onResume();
    }

    public void addFavorite() {
        // Builds a popup anchored on the tapped view, wires its click handler and shows it, then
        // looks up whether obj is a favorite to set the favorite item's title and record it in
        // charSequence. The click handler reads charSequence only when an item is tapped, so it
        // sees the value set at the end of this block.
        mAdapterFavorite.setOnItemOverflowClickListener((view, obj, position) -> {
            PopupMenu popup = new PopupMenu(mainActivity, view);
            MenuInflater inflater = popup.getMenuInflater();

            inflater.inflate(R.menu.menu_popup, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {

                    case R.id.menu_context_share:

                        String title = Html.fromHtml(obj.getRadio_name()).toString();
                        String shareBody = Html.fromHtml(getResources().getString(R.string.share_content)).toString();

                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        // The message is the name, a blank line, the share text, a blank line,
                        // then the store link for this package.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, (title + "\n\n" + shareBody + "\n\nhttps://play.google.com/store/apps/details?id=" + mainActivity.getPackageName()));
                        sharingIntent.setType("text/plain");
                        startActivity(sharingIntent);

                        return true;

                    case R.id.menu_context_favorite:
                        // Compares the title recorded when the popup opened with the two option
                        // strings; text equality picks the action, so those two strings must
                        // differ.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {

                            databaseHandler.AddtoFavorite(new ItemRadio(obj.getRadio_id(), obj.getRadio_name(), obj.getRadio_image(), obj.getRadio_url(), obj.getCategory_name()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                            mAdapterFavorite.notifyDataSetChanged();

                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))){
                            databaseHandler.RemoveFav(new ItemRadio(obj.getRadio_id()));
                            Toast.makeText(mainActivity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                            // refreshFragment reruns onCreateView, which reloads the list so the
                            // removed station disappears. The notify that follows acts on
                            // whichever adapter mAdapterFavorite holds at that point.
                            refreshFragment();
                            mAdapterFavorite.notifyDataSetChanged();
                        }

                        return true;

                    default:
                }
                return false;
            });

            popup.show();

            // A new handler replaces the field each time a popup opens; the later add and remove
            // calls go through it.
            databaseHandler = new DatabaseHandler(mainActivity);
            ArrayList<ItemRadio> data;
            data = databaseHandler.getFavRow(obj.getRadio_id());

            // An empty result sets the set-favorite title. Otherwise the first row's id must match
            // obj before the unset title is set; if it does not match, neither branch runs, and
            // charSequence keeps its value from the previous popup.
            if (data.size() == 0 | data.isEmpty()) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }else if (data.get(0).getRadio_id().equals(obj.getRadio_id())){
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Detach and attach, each in its own transaction (in one they cancel out), rebuild this
     * fragment's view from scratch.
     */
    public void refreshFragment() {
        // commitNow applies each transaction at once, so the detach has torn down the view before
        // the attach runs onCreateView again and reloads favorites from the database.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().detach(this).commitNow();
        fragmentManager.beginTransaction().attach(this).commitNow();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops the items already in the menu, so only the search action from this
        // menu resource remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens FragmentSearch through the parent fragment's manager: the parent is hidden, search
        // is added to fragment_container with slide transitions, and the transaction is pushed on
        // the back stack under the menu_search string so Back restores the parent.
        // getParentFragment must not be null, so this fragment has to be nested inside another
        // fragment.
        if (item.getItemId() == R.id.search) {
            FragmentManager fragmentManager = getParentFragment().getFragmentManager();
            FragmentSearch fragmentSearch = new FragmentSearch();
            fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragmentSearch.setExitTransition(new Slide(Gravity.TOP));
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(getParentFragment());
            fragmentTransaction.add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search));
            fragmentTransaction.addToBackStack(getString(R.string.menu_search));
            fragmentTransaction.commit();
            return true;
        } else if (item.getItemId() == R.id.search) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mainActivity.openTimeDialog();
            }
        }
        // Returning false leaves unhandled items to other menu handlers.
        return false;
    }
}
