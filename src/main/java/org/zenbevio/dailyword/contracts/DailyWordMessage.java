/*
 * Holds one day's content, filled either through setters or by the String constructor, which
 * parses a JSON object and copies ten of its string values. The id is never read from the JSON and
 * stays 0 there. getShareText and getTitleText combine the fields with string resources from the
 * given Context.
 */
package org.zenbevio.dailyword.contracts;

import android.content.Context;

import org.json.JSONObject;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;

/**
 * This class is where we parse the JSON string for the current day.
 *
 */
public class DailyWordMessage 
{
	private long id;
	private String date;
	private String formattedDate;
	private String word;
	private String affirmation;
	private String body;
	private String verse;
	private String audioPath;
	private String url;
	private String nodeID;
	private String language;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	/**
	 * Keeps only the first 10 characters of the stored date, so a stored "2015-06-01T00:00" yields
	 * "2015-06-01". The date must be non-null and at least 10 characters long.
	 */
	public String getDate() { return date.substring(0, 10); }
	public void setDate(String date) { this.date = date; }

	public String getFormattedDate() { return formattedDate; }
	public void setFormattedDate(String formattedDate) { this.formattedDate = formattedDate; }

	public String getWord() { return word; }
	public void setWord(String word) { this.word = word; }

	public String getAffirmation() { return affirmation; }
	public void setAffirmation(String affirmation) { this.affirmation = affirmation; }

	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }

	public String getVerse() { return verse; }
	public void setVerse(String verse) { this.verse = verse; }

	public String getAudioPath() { return audioPath; }
	public void setAudioPath(String audioPath) { this.audioPath = audioPath; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getNodeID() { return nodeID; }
	public void setNodeID(String nodeID) { this.nodeID = nodeID; }

	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	
	
	public String getShareText(Context context)
	{
		// Joins the word, " - ", the affirmation passed through Utilities.removeTags, the hashtag
		// resource and the url, with single spaces between the last three.
		return getWord() + " - "
				  + Utilities.removeTags(getAffirmation()) + " "
				  + context.getResources().getString(R.string.general_dw_hashtag) + " " 
				  + getUrl();
	}
	
	public String getTitleText(Context context)
	{
		return word + context.getResources().getString(R.string.general_em_dash) + formattedDate;
	}
	
	
	public DailyWordMessage()
	{}
	
	
	/**
	 * Parse the JSON for the current day's content.
	 */
	public DailyWordMessage(String rawJSON)
	{
		// Null when rawJSON cannot be parsed; the next getString then throws and is caught,
		// leaving every field null.
		JSONObject json = getJSONObject(rawJSON);
		
		try
		{
			// Keys are read in this order, and the first missing one throws into the catch, so
			// earlier fields keep their values and later ones stay null.
			this.date = json.getString("date");
			this.formattedDate = json.getString("formattedDate");
			this.word = json.getString("word");
			// An affirmation parsed here ends with a "<br />" break.
			this.affirmation = json.getString("affirmation") + "<br />";
			this.body = json.getString("body");
			this.verse = json.getString("verse");
			this.audioPath = json.getString("audio");
			this.url = json.getString("url");
			this.nodeID = json.getString("nid");
			this.language = json.getString("lang");
		}
		catch(Exception e)
		{}
	}
	
	
	/**
	 * Convert the raw JSON response into a JSONObject, or null if it cannot be parsed.
	 */
	private JSONObject getJSONObject(String rawJson)
	{
		JSONObject message = null;
		
		try
		{
			message = new JSONObject(rawJson);
		}
		catch(Exception e)
		{
		}
		
		return message;
	}
	
}
