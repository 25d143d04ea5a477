package org.zenbevio.dailyword.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.activities.SettingsActivity;
import org.zenbevio.dailyword.fragments.DailyWordFragment;

/**
 * This is the dialog that allows the user to change the font size with a Seek Bar.
 * Seek Bar positions map to font sizes as size = position * 2 + 10.
 *
 */
public class FontSizeDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener 
{
	private View view;
	private TextView textSize;
	private SharedPreferences settings;
	
	public static final String PREF_FONT_SIZE = "pref_font_size";
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The font size must be read from this same preferences file and PREF_FONT_SIZE key
        // wherever it is used.
        settings = getActivity().getSharedPreferences("org.zenbevio.dailyword", android.content.Context.MODE_PRIVATE);
        
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_font_size, null);
        textSize = (TextView) view.findViewById(R.id.textSize);
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)

        // Add action buttons
        .setPositiveButton(getResources().getString(R.string.dialog_more_settings), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            	Intent intent = new Intent(getActivity(), SettingsActivity.class);
            	startActivity(intent);
            }
        })
        
        .setNeutralButton(getResources().getString(R.string.general_close), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            }
        });
        
        
        // Defaults to 16 when nothing is stored, which is seek position 3, since (16 - 10) / 2 =
        // 3.
        Integer fontSize = settings.getInt(PREF_FONT_SIZE, 16);
    	
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekTextSize);
        // Integer division drops odd sizes. A stored 17 gives position 3, which maps back to 16.
        seekBar.setProgress(calculateFontSize(fontSize, true));
        // The listener is attached after setProgress, so the initial position does not trigger a
        // save or a fragment update.
        seekBar.setOnSeekBarChangeListener(this);   
        
        textSize.setText(String.valueOf(fontSize));
        
        // Force the inverted background on the dialog
        builder.setInverseBackgroundForced(true);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    
    /**
     * When the user changes the value of the seek bar, apply and save the new font size.
     */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{	
		// Position p gives size p * 2 + 10. For example, 0 gives 10 and 3 gives 16.
		int fontSize = calculateFontSize(progress, false);
		
	    // The tag "theword" must belong to a DailyWordFragment in this fragment manager, or the
	    // cast fails.
	    DailyWordFragment dwFragment = (DailyWordFragment) getFragmentManager().findFragmentByTag("theword");
	    // Runs on every step while dragging, not only when the thumb is released.
	    dwFragment.handleTextSizeChange(fontSize);
	    
	    SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_FONT_SIZE, fontSize);
		editor.commit();
		
		textSize.setText(String.valueOf(fontSize));
	}

	
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}
	
	
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}
	
	
    /**
     * Convert font size to SeekBar numbers, and vice versa.
     */
    private int calculateFontSize(int progress, Boolean reverse)
    {
    	Integer size = 0;
    	
    	if (reverse) //set button position
    		 size = ((progress - 10) / 2);
    	else //set font size
    		size = ((progress * 2) + 10);
    	
    	return size;
    }
}
