/*
 * Opens the SQLite file all_radio.db at schema version 1. Because onCreate and onUpgrade do
 * nothing, the helper creates no tables and leaves the contents of an existing file as they are.
 */
package com.mitabex.radiotuner.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of all stations.
 */
public class AllRadioDatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "all_radio.db";

    public AllRadioDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
