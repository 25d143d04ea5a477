/*
 * Builds a date picker dialog that opens on today and cannot go past the current moment.
 * setOnDateSetListener must be called before the dialog is created. Its Activity is cast to both
 * DatePickerDialog.OnDateSetListener and DialogInterface.OnClickListener, so it must implement
 * both. That Activity receives the chosen date and the negative button's click.
 */
package org.zenbevio.dailyword.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import org.joda.time.DateTime;

public class DatePickerDialogFragment extends DialogFragment 
{
	private Activity mActivity;
	
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
    	//we need to disable future dates
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				(DatePickerDialog.OnDateSetListener) mActivity, year, month, day);
		
		datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "positive", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Since API 21 the dialog no longer reports the date when it closes, so the button does.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ((DatePickerDialog) dialog).onClick(dialog, which);
			}
		});
		
		// The negative button goes straight to the activity's onClick, not back through the
		// dialog.
		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "negative", (DialogInterface.OnClickListener) mActivity);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            DatePicker dp = datePickerDialog.getDatePicker();
            // Caps selection at this instant so later days are disabled; below API 11 no cap is
            // set.
            dp.setMaxDate(DateTime.now().getMillis());
        }

        return datePickerDialog;
	}
	
	
	public void setOnDateSetListener(Activity listener)
	{
		mActivity = listener;
	}
}
