/*
 * Holds one saved favorite as a Serializable bean, created empty for setters, copied from a
 * DailyWordMessage, or built from separate strings. Both filled constructors leave id at 0 and
 * store a 10-character date. The copy constructor gets the date already cut by getDate, and the
 * six-argument one cuts it itself.
 */
package org.zenbevio.dailyword.contracts;

import java.io.Serializable;

/**
 * Holds the data of a single favorite.
 *
 */
public class Favorite implements Serializable 
{
	private static final long serialVersionUID = -8623283069475150272L;
	
	private long id;
	private String date;
	private String word;
	private String affirmation;
	private String formattedDate;
	private String nodeID;
	private String language;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
    
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	
	public String getWord() { return word; }
	public void setWord(String word) { this.word = word; }
	
	public String getAffirmation() { return affirmation; }
	public void setAffirmation(String affirmation) { this.affirmation = affirmation; }
	
	public String getFormattedDate() { return formattedDate; }
	public void setFormattedDate(String formattedDate) { this.formattedDate = formattedDate; }
	
	public String getNodeID() { return nodeID; }
	public void setNodeID(String nodeID) { this.nodeID = nodeID; }
	
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	
	
	public Favorite()
	{}
	
	
	/**
	 * Copies six fields through the message's getters. The message's url, body, verse and
	 * audioPath are not kept.
	 */
	public Favorite(DailyWordMessage message)
	{
		this.date = message.getDate();
		this.formattedDate = message.getFormattedDate();
		this.word = message.getWord();
		this.affirmation = message.getAffirmation();
		this.nodeID = message.getNodeID();
		this.language = message.getLanguage();
	}
	
	
	/**
	 * Build a Favorite from its separate values; only the first 10 characters of the date are kept.
	 */
	public Favorite(String date, String formattedDate, String word, String affirmation, String nodeID, String language)
	{
		// The date must be non-null and at least 10 characters long, or substring throws.
		this.date = date.substring(0, 10);
		this.formattedDate = formattedDate;		
		this.word = word;
		this.affirmation = affirmation;
		this.nodeID = nodeID;
		this.language = language;
	}
}
