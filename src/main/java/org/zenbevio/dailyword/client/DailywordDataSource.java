/*
 * Serves daily-word messages for a given date and language, reading the local SQLite table first
 * and, on a miss, fetching the message from the network and inserting it so the next request for
 * the same date and language is answered locally. Constructing the class makes sure the shared
 * helper has opened the writable database; every query then goes through the static
 * DailywordSQLiteHelper.getDB() handle. Rows are turned into DailyWordMessage objects by column
 * position, so the order of allColumns and the indexes in cursorToMessage must stay in step.
 */
package org.zenbevio.dailyword.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.contracts.DailyWordMessage;

public class DailywordDataSource {

	// Database fields
	private String[] allColumns = { DailywordSQLiteHelper.COLUMN_ID,
			DailywordSQLiteHelper.COLUMN_DATE,
			DailywordSQLiteHelper.COLUMN_FORMATTED_DATE,
			DailywordSQLiteHelper.COLUMN_WORD,
			DailywordSQLiteHelper.COLUMN_AFFIRMATION,
			DailywordSQLiteHelper.COLUMN_BODY,
			DailywordSQLiteHelper.COLUMN_VERSE,
			DailywordSQLiteHelper.COLUMN_URL,
			DailywordSQLiteHelper.COLUMN_AUDIO_PATH,
			DailywordSQLiteHelper.COLUMN_NODE_ID,
			DailywordSQLiteHelper.COLUMN_LANGUAGE};

	public DailywordDataSource(Context context) {
		// The returned helper is not kept, because every later call uses the static database
		// handle; until some instance has been created, getDB() returns null and the queries here
		// would fail.
		DailywordSQLiteHelper.getInstance(context);
	}

	public DailyWordMessage getMessage(String date) {
		// Uses the app's current language code as the second half of the lookup key.
		return getMessage(date, Utilities.getLanguageCode());
	}
	
	public DailyWordMessage getMessage(String date, String lang) {
		// The cache key is the pair of date and language, so the same date in two languages is
		// stored as two separate rows.
		DailyWordMessage msg = getMessageFromDB(date, lang); //Attempt to retrieve from DB
		if (msg == null) { //Retrieve from network
	        // Only reached when no row matched; the inserted copy makes the next call for this
	        // date and language hit the database instead of the network.
	        String rawWord = NetworkUtilities.getWordByDate(date, lang);
	        msg = new DailyWordMessage(rawWord);
			createFullMessage(msg);
		}
		return msg;
	}
	
	private DailyWordMessage getMessageFromDB(String date, String lang) {
		Cursor cursor = DailywordSQLiteHelper.getDB()
				.query(DailywordSQLiteHelper.TABLE_DAILYWORD, allColumns,
						DailywordSQLiteHelper.COLUMN_DATE + "=? AND " + DailywordSQLiteHelper.COLUMN_LANGUAGE + "=?",
							new String[] {date, lang}, null,null,null);
		if (cursor != null)
			cursor.moveToFirst();
		// When no row matches, moveToFirst leaves the cursor before the first row, getLong throws,
		// and cursorToMessage turns that into null, which is what makes getMessage fall back to
		// the network.
		DailyWordMessage msg = cursorToMessage(cursor);
		cursor.close();
		return msg;
	}

	private DailyWordMessage createFullMessage(DailyWordMessage msg) {
		ContentValues values = new ContentValues();
		values.put(DailywordSQLiteHelper.COLUMN_DATE, msg.getDate());
		values.put(DailywordSQLiteHelper.COLUMN_FORMATTED_DATE, msg.getFormattedDate());
		values.put(DailywordSQLiteHelper.COLUMN_WORD, msg.getWord());
		values.put(DailywordSQLiteHelper.COLUMN_AFFIRMATION,
				msg.getAffirmation());
		values.put(DailywordSQLiteHelper.COLUMN_BODY, msg.getBody());
		values.put(DailywordSQLiteHelper.COLUMN_VERSE, msg.getVerse());
		values.put(DailywordSQLiteHelper.COLUMN_URL, msg.getUrl());
		values.put(DailywordSQLiteHelper.COLUMN_AUDIO_PATH, msg.getAudioPath());
		values.put(DailywordSQLiteHelper.COLUMN_NODE_ID, msg.getNodeID());
		values.put(DailywordSQLiteHelper.COLUMN_LANGUAGE, msg.getLanguage());
		// insert returns the new row id, or -1 if the row could not be written.
		long insertId = DailywordSQLiteHelper.getDB().insert(
				DailywordSQLiteHelper.TABLE_DAILYWORD, null, values);
		// Re-reads the inserted row by its generated id so the returned message carries the _id;
		// after a failed insert the id -1 matches no row and cursorToMessage yields null.
		Cursor cursor = DailywordSQLiteHelper
				.getDB()
				.query(DailywordSQLiteHelper.TABLE_DAILYWORD, allColumns,
						DailywordSQLiteHelper.COLUMN_ID + " = " + insertId,
						null, null, null, null);
		cursor.moveToFirst();
		DailyWordMessage newMsg = cursorToMessage(cursor);
		cursor.close();
		return newMsg;
	}

	public List<DailyWordMessage> getAllMessages() {
		List<DailyWordMessage> messages = new ArrayList<DailyWordMessage>();

		Cursor cursor = DailywordSQLiteHelper.getDB()
				.query(DailywordSQLiteHelper.TABLE_DAILYWORD, allColumns, null,
						null, null, null, null);

		// Reads every row regardless of language; on an empty table moveToFirst fails, isAfterLast
		// is already true and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailyWordMessage msg = cursorToMessage(cursor);
			messages.add(msg);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return messages;
	}

	/**
	 * Indexes 0 to 10 follow the order of allColumns; any exception, including reading from a
	 * cursor that is not on a row, gives null instead of a partly filled message.
	 */
	private DailyWordMessage cursorToMessage(Cursor cursor) {
		DailyWordMessage message;
		try {
			message = new DailyWordMessage();
			message.setId(cursor.getLong(0));
			message.setDate(cursor.getString(1));
			message.setFormattedDate(cursor.getString(2));
			message.setWord(cursor.getString(3));
			message.setAffirmation(cursor.getString(4));
			message.setBody(cursor.getString(5));
			message.setVerse(cursor.getString(6));
			message.setUrl(cursor.getString(7));
			message.setAudioPath(cursor.getString(8));
			message.setNodeID(cursor.getString(9));
			message.setLanguage(cursor.getString(10));
		} catch (Exception e) {
			message = null;
		}
		return message;
	}
}
