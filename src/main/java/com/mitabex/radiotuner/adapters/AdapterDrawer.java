/*
 * Binds drawer entries to rows and turns a tap on a row into an activity launch chosen by the
 * row's position, not by its DrawerModel content. onCreateViewHolder inflates a row,
 * onBindViewHolder sets its title and attaches the click handler, and getItemCount bounds the
 * positions by the list size. Every launch adds FLAG_ACTIVITY_NEW_TASK because it starts from the
 * stored Context, which need not be an Activity.
 */
package com.mitabex.radiotuner.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.radiotuner.R;
import com.mitabex.radiotuner.activities.AlarmActivity;
import com.mitabex.radiotuner.models.DrawerModel;

import java.util.ArrayList;

public class AdapterDrawer extends RecyclerView.Adapter<AdapterDrawer.MyViewHolder> {

    private final Context context;
    /**
     * Held by reference as passed in, so changes the owner makes to this list appear here once the
     * adapter is notified.
     */
    private final ArrayList<DrawerModel> drawerModelList;

    public AdapterDrawer(Context context, ArrayList<DrawerModel> drawerModelList) {
        this.context = context;
        this.drawerModelList = drawerModelList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_drawer, parent, false);
        return new MyViewHolder(itemView);
    }

    @SuppressLint({"NonConstantResourceId", "QueryPermissionsNeeded"})
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int i) {
        final DrawerModel drawerModel = drawerModelList.get(i);

        holder.txt_title.setText(drawerModel.getTitle());

        // The lambda captures the position i from bind time. Positions 0 and 1 both open
        // AlarmActivity, 2 sends a plain-text share, 3 opens this package's store listing, 4 opens
        // a store developer page, and any other position does nothing.
        holder.itemView.setOnClickListener(view -> {
            if (i == 0){
                Intent intent = new Intent(context, AlarmActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if (i == 1){
                Intent intent = new Intent(context, AlarmActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if (i == 2){
                Intent sharingIntent = new Intent();
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_SEND with EXTRA_TEXT and type text/plain lets the system offer any
                // installed app that accepts shared text.
                sharingIntent.setAction(Intent.ACTION_SEND);
                String shareBody = "Hey check out my app at: https://play.google.com/store/apps/details?id=com.mitabex.radiotuner";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                context.startActivity(sharingIntent);
            }else if (i == 3){
                // getPackageName builds the market URI from the installed package, so the listing
                // follows whatever package id the app is built with.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if (i == 4){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER"));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return drawerModelList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cached once per holder so rebinding a recycled row does not search the view tree again.
         */
        final TextView txt_title;

        MyViewHolder(View view) {
            super(view);
            txt_title = view.findViewById(R.id.drawer_title);
        }
    }
}
