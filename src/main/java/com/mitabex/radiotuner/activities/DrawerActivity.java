/*
 * Shows a full-screen menu as a vertical list of five entries, titled from string resources for
 * alarm, timer, share, rate and more apps, plus a close icon. onCreate fills the list through
 * setData and then builds AdapterDrawer with the application context, so the adapter receives a
 * list that already holds every entry.
 */
package com.mitabex.radiotuner.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.adapters.AdapterDrawer;
import com.mitabex.radiotuner.models.DrawerModel;

import java.util.ArrayList;

public class DrawerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ArrayList<DrawerModel> arrayList;
    AdapterDrawer adapterDrawer;
    ImageView img_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        arrayList = new ArrayList<>();

        img_close = findViewById(R.id.drawer_close);
        img_close.setOnClickListener(view -> finish());

        recyclerView = findViewById(R.id.drawer_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runs before the adapter is built, so the list is already full when it is handed over.
        setData();

        adapterDrawer = new AdapterDrawer(getApplicationContext(), arrayList);
        recyclerView.setAdapter(adapterDrawer);
    }

    /**
     * Adds the entries in display order with ids 1 to 5, and each title comes from the current
     * locale's string resources.
     */
    private void setData() {
        DrawerModel drawerModel = new DrawerModel();
        drawerModel.setId(1);
        drawerModel.setTitle(getString(R.string.title_alarm));
        arrayList.add(drawerModel);

        DrawerModel drawerModel1 = new DrawerModel();
        drawerModel1.setId(2);
        drawerModel1.setTitle(getString(R.string.title_timer));
        arrayList.add(drawerModel1);

        DrawerModel drawerModel2 = new DrawerModel();
        drawerModel2.setId(3);
        drawerModel2.setTitle(getString(R.string.drawer_share));
        arrayList.add(drawerModel2);

        DrawerModel drawerModel3 = new DrawerModel();
        drawerModel3.setId(4);
        drawerModel3.setTitle(getString(R.string.rate));
        arrayList.add(drawerModel3);

        DrawerModel drawerModel4 = new DrawerModel();
        drawerModel4.setId(5);
        drawerModel4.setTitle(getString(R.string.drawer_moreapp));
        arrayList.add(drawerModel4);
    }

}
