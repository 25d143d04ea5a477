/*
 * Caches meditation entries, each with a title, path and language, in a local "meditations" table,
 * reading by language and refilling from the network when nothing is stored or when a refresh is
 * forced. The write step always empties the whole table first, then inserts each entry and reads
 * it back so the returned objects carry their generated ids. Table and column names are literal
 * strings here and must match the table the database holds.
 */
package org.zenbevio.dailyword.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.contracts.Meditation;

public class MeditationsDataSource {

	// Database fields
	private String[] allColumns = { "_id",
			"title",
			"path",
			"language" };

	public MeditationsDataSource(Context context) {
		MeditationsSQLiteHelper.getInstance(context);
	}

	public ArrayList<Meditation> getAllMeditations() {
		return getAllMeditations(false);
	}
	
	public ArrayList<Meditation> getAllMeditations(Boolean forceRefresh) {
		return getAllMeditations(forceRefresh, Utilities.getLanguageCode());
	}
	
	/**
	 * Example: with forceRefresh false and no stored rows for the language, the network list
	 * replaces the table and the re-read entries are returned.
	 */
	public ArrayList<Meditation> getAllMeditations(Boolean forceRefresh, String language) {
		ArrayList<Meditation> meditations = new ArrayList<Meditation>();
		if (forceRefresh) {
			meditations = getMeditationsFromNetwork();
			meditations = writeMeditationsToDB(meditations);
		} else {
			meditations = getMeditationsFromDB(language);
			if (meditations.isEmpty()) {
				meditations = getMeditationsFromNetwork();
				meditations = writeMeditationsToDB(meditations);
			}
		}
		return meditations;
	}
	
	/**
	 * Any exception from the network call is swallowed and leaves the result null.
	 */
	private ArrayList<Meditation> getMeditationsFromNetwork() {
		ArrayList<Meditation> meditationsList = null;
		try {
			meditationsList = NetworkUtilities.getMeditations();
		} catch (Exception e) {
		}
        return meditationsList;
    }

	private ArrayList<Meditation> getMeditationsFromDB(String language) {
		ArrayList<Meditation> meditationsList = new ArrayList<Meditation>();
		Cursor cursor = MeditationsSQLiteHelper.getDB()
			.query("meditations", allColumns, 
					"language=?", new String [] {language},
						null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		// An empty result leaves the cursor after the last row at once, giving an empty list.
		while (!cursor.isAfterLast()) {
			Meditation meditation = cursorToMeditation(cursor);
			meditationsList.add(meditation);
			cursor.moveToNext();
		}
		cursor.close();
		
		return meditationsList;
	}

	private void clearTable() {
		try {
			MeditationsSQLiteHelper.getDB().execSQL("DELETE FROM meditations");
		} catch (SQLException e){
			// Unable to clear the database
		}
	}
	
	/**
	 * The table is cleared even when the list is empty, so an empty fetch empties the cache for
	 * every language.
	 */
	private ArrayList<Meditation> writeMeditationsToDB(ArrayList<Meditation> meditationsList) {
		ArrayList<Meditation> newList = new ArrayList<Meditation>();
		clearTable();
		for (int i = 0; i < meditationsList.size(); i++ ) {
			Meditation meditation = meditationsList.get(i);
			ContentValues values = new ContentValues();
			values.put("title", meditation.getTitle());
			values.put("path", meditation.getPath());
			values.put("language", meditation.getLanguage());
			long insertId = MeditationsSQLiteHelper.getDB().insert(
					"meditations", null, values);
			// Reads back each row by its generated id; n entries cost n inserts and n queries, and
			// the returned list holds every fetched entry whatever its language.
			Cursor cursor = MeditationsSQLiteHelper.getDB()
					.query("meditations", allColumns,
							"_id = " + insertId, null,
							null, null, null);
			cursor.moveToFirst();
			Meditation newMeditation = cursorToMeditation(cursor);
			newList.add(newMeditation);
			cursor.close();
		}
		return newList;
	}
	
	/**
	 * Any exception while reading the columns gives null instead of a partly filled entry.
	 */
	private Meditation cursorToMeditation(Cursor cursor) {
		Meditation meditation;
		try {
			meditation = new Meditation();
			meditation.setId(cursor.getLong(0));
			meditation.setTitle(cursor.getString(1));
			meditation.setPath(cursor.getString(2));
			meditation.setLanguage(cursor.getString(3));
		} catch (Exception e) {
			meditation = null;
		}
		return meditation;
	}
}
