/*
 * Holds the fields of one meditation audio entry, read by MeditationItemAdapter for its title and
 * set through its setters.
 */
package org.zenbevio.dailyword.contracts;

/**
 * Holds the data of a single meditation audio.
 *
 */
public class Meditation
{
	private long id;
	private String title;
	private String path;
	private String language;

	public void setId(long id) { this.id = id; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
}
