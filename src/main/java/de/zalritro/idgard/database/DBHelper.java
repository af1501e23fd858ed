package de.zalritro.idgard.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens Data.db. onCreate and onUpgrade do nothing, so FileTable creates its own table on demand
 * with CREATE TABLE IF NOT EXISTS.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static DBHelper dbHelper;
    public final static String DB_NAME = "Data.db";
    public final static int DB_VERSION = 1;

    /**
     * Returns the stored dbHelper when one is set. Otherwise it builds one on the application
     * context and stores it, so every caller shares its connection to Data.db.
     */
    protected static DBHelper getDBHelper(Context context) {
        if (dbHelper != null) {
            return dbHelper;
        } else {
            return dbHelper = new DBHelper(context.getApplicationContext());
        }
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
