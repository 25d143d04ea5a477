/*
 * Hands every broadcast it receives to Utilities.setAlarm, whatever the intent holds.
 */
package org.zenbevio.dailyword.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zenbevio.dailyword.Utilities;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent i) {   
		Utilities.setAlarm(context);
    }

}
