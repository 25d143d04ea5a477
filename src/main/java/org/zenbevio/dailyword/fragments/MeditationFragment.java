/*
 * Plays meditation audio through MeditationAudioService and offers buttons that dial two numbers
 * and open a web page. GetMeditationsTask loads the meditations off the UI thread; the first one
 * becomes the selected meditation and the list is shown. Play and stop go through
 * AudioServiceHelper, which starts, stops and binds the service, and the service reports status,
 * position, buffering and completion back through AudioClientHandler callbacks that drive the seek
 * bar and toggle button. The playing, preparing and audioServiceBound flags are shared between the
 * UI handlers and those callbacks.
 */
package org.zenbevio.dailyword.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.zenbevio.dailyword.AsyncTaskWithDelayedIndeterminateProgress;
import org.zenbevio.dailyword.MeditationItemAdapter;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.client.MeditationsDataSource;
import org.zenbevio.dailyword.contracts.AudioClientHandler;
import org.zenbevio.dailyword.contracts.Meditation;
import org.zenbevio.dailyword.services.AudioService;
import org.zenbevio.dailyword.services.AudioServiceHelper;
import org.zenbevio.dailyword.services.MeditationAudioService;

public class MeditationFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener, AudioClientHandler.AudioClient
{
    private View root;
    private SeekBar seekBar = null;
    private ImageButton btnAudioToggle;
    private MeditationItemAdapter mAdapter;
    private Meditation meditation;
    private ListView listPlayList = null;
    /**
     * Set as soon as a bind is requested, not when the connection arrives, so unbindService knows
     * there is a binding to release and does not release it twice.
     */
    private Boolean audioServiceBound = false;
    /**
     * Set on play and cleared by onPrepared; while true, status messages leave the toggle button
     * alone so the buffering animation keeps running.
     */
    private Boolean preparing = false;
    private TextView txtViewPlaying;
    private AnimationDrawable loadingAnimation;
    /**
     * Set locally on play and stop, and overwritten by each status message from the service.
     */
    private Boolean playing = false;

    private AudioServiceHelper audioService;

