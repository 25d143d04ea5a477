package org.zenbevio.dailyword.contracts;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.zenbevio.dailyword.services.AudioService;

/**
 * Allows a different thread to send a message to whichever fragment is active
 *
 */
public class AudioClientHandler extends Handler
{
	/**
	 * Held weakly so a message still queued on this handler does not keep the client alive after
	 * it is gone.
	 */
	private final WeakReference<AudioClient> mFragment;
	
	public AudioClientHandler(AudioClient fragment) 
	{
		mFragment = new WeakReference<AudioClient>(fragment);
	}

    @Override
    public void handleMessage(Message msg) 
    {
    	AudioClient fragment = mFragment.get();
    	// A client that is gone gets nothing.
    	if (fragment == null) {
    		return;
    	}
        
        // msg.what picks the callback. Each of AudioService's reply codes goes to one AudioClient
        // method, and any other code goes to Handler's default handling.
        switch(msg.what) {
        
            case AudioService.MSG_CURRENT_POSITION:
            	
            	// The position arrives as an int in arg1.
            	fragment.onCurrentPositionReceived(msg.arg1);
            	break;
                
            case AudioService.MSG_AUDIO_PLAY:
            	
            	fragment.onDisplayStop();
            	break;
                
            case AudioService.MSG_AUDIO_COMPLETE:
            	
            	fragment.onAudioComplete();
            	break;
                
            case AudioService.MSG_AUDIO_BUFFERING:
            	
            	fragment.onBuffering();
            	break;
                
            case AudioService.MSG_AUDIO_PREPARED:
            	
            	fragment.onPrepared();
            	break;
                
            case AudioService.MSG_CURRENT_STATUS:
            	
            	// The whole Message is passed on, not just arg1.
            	fragment.onCurrentStatusReceived(msg);
            	break;

            default:
            	super.handleMessage(msg);
        }
    }
    
    
    /**
     * Implement this to handle the calls forwarded by this handler
     *
     */
    public interface AudioClient
    {
    	public void onCurrentPositionReceived(int position);
    	public void onAudioComplete();
    	public void onDisplayStop();
        public void onCurrentStatusReceived(Message msg);
        public void onBuffering();
        public void onPrepared();
    }
}
