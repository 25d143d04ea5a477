/*
 * Wraps the client side of AudioService. It starts, stops, binds and unbinds a given service
 * subclass through the application context, and sends messages over the Messenger that the caller
 * stores with setMessenger once connected. Messages sent before setMessenger or after disconnect
 * are dropped silently.
 */
package org.zenbevio.dailyword.services;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class AudioServiceHelper {

	private Messenger mMessenger;
	
	public void startService(Context context,Class<?> cls,String path,String title)
	{
		startService( context, cls, path, title,null);
	}
	
	public void startService(Context context,Class<?> cls,String path,String title, String date)
	{
		Intent i = new Intent(context, cls);
		i.putExtra(AudioService.DATA_AUDIO_PATH, path);
		i.putExtra(AudioService.DATA_AUDIO_TITLE, title);
		// The date extra is added only when one is given; WordAudioService passes it on to its
		// notification intent.
		if (date!=null)
		i.putExtra(AudioService.DATA_DATE, date);
		context.getApplicationContext().startService(i);	
		
	}
	
	public void stopService(Context context,Class<?> cls)
	{
		Intent i = new Intent(context, cls);
		context.getApplicationContext().stopService(i);	
		
	}
	
	public void bindService(Context context,Class<?> cls, ServiceConnection serviceConnection)
	{
		// Flags 0 leave out BIND_AUTO_CREATE, so the connection comes up only for a service that
		// startService has already started.
		context.getApplicationContext().bindService(new Intent(context,cls), serviceConnection, 0);
	}	
	public void unbindService(Context context,  ServiceConnection serviceConnection)
	{
		// This must receive the same connection that was given to bindService; both calls go
		// through the application context.
		context.getApplicationContext().unbindService(serviceConnection);
	}

	public void disconnect() {
		mMessenger=null;
	}
 
	public void setMessenger(Messenger messenger)
	{
		mMessenger = messenger;
	}

	public void registerClient(Messenger _replyMessenger)
	{
		Message msg = Message.obtain(null, AudioService.MSG_REGISTER_CLIENT);
		// replyTo is the Messenger that the service keeps for status and playback callbacks.
		msg.replyTo = _replyMessenger;			
		sendMessage(msg);
	}
	
	public void getCurrentStatus()
	{
		Message msg = Message.obtain(null, AudioService.MSG_CURRENT_STATUS);
		sendMessage(msg);
	}
	
	public void setPosition(int position)
	{
		// The position travels in arg1, in milliseconds.
		Message msg = Message.obtain(null, AudioService.MSG_SET_POSITION,position,0);
		sendMessage(msg);
		
	}
	
	private void sendMessage(Message msg)
	{
		  if(mMessenger != null) {
			  try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		  }
	}
}
