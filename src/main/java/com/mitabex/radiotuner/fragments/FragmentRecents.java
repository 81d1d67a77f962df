/*
 * Lists recently played stations read from RecentsDatabaseHandler in a vertical list, using the
 * same AdapterRadio as the station grid. onCreateView, onStart and onResume each reread all rows
 * and install a new adapter, so the list matches the database whenever the fragment becomes
 * visible. refreshFragment detaches and reattaches the fragment so its view is built again. The
 * search menu item opens FragmentSearch over the parent fragment, as in the station grid.
 */
package com.mitabex.radiotuner.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
import com.mitabex.radiotuner.utils.RecentsDatabaseHandler;

import java.util.ArrayList;

public class FragmentRecents extends Fragment {

    RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every reload rather than updated.
     */
    AdapterRadio mAdapterRecents;
    RecentsDatabaseHandler databaseHandler;

    private MainActivity mainActivity;
    /**
     * Rows returned by getAllData; each reload replaces the whole list.
     */
    private ArrayList<ItemRadio> data = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_recent_radio, container, false);
        recyclerView = rootView.findViewById(R.id.recents_recyclerView);
        // mainActivity comes from onAttach, which runs before onCreateView.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mainActivity);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        databaseHandler = new RecentsDatabaseHandler(mainActivity);

        data = databaseHandler.getAllData();
        mAdapterRecents = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterRecents);
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onStart() {
        // Rereads before super.onStart, so rows added while the fragment was stopped appear on
        // return.
        data = databaseHandler.getAllData();
        mAdapterRecents = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterRecents);
        super.onStart();
    }

    @Override
    public void onResume() {
        data = databaseHandler.getAllData();
        mAdapterRecents = new AdapterRadio(mainActivity, data);
        recyclerView.setAdapter(mAdapterRecents);
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Detaching and attaching in one transaction destroys and recreates the view, which reruns
     * onCreateView and reloads the rows. The fragment must be added, or getFragmentManager has
     * nothing to commit through.
     */
    public void refreshFragment() {
        //method to refresh the data in the fragment
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Requires a parent fragment: it is hidden and FragmentSearch is stacked over it on the
        // back stack.
        if (item.getItemId() == R.id.search) {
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
