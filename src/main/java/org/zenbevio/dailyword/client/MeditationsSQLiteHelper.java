/*
 * Keeps one process-wide helper and the writable database it opens. The first getInstance call
 * builds the helper from the application context and opens the database at once, which runs
 * onCreate to build the meditations table when the database file is new. Later getInstance calls
 * return the same helper without reopening anything. getDB hands out the stored handle, so it is
 * null until getInstance has run once.
 */
package org.zenbevio.dailyword.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A SQLiteOpenHelper that creates the meditations table if it's not
 * already created. Singleton, also holds ref to instance of SQLiteDatabase.
 * 
 */
public class MeditationsSQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_MEDITATIONS = "meditations";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_LANGUAGE = "language";
    /**
     * Android's cursor adapters look for a column named "_id", so the row key keeps that name.
     */
    public static final String COLUMN_ID = "_id";

    private static MeditationsSQLiteHelper instance = null;
    private static SQLiteDatabase db;

    private static final String DATABASE_NAME = "meditations.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * loses its stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MEDITATIONS
            + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TITLE + " text,"
            + COLUMN_PATH + " text,"
            + COLUMN_LANGUAGE + " text"
            + ");";

    public static synchronized MeditationsSQLiteHelper getInstance(Context context) {
        if (null == instance) {
            // The application context is used so the singleton, which lives as long as the
            // process, does not keep a short-lived context such as an Activity alive.
            instance = new MeditationsSQLiteHelper(context
                    .getApplicationContext());
            db = instance.getWritableDatabase();
        }

        return instance;
    }
    
    public static synchronized SQLiteDatabase getDB() {
        return db;
    }

    private MeditationsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored meditations are not migrated; the table is dropped and recreated empty by
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDITATIONS);
        onCreate(db);
    }
}
