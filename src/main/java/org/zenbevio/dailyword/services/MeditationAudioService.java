/*
 * Runs AudioService playback as a foreground service. Before the base class prepares the audio, it
 * posts a notification with the title that reopens DWTabsActivity on tab 1 and carries the title.
 * The notification is removed after the base class has released the player in onDestroy.
 */
package org.zenbevio.dailyword.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.activities.DWTabsActivity;

public class MeditationAudioService  extends AudioService{

	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId)
	{
		
		String title = intent.getStringExtra(DATA_AUDIO_TITLE);
	    Intent i = new Intent(this, DWTabsActivity.class);
	    // The tab index and title let the reopened activity return to this audio.
	    i.putExtra("tab", 1);
	    i.putExtra(DATA_AUDIO_TITLE,title);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    // A random request code gives each start its own pending intent, so extras from an earlier
	    // start are not reused.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, (new Random()).nextInt(), i, 0);
	  	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	  	.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
	  	.setContentIntent(contentIntent)
	  	.setContentTitle(getResources().getString(R.string.app_name))
	  	.setAutoCancel(true)
	  	.setContentText(getResources().getString(R.string.notification_playing)+": "+title)
	  	.setTicker(getResources().getString(R.string.notification_playing)+": "+title);
	  	
	 
	  	// Foreground id 2 is different from the id 1 used by WordAudioService.
	  	this.startForeground(2,mBuilder.getNotification());
	  	// The service is already in the foreground when the base class prepares playback or stops
	  	// itself because the path was refused.
	  	return super.onStartCommand(intent, flag, startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.stopForeground(true);
	}
	

}
