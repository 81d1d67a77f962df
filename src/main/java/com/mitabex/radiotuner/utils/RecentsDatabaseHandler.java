/*
 * Reuses DatabaseHandler with its own file and table. The rowid DESC order puts the latest insert
 * first, and the recents methods forward to the favourite methods on that table.
 */
package com.mitabex.radiotuner.utils;

import android.content.Context;

import com.mitabex.radiotuner.models.ItemRadio;

import java.util.ArrayList;

/**
 * Recents database: the stations played, newest first.
 */
public class RecentsDatabaseHandler extends DatabaseHandler {

    public RecentsDatabaseHandler(Context context) {
        super(context, "recents_radio.db", "recents", "rowid DESC");
    }

    public ArrayList<ItemRadio> getRecentsRow(String radio_id) {
        return getFavRow(radio_id);
    }

    public void AddtoRecents(ItemRadio itemRadio) {
        AddtoFavorite(itemRadio);
    }
}
