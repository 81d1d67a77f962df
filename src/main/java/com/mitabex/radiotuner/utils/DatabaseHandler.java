/*
 * Stores stations in one SQLite table of five text columns; the constructor fixes the file, the
 * table name and the sort order. AddtoFavorite and RemoveFav write to it, and getRows reads it,
 * mapping each row onto an ItemRadio in column order. Each public call opens the database and
 * closes the helper before it returns, so no connection stays open between calls.
 */
package com.mitabex.radiotuner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitabex.radiotuner.models.ItemRadio;

import java.util.ArrayList;

/**
 * Favourites database: the stations the user starred. RecentsDatabaseHandler keeps its own
 * table the same way.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_URL = "url";
    private static final String KEY_CATEGORY = "category";
    /**
     * getRows reads the columns by these positions, 0 for id to 4 for category. The order here
     * must therefore match the argument order of the ItemRadio constructor.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_IMAGE, KEY_URL, KEY_CATEGORY};

    private final String table_name;
    private final String order_by;

    public DatabaseHandler(Context context) {
        // Favourites pass no sort order, so rows come back in whatever order SQLite returns them.
        this(context, "favourite_radio.db", "favourite", null);
    }

    DatabaseHandler(Context context, String database_name, String table_name, String order_by) {
        super(context, database_name, null, DATABASE_VERSION);
        this.table_name = table_name;
        this.order_by = order_by;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so the same station can be stored more than once.
        db.execSQL("CREATE TABLE " + table_name + " (" + KEY_ID + " TEXT, " + KEY_NAME + " TEXT, "
                + KEY_IMAGE + " TEXT, " + KEY_URL + " TEXT, " + KEY_CATEGORY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, so every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS " + table_name);
        onCreate(db);
    }

    public ArrayList<ItemRadio> getAllData() {
        return getRows(null, null);
    }

    public ArrayList<ItemRadio> getFavRow(String radio_id) {
        return getRows(KEY_ID + " = ?", new String[]{radio_id});
    }

    /**
     * Adding a station that is already present stores a second row. checkFav stays true, and
     * RemoveFav deletes every row with that id.
     */
    public void AddtoFavorite(ItemRadio itemRadio) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, itemRadio.getRadio_id());
        values.put(KEY_NAME, itemRadio.getRadio_name());
        values.put(KEY_IMAGE, itemRadio.getRadio_image());
        values.put(KEY_URL, itemRadio.getRadio_url());
        values.put(KEY_CATEGORY, itemRadio.getCategory_name());
        getWritableDatabase().insert(table_name, null, values);
        close();
    }

    public void RemoveFav(ItemRadio itemRadio) {
        getWritableDatabase().delete(table_name, KEY_ID + " = ?", new String[]{itemRadio.getRadio_id()});
        close();
    }

    public boolean checkFav(String radio_id) {
        return !getFavRow(radio_id).isEmpty();
    }

    private ArrayList<ItemRadio> getRows(String selection, String[] selectionArgs) {
        ArrayList<ItemRadio> data = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table_name, COLUMNS, selection, selectionArgs, null, null, order_by);
        while (cursor.moveToNext()) {
            data.add(new ItemRadio(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        close();
        return data;
    }
}