    /**
     * On connect, the helper gets the service's Messenger, registers a handler that calls back
     * into this fragment, and asks for the current status.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service's Messenger must be set before registerClient and getCurrentStatus,
            // since both send through it.
            audioService.setMessenger(new Messenger(service));
            audioService.registerClient(new Messenger(new AudioClientHandler(MeditationFragment.this)));
            audioService.getCurrentStatus();
            audioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioService.disconnect();
            audioServiceBound = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_meditation, null, false);
        // Created here so it exists before onResume binds and before the connection callbacks use
        // it.
        audioService = new AudioServiceHelper();

        // The task's onPostExecute runs on the UI thread after onCreateView returns, so
        // setupAssets has already found txtViewPlaying, which setupList needs.
        new GetMeditationsTask(getActivity()).execute();
        setupAssets();

        return root;
    }

    private void setupAssets()
    {
        seekBar = (SeekBar) root.findViewById(R.id.seekPrayerService);
        // The fragment handles seek events itself; only user drags while playing reach the
        // service.
        seekBar.setOnSeekBarChangeListener(this);
        txtViewPlaying = (TextView) root.findViewById(R.id.txtPlayingTitle);
        btnAudioToggle = (ImageButton) root.findViewById(R.id.btnPlayPrayerService);
        btnAudioToggle.setImageResource(R.drawable.ic_media_play);
        btnAudioToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handleAudioToggle(view);
            }
        });

        Button btnCall = (Button) root.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                handleCall(v);
            }
        });
        Button btnCallInternational = (Button) root.findViewById(R.id.btnCallInternational);
        btnCallInternational.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleCallInternational(v);
            }
        });

        Button btnViewOnline = (Button) root.findViewById(R.id.btnOnline);
        btnViewOnline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleOnline(v);
            }
        });
    }

    private void setupList(ArrayList<Meditation> listContent)
    {
        mAdapter = new MeditationItemAdapter(root.getContext(), android.R.layout.simple_list_item_1, listContent);
        // meditation is non-null here because onPostExecute sets it to the first item before
        // calling this method.
        txtViewPlaying.setText(meditation.getTitle());

        listPlayList = (ListView) root.findViewById(R.id.listPlayList);
        listPlayList.setAdapter(mAdapter);
        listPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Meditation item = (Meditation) listPlayList.getItemAtPosition(position);
                // Stops the current audio first; since sendStop clears playing, the toggle below
                // then takes the play branch with the newly chosen meditation.
                if (playing)
                {
                    sendStop();
                }

                meditation = item;
                handleAudioToggle(v);
            }
        });
        // Sizes the list to fit all its rows.
        Utilities.setListViewHeightBasedOnChildren(listPlayList);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Utilities.trackFragment(getActivity(), getString(R.string.ga_fragment_meditaitons));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EasyTracker.getInstance().setContext(getActivity());
        // Shows the idle button and an empty bar before binding; the status reply requested on
        // connect then shows the real state if audio is still playing.
        resetPlayer();
        bindService();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // audio that is playing keeps running in the service
        if (!playing)
        {
            sendStop();
        }

        // After a sendStop above, audioServiceBound is already false, so this call releases
        // nothing further.
        unbindService();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser filters out the setProgress calls made from position updates, so those don't
        // get sent back to the service.
        if (fromUser && playing)
        {
            audioService.setPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    private void bindService()
    {
        audioService.bindService(getActivity(), MeditationAudioService.class, serviceConnection);
        // The binding stands from here, connected or not, so a pause releases it.
        audioServiceBound = true;
    }

    private void unbindService()
    {
        if (audioServiceBound)
        {
            audioService.unbindService(getActivity(), serviceConnection);
        }
        // Cleared even when nothing was bound, so the flag is always false after this call.
        audioServiceBound = false;
    }

    public void handleAudioToggle(View view)
    {
        if (!playing)
        {
            // Without a list there is no meditation to play.
            if (meditation == null)
            {
                return;
            }
            // The button shows buffering until the service reports, through onDisplayStop or a
            // status message, that playback has started.
            sendPlay();
            displayBuffering();
        }
        else
        {
            sendStop();
            displayStart();
        }
    }

    public void handleCall(View v)
    {
        EasyTracker.getTracker().sendEvent("uiAction", "Call", "Silent Unity", null);
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        String uri = "tel: " + getString(R.string.general_su_number);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void handleCallInternational(View v)
    {
        EasyTracker.getTracker().sendEvent("uiAction", "Call", "Silent Unity International", null);
        String uri = "tel: " + getString(R.string.general_su_number_international);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void handleOnline(View v)
    {
        // ACTION_VIEW hands the URL to whichever app handles it.
        String url = getString(R.string.general_su_URL);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void resetPlayer()
    {
        displayStart();
        seekBar.setProgress(0);
    }

    private void sendPlay()
    {
        txtViewPlaying.setText(meditation.getTitle());
        // The service is started with the meditation's path and title, then bound again because a
        // previous sendStop unbound it, so callbacks resume.
        audioService.startService(getActivity(), MeditationAudioService.class, meditation.getPath(), meditation.getTitle());
        playing = true;
        preparing = true;
        bindService();
    }

    private void sendStop()
    {
        seekBar.setProgress(0);
        // Unbinding first clears audioServiceBound, so position messages that arrive after the
        // stop are ignored and the bar stays at zero.
        unbindService();
        audioService.stopService(getActivity(), MeditationAudioService.class);
        playing = false;
    }

    private void displayBuffering()
    {
        btnAudioToggle.setImageResource(R.drawable.refresh);
        // The refresh drawable is used as a frame animation, and start begins cycling its frames.
        loadingAnimation = (AnimationDrawable) btnAudioToggle.getDrawable();
        loadingAnimation.start();
    }

    private void displayStart()
    {
        btnAudioToggle.setImageResource(R.drawable.ic_media_play);
    }

    private void displayStop()
    {
        btnAudioToggle.setImageResource(R.drawable.ic_media_stop);
    }

    @Override
    public void onPrepared()
    {
        preparing = false;
    }

    @Override
    public void onCurrentStatusReceived(Message msg)
    {

        Bundle data = msg.getData();
        playing = data.getBoolean(AudioService.DATA_AUDIO_PLAYING);
        // getInt returns 0 when the key is absent, so the seek bar max then becomes 0.
        Integer length = data.getInt(AudioService.DATA_AUDIO_LENGTH);
        String title = data.getString(AudioService.DATA_AUDIO_TITLE);

        if (length != null)
        {
            seekBar.setMax(length);
        }
        // While preparing, the button keeps its buffering animation whatever the status says.
        if (!preparing)
        {
            if (playing)
            {
                txtViewPlaying.setText(title);
                displayStop();
            }
            else
            {
                displayStart();
            }

        }
    }

    @Override
    public void onCurrentPositionReceived(int position)
    {
        // Positions are applied only while bound, which drops any that arrive after sendStop.
        if (audioServiceBound)
        {
            seekBar.setProgress(position);
        }
    }

    @Override
    public void onAudioComplete()
    {
        // Cleared before the reset so a later toggle takes the play branch.
        playing = false;
        resetPlayer();
    }

    @Override
    public void onBuffering()
    {
        displayBuffering();
    }

    @Override
    public void onDisplayStop()
    {
        displayStop();
    }

    class GetMeditationsTask extends AsyncTaskWithDelayedIndeterminateProgress<Boolean, Void, ArrayList<Meditation>>
    {
        /**
         * Created anew on each run of doInBackground.
         */
        private MeditationsDataSource db;

        public GetMeditationsTask(Context activity)
        {
            super(activity);
        }

        @Override
        protected ArrayList<Meditation> doInBackground(Boolean... arg)
        {
            ArrayList<Meditation> meditationList = null;
            try
            {
                // The argument is optional: execute() with no arguments loads without forcing a
                // refresh.
                Boolean forceRefresh = false;
                if (arg.length == 0)
                {
                    forceRefresh = false;
                }
                else
                {
                    forceRefresh = arg[0];
                }
                db = new MeditationsDataSource(getActivity());
                meditationList = db.getAllMeditations(forceRefresh);
            }
            catch (Exception e)
            {

            }

            // Null when loading threw.
            return meditationList;
        }

        @Override
        protected void onPostExecute(ArrayList<Meditation> listContent)
        {
            super.onPostExecute(listContent);
            // A null or empty result leaves meditation null and no list, so the play button does
            // nothing.
            if (listContent != null && !listContent.isEmpty())
            {
                meditation = listContent.get(0);
                setupList(listContent);
            }
        }
    }
}
