// The recents database: the stations played, newest first.
package com.mitabex.radiotuner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitabex.radiotuner.models.ItemRadio;

import java.util.ArrayList;

public class RecentsDatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "recents_radio.db";
    private static final String TABLE_NAME = "recents";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_URL = "url";
    private static final String KEY_CATEGORY = "category";
    private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_IMAGE, KEY_URL, KEY_CATEGORY};

    public RecentsDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " TEXT, " + KEY_NAME + " TEXT, "
                + KEY_IMAGE + " TEXT, " + KEY_URL + " TEXT, " + KEY_CATEGORY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public ArrayList<ItemRadio> getAllData() {
        return getRows(null, null);
    }

    public ArrayList<ItemRadio> getRecentsRow(String radio_id) {
        return getRows(KEY_ID + " = ?", new String[]{radio_id});
    }

    public void AddtoRecents(ItemRadio itemRadio) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, itemRadio.getRadio_id());
        values.put(KEY_NAME, itemRadio.getRadio_name());
        values.put(KEY_IMAGE, itemRadio.getRadio_image());
        values.put(KEY_URL, itemRadio.getRadio_url());
        values.put(KEY_CATEGORY, itemRadio.getCategory_name());
        getWritableDatabase().insert(TABLE_NAME, null, values);
        close();
    }

    private ArrayList<ItemRadio> getRows(String selection, String[] selectionArgs) {
        ArrayList<ItemRadio> data = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, "rowid DESC");
        while (cursor.moveToNext()) {
            data.add(new ItemRadio(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        close();
        return data;
    }
}
