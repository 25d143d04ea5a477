/*
 * Plays one audio path per start with MediaPlayer and reports the playback state to one bound
 * client over Messenger. onStartCommand builds a player, sets the path from the intent and starts
 * asynchronous preparation; onPrepared then starts playback and sends the status. Messages from
 * the client reach AudioServiceIncomingHandler, which registers the client's reply Messenger,
 * answers status requests, seeks, or stops. Buffering, info and completion callbacks go to the
 * registered client, and are dropped while no client is registered. The service stops itself when
 * playback completes, when it is unbound while not playing, or on MSG_STOP.
 */
package org.zenbevio.dailyword.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

public abstract class AudioService extends Service implements OnPreparedListener, OnCompletionListener, OnBufferingUpdateListener,OnInfoListener{
	
	/**
	 * The handler acts on MSG_STOP, MSG_REGISTER_CLIENT, MSG_CURRENT_STATUS and MSG_SET_POSITION;
	 * the service sends MSG_CURRENT_STATUS, MSG_CURRENT_POSITION, MSG_AUDIO_PREPARED,
	 * MSG_AUDIO_BUFFERING, MSG_AUDIO_PLAY and MSG_AUDIO_COMPLETE to the client.
	 */
	public static final int MSG_STOP = 1;
	public static final int MSG_AUDIO_PATH = 2;
	public static final int MSG_AUDIO_PLAY = 3;
	public static final int MSG_AUDIO_COMPLETE = 4;
	public static final int MSG_AUDIO_BUFFERING = 5;
	public static final int MSG_AUDIO_PREPARED = 6;
	public static final int MSG_REGISTER_CLIENT = 7;
	public static final int MSG_CURRENT_STATUS = 8;
	public static final int MSG_CURRENT_POSITION = 9;	
	public static final int MSG_SET_POSITION = 10;
	public static final String DATA_AUDIO_PLAYING = "org.zenbevio.dailyword.audioPlaying";  // Boolean
	public static final String DATA_AUDIO_LENGTH = "org.zenbevio.dailyword.audioLength"; // Int
	public static final String DATA_AUDIO_PATH = "org.zenbevio.dailyword.audioPath";
	public static final String DATA_AUDIO_TITLE = "org.zenbevio.dailyword.audioTitle";
	public static final String DATA_DATE = "org.zenbevio.dailyword.date";
	private MediaPlayer audio;
	/**
	 * Holds one client at a time: a later MSG_REGISTER_CLIENT replaces it, and onUnbind clears it.
	 */
	private Messenger mClient = null;
	private String title;
	/**
	 * audioPrepared decides whether sendCurrentStatus reads the duration, which happens only after
	 * onPrepared; releaseAudio resets both flags.
	 */
	Boolean audioPrepared=false;
	Boolean audioPreparing=false;
	
	final Messenger mMessenger = new Messenger(new AudioServiceIncomingHandler(this));
	  
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		setupAudio();
		String path = intent.getStringExtra(DATA_AUDIO_PATH);
		title = intent.getStringExtra(DATA_AUDIO_TITLE);
		setAudioPath(path);
		// A path the player refused left no player, so there is nothing to play.
		if (audio == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// prepareAsync returns at once, and playback begins later in onPrepared.
		audio.prepareAsync();
		audioPreparing=true;
		// If the process is killed, the system recreates the service with this intent again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return (mMessenger.getBinder());
	}
	  
