/*
 * Keeps the user's favorite messages in a local SQLite table mirrored from the server. Reads
 * prefer the local rows for a language and go to the network when none are stored or when
 * forceRefresh is set, after which the table is rewritten and read back. Adding and removing call
 * the server first and change the local table only when the server call returned true, so a
 * refused call leaves the local copy unchanged. All database access goes through the static handle
 * that the constructor makes FavoritesSQLiteHelper open.
 */
package org.zenbevio.dailyword.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.contracts.DailyWordMessage;
import org.zenbevio.dailyword.contracts.Favorite;

public class FavoritesDataSource {

	// Database fields
	private String[] allColumns = { FavoritesSQLiteHelper.COLUMN_ID,
			FavoritesSQLiteHelper.COLUMN_DATE,
			FavoritesSQLiteHelper.COLUMN_FORMATTED_DATE,
			FavoritesSQLiteHelper.COLUMN_WORD,
			FavoritesSQLiteHelper.COLUMN_AFFIRMATION,
			FavoritesSQLiteHelper.COLUMN_NODE_ID,
			FavoritesSQLiteHelper.COLUMN_LANGUAGE};

	public FavoritesDataSource(Context context) {
		FavoritesSQLiteHelper.getInstance(context);
	}

	public ArrayList<Favorite> getAllFavorites(String username) {
		return getAllFavorites(username, false);
	}
	
	public ArrayList<Favorite> getAllFavorites(String username, Boolean forceRefresh) {
		return getAllFavorites(username, forceRefresh, Utilities.getLanguageCode());
	}
	
	/**
	 * Example: with forceRefresh false and three stored rows for the language, those three come
	 * back with no network call; with zero rows a fetch and rewrite follow. forceRefresh is a
	 * Boolean, so passing null throws a NullPointerException on unboxing.
	 */
	public ArrayList<Favorite> getAllFavorites(String username, Boolean forceRefresh, String language) {
		ArrayList<Favorite> favorites = new ArrayList<Favorite>();
		if (forceRefresh) {
			favorites = getFavoritesFromNetwork(username, language);
			// The list returned is the table read back for the app's current language code, so it
			// carries the generated ids and the date ordering.
			favorites = writeFavoritesToDB(favorites);
		} else {
			favorites = getFavoritesFromDB(language);
			if (favorites.isEmpty()) {
				favorites = getFavoritesFromNetwork(username, language);
				favorites = writeFavoritesToDB(favorites);
			}
		}
		return favorites;
	}
	
	/**
	 * True when at least one row matches both node id and language; selecting the constant 1
	 * avoids reading any columns.
	 */
	public Boolean isFavorite(String nodeID, String language) {
		Boolean isFavorite = false;
		Cursor cursor = FavoritesSQLiteHelper.getDB()
				.rawQuery("select 1 from " + FavoritesSQLiteHelper.TABLE_FAVORITES 
						+ " where " + FavoritesSQLiteHelper.COLUMN_NODE_ID + "=? AND "
						+ FavoritesSQLiteHelper.COLUMN_LANGUAGE + "=?",
							new String[] {nodeID, language});
		isFavorite = cursor.getCount() > 0;
		cursor.close();
		return isFavorite;
	}
	
	private ArrayList<Favorite> getFavoritesFromNetwork(String username, String language) {
		JSONArray favoritesArray = NetworkUtilities.getFavorites(username);
        ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();
        // When the network call returns null, an empty list is returned.
        if (favoritesArray != null) {
	        for (int i = 0; i < favoritesArray.length(); i++ ) {
	        	// Each row is parsed on its own; a row lacking any of the five keys throws and is
	        	// skipped, so the list can be shorter than the array.
	        	try {
	        		JSONObject row = favoritesArray.getJSONObject(i);
			        String date = row.getString("date");
			        String formattedDate = row.getString("formattedDate");
			        String word = row.getString("word");
			        String affirmation = row.getString("affirmation");
			        String nodeID = row.getString("nid");
			        // Every fetched favorite is tagged with the app's current language code.
			        Favorite favorite = new Favorite(date, formattedDate, word, affirmation, nodeID, Utilities.getLanguageCode());
			        favoritesList.add(favorite);
	        	} catch (Exception e) {
	        	}
	        }
	        return favoritesList;
        }
        return favoritesList;
    }

	private ArrayList<Favorite> getFavoritesFromDB(String language) {
		ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();
		Cursor cursor = FavoritesSQLiteHelper.getDB()
				.query(FavoritesSQLiteHelper.TABLE_FAVORITES, allColumns,
						FavoritesSQLiteHelper.COLUMN_LANGUAGE + "=?", new String [] {language}, 
							null, null, FavoritesSQLiteHelper.COLUMN_DATE + " DESC");
		if (cursor != null)
			cursor.moveToFirst();
		// An empty result leaves the cursor after the last row at once, giving an empty list.
		while (!cursor.isAfterLast()) {
			Favorite favorite = cursorToFavorite(cursor);
			favoritesList.add(favorite);
			cursor.moveToNext();
		}
		cursor.close();
		
		return favoritesList;
	}
	
