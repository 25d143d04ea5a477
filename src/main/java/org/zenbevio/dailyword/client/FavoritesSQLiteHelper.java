/*
 * Owns the SQLite file holding the user's favorites, one table whose column names are published as
 * constants for FavoritesDataSource. A single process-wide instance, built from the application
 * context, opens the writable database once and stores the handle in a static field; getDB()
 * returns that handle and is null until getInstance has been called. Any version change drops and
 * recreates the table, so stored favorites are lost until they are fetched again.
 */
package org.zenbevio.dailyword.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_FAVORITES = "favorites";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_FORMATTED_DATE = "formatted_date";
	public static final String COLUMN_WORD = "word";
	public static final String COLUMN_AFFIRMATION = "affirmation";
	public static final String COLUMN_NODE_ID = "node_id";
	public static final String COLUMN_LANGUAGE = "language";

	private static final String DATABASE_NAME = "favorites.db";
	/**
	 * Raising this number makes onUpgrade run on next open and empties the favorites table.
	 */
	private static final int DATABASE_VERSION = 1;

	private static FavoritesSQLiteHelper instance = null;
	private static SQLiteDatabase db;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_FAVORITES + "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_DATE + " text not null,"
			+ COLUMN_FORMATTED_DATE + " text," 
			+ COLUMN_WORD + " text," 
			+ COLUMN_AFFIRMATION + " text," 
			+ COLUMN_NODE_ID + " text," 
			+ COLUMN_LANGUAGE + " text"
			+ ");";

	/**
	 * Synchronized so only one helper and one open database exist; the application context keeps
	 * the static instance from holding an activity.
	 */
	public static synchronized FavoritesSQLiteHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesSQLiteHelper(context.getApplicationContext());
			// The first open runs onCreate, which creates the favorites table.
			db = instance.getWritableDatabase();
		}
		return instance;
	}

	public static synchronized SQLiteDatabase getDB() {
		return db;
	}
	
	private FavoritesSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Destroy old data and recreate the table
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
		// Recreates an empty table with the current schema.
		onCreate(db);
	}

}
