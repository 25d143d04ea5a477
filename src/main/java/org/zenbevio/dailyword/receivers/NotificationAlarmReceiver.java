/*
 * Whenever this receiver gets a broadcast, it posts a notification with the app's title and text;
 * tapping it opens MainActivity, and the notification then dismisses itself.
 */
package org.zenbevio.dailyword.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.activities.MainActivity;

public class NotificationAlarmReceiver extends BroadcastReceiver {

	/**
	 * Assigned again on every onReceive, so nothing stored here carries over from one broadcast to
	 * the next.
	 */
	NotificationManager nm;

	@Override
    public void onReceive(Context context, Intent intent) {         
                
	    nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	   
	    Intent mainIntent = new Intent(context, MainActivity.class);       
	    
		// With request code 0 and no flags, each broadcast gets back the same pending intent for
		// MainActivity rather than a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher_small)
		.setContentIntent(contentIntent)
		.setDefaults(Notification.DEFAULT_ALL)
		.setContentTitle(context.getResources().getString(R.string.notification_title))
		.setAutoCancel(true)
		.setContentText(context.getResources().getString(R.string.notification_text));

	   	 // The fixed id 1 makes each new alarm replace the notification already shown instead of
	   	 // adding a second one.
	   	 nm.notify(1, mBuilder.getNotification());
    }
}