	/**
	 * If nothing is playing, the service stops on unbind; a playing service keeps running as a
	 * started service.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (audio == null) {
			stopSelf();
		}
		else
		{
			if(audio.isPlaying() == false) {
				stopSelf();
			}
		}
		mClient = null;
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}		
	
	@Override
	public void onDestroy() {
		if(audio != null) {
			releaseAudio();
		}
	}
  
	// AUDIO METHODS
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Positions go out on each buffering update, so the client hears of progress only while
		// the stream buffers.
		int currentPosition = audio.getCurrentPosition();
		sendCurrentPosition(currentPosition);		
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		switch(what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			sendBuffering();		
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			sendPlaying();
			break;
		} 
		// Returning true reports every info code as handled, including the ones the switch
		// ignores.
		return true;		
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// The client is told before stopSelf, while mClient is still set.
		sendCompletion();
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		audioPreparing = false;
		audioPrepared = true;
		sendAudioPrepared();
		// start() runs before sendCurrentStatus so that the status reports playing as true and
		// includes the duration.
		player.start();
		sendCurrentStatus();
	}

	private void sendMessage(Message msg) {
		// With no registered client the message is dropped; a failed send is only logged, and the
		// client stays registered.
		if(mClient != null) {
			try {
				mClient.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	  

	private void sendCurrentStatus()
	{
		Bundle bundle = new Bundle();
		// When a refused path has left no player, the bundle reports not playing and has no
		// length.
		bundle.putBoolean(DATA_AUDIO_PLAYING, audio != null?audio.isPlaying():false);
		if (audioPrepared) bundle.putInt(DATA_AUDIO_LENGTH, audio.getDuration());
		if (title!=null) bundle.putString(DATA_AUDIO_TITLE, title);
		Message msg = Message.obtain(null, MSG_CURRENT_STATUS);
		msg.setData(bundle);
		sendMessage(msg);
	}
	private void sendBuffering() {
		Message msg = Message.obtain(null, MSG_AUDIO_BUFFERING);
		sendMessage(msg);
	}

	private void sendPlaying() {
		Message msg = Message.obtain(null, MSG_AUDIO_PLAY);
		sendMessage(msg);
	}
	private void sendCompletion() {
		Message msg = Message.obtain(null, MSG_AUDIO_COMPLETE);
		sendMessage(msg);
	}

	private void sendCurrentPosition(int position) {
		// arg1 carries the position in milliseconds, as getCurrentPosition returns it; arg2 is
		// unused.
		Message msg = Message.obtain(null, MSG_CURRENT_POSITION, position, 0);
		sendMessage(msg);
		}	
	
	private void sendAudioPrepared() {
		Message msg = Message.obtain(null,MSG_AUDIO_PREPARED);
		sendMessage(msg);
	}
	  
	/**
	 * A path that setDataSource refuses releases the player.
	 */
	private void setAudioPath(String path) {
		// Any player already present, such as the one onStartCommand set up, is released and
		// replaced before the source is set.
		setupAudio();
		try {
			audio.setDataSource(path);
		} catch (Exception e) {
			releaseAudio();
		}
	}
  
	private void setPosition(int position) {
		// Seeks that arrive while paused, still preparing or without a player are ignored.
		if(audio != null && audio.isPlaying()) {
			audio.seekTo(position); 		
		}
	}
	
	private void setupAudio() {
		try {
			// The old player is released first, so the service never holds two players.
			if(audio != null) { releaseAudio(); }
			audio = new MediaPlayer();
			audio.setOnPreparedListener(this);
			audio.setOnBufferingUpdateListener(this);
			audio.setOnCompletionListener(this);
			audio.setOnInfoListener(this);
		} catch (Exception e) {
		  
		}		
	}
  
	private void releaseAudio() {
		// Other methods treat a null audio as "no player", so setting it to null after release is
		// what they check for.
		if(audio.isPlaying()) { audio.stop(); }
		audio.release();
		audio = null;
		audioPrepared = false;
		audioPreparing = false;
	}
	
	/**
	 * The WeakReference keeps the binder-held Messenger from keeping the service object reachable;
	 * messages that arrive after it has been collected are ignored.
	 */
	static class AudioServiceIncomingHandler extends Handler {
	    private final WeakReference<AudioService> mService; 

	    AudioServiceIncomingHandler(AudioService service) { mService = new WeakReference<AudioService>(service); }
	    @Override
	    public void handleMessage(Message msg) {
	    	AudioService service = mService.get();
	        if (service != null) {
	            switch (msg.what) {
	            case MSG_STOP:
	            	if (service.audio != null) { service.releaseAudio(); }
	            	service.stopSelf();
	                break;
					case MSG_REGISTER_CLIENT:
						// A new client gets the status right away, so it can match its display to
						// the current playback.
						service.mClient = msg.replyTo;
						service.sendCurrentStatus();
						break;
					case MSG_CURRENT_STATUS:
						service.sendCurrentStatus();
						break;
					case MSG_SET_POSITION:
						// arg1 is the target position in milliseconds, as
						// AudioServiceHelper.setPosition sends it.
						service.setPosition(msg.arg1);
						break;

	            default:
	                super.handleMessage(msg);
	            }
	        }
	    }
	}
}