	/**
	 * The server is asked first; the local delete, which removes all rows with this node id and
	 * language, runs only if the server call returned true, and reports false when no row was
	 * deleted.
	 */
	public Boolean removeFavorite(String username, String nodeID) {
		String language = Utilities.getLanguageCode();
		if (!removeFavoriteFromNetwork(username, nodeID, language))
			return false;
		return removeFavoriteFromDB(nodeID, language);
	}
	
	/**
	 * As with removal, the local insert happens only after the server call returned true.
	 */
	public Boolean addFavorite(String username, DailyWordMessage msg) {
		if (!addFavoriteToNetwork(username, msg.getNodeID()))
			return false;
		return addFavoriteToDB(msg);
	}
	
	private Boolean addFavoriteToNetwork(String username, String nodeID) {
		return NetworkUtilities.addFavorite(username, nodeID);
	}
	
	private Boolean addFavoriteToDB(DailyWordMessage msg) {
		Favorite favorite = new Favorite(msg);
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put(FavoritesSQLiteHelper.COLUMN_DATE, favorite.getDate());
		values.put(FavoritesSQLiteHelper.COLUMN_FORMATTED_DATE, favorite.getFormattedDate());
		values.put(FavoritesSQLiteHelper.COLUMN_WORD, favorite.getWord());
		values.put(FavoritesSQLiteHelper.COLUMN_AFFIRMATION,
				favorite.getAffirmation());
		values.put(FavoritesSQLiteHelper.COLUMN_NODE_ID, favorite.getNodeID());
		values.put(FavoritesSQLiteHelper.COLUMN_LANGUAGE, favorite.getLanguage());
		try {
			insertId = FavoritesSQLiteHelper.getDB().insert(
					FavoritesSQLiteHelper.TABLE_FAVORITES, null, values);
		} catch (Exception e) {
			
		}
		// A failed insert returns -1 and an exception leaves the initial -1 in place, so both are
		// reported as false.
		return (insertId != -1);
	}

	private Boolean removeFavoriteFromNetwork(String username, String nodeID, String language) {
		return NetworkUtilities.removeFavorite(username, nodeID, language);
	}
	
	private Boolean removeFavoriteFromDB(String nodeID, String language) {
		return (FavoritesSQLiteHelper.getDB().delete(
				FavoritesSQLiteHelper.TABLE_FAVORITES, // table
				FavoritesSQLiteHelper.COLUMN_NODE_ID + "=? AND " + FavoritesSQLiteHelper.COLUMN_LANGUAGE + "=?", // where clause
				new String[] {nodeID, language} // where arguments
				) > 0);						   // > 0 = success
	}

	/**
	 * Deletes rows of every language; an error is swallowed, in which case new rows are added
	 * beside the old ones.
	 */
	private void clearTable() {
		try {
			FavoritesSQLiteHelper.getDB().execSQL("DELETE FROM " + FavoritesSQLiteHelper.TABLE_FAVORITES);
		} catch (SQLException e){
			// Unable to clear the database
		}
	}

	private ArrayList<Favorite> writeFavoritesToDB(ArrayList<Favorite> favoritesList) {
		// An empty list does not clear the table, so a fetch that yields no favorites keeps what
		// was stored before; a non-empty list replaces all rows of every language.
		if (!favoritesList.isEmpty()) {
			clearTable();
		}
		for (int i = 0; i < favoritesList.size(); i++ ) {
			Favorite favorite = favoritesList.get(i);

			ContentValues values = new ContentValues();
			values.put(FavoritesSQLiteHelper.COLUMN_DATE, favorite.getDate());
			values.put(FavoritesSQLiteHelper.COLUMN_FORMATTED_DATE, favorite.getFormattedDate());
			values.put(FavoritesSQLiteHelper.COLUMN_WORD, favorite.getWord());
			values.put(FavoritesSQLiteHelper.COLUMN_AFFIRMATION,
					favorite.getAffirmation());
			values.put(FavoritesSQLiteHelper.COLUMN_NODE_ID, favorite.getNodeID());
			values.put(FavoritesSQLiteHelper.COLUMN_LANGUAGE, favorite.getLanguage());
			FavoritesSQLiteHelper.getDB().insert(
					FavoritesSQLiteHelper.TABLE_FAVORITES, null, values);
		}
		// Reads the table back so the result has generated ids and is sorted newest date first.
		return getFavoritesFromDB(Utilities.getLanguageCode());
	}
	
	/**
	 * Any exception, such as reading from a cursor not on a row, gives a null entry in the
	 * caller's list.
	 */
	private Favorite cursorToFavorite(Cursor cursor) {
		Favorite favorite;
		try {
			favorite = new Favorite();
			favorite.setId(cursor.getLong(0));
			favorite.setDate(cursor.getString(1));
			favorite.setFormattedDate(cursor.getString(2));
			favorite.setWord(cursor.getString(3));
			favorite.setAffirmation(cursor.getString(4));
			favorite.setNodeID(cursor.getString(5));
			favorite.setLanguage(cursor.getString(6));
		} catch (Exception e) {
			favorite = null;
		}
		return favorite;
	}
}
