/*
 * Keeps a time of day as a long of epoch milliseconds in the preference store, held in
 * dateSelected between dialog openings. onSetInitialValue loads the value when the preference is
 * attached. onBindDialogView copies its hour and minute into a fresh TimePicker, and
 * onDialogClosed writes the picked hour and minute back and persists them. Only hour and minute
 * change; the day part stays whatever was loaded.
 */
package org.zenbevio.dailyword.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.zenbevio.dailyword.R;

/**
 * Preference that lets the user pick a time of day with a TimePicker.
 * The summary is formatted using the device's time format.
 * 
 */
public class TimePreferenceDialog extends android.preference.DialogPreference 
{
	private Calendar dateSelected;
	private Calendar defaultDate;
	private TimePicker picker = null;

	public TimePreferenceDialog(Context ctxt, AttributeSet attrs) 
	{
		super(ctxt, attrs);			
		setPositiveButtonText(ctxt.getResources().getString(R.string.general_set));
		setNegativeButtonText(ctxt.getResources().getString(R.string.general_cancel));
		
		
		dateSelected = new GregorianCalendar();
		defaultDate = new GregorianCalendar();
	}
	
	
	@Override
	protected View onCreateDialogView() 
	{
	    // A new picker is made each time the dialog opens, so its values come only from
	    // onBindDialogView.
	    picker = new TimePicker(getContext());
	    
	    return(picker);
	}


	@Override
	protected void onBindDialogView(View v) 
	{
		super.onBindDialogView(v);	    
	    
	    picker.setCurrentHour(dateSelected.get(Calendar.HOUR_OF_DAY));
	    picker.setCurrentMinute(dateSelected.get(Calendar.MINUTE));
	}

	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) 
		{
			dateSelected.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			dateSelected.set(Calendar.MINUTE, picker.getCurrentMinute());
			
			// The summary changes before the listener is asked. Persisting and notifyChanged
			// happen only if the listener accepts the new millisecond value.
			setSummary(buildSummary());
			
			if (callChangeListener(dateSelected.getTimeInMillis()))
			{
				persistLong(dateSelected.getTimeInMillis());
				notifyChanged();
			}        
		}
	}


	@Override
	protected Object onGetDefaultValue(TypedArray attributes, int index) 
	{
		// The XML default is kept as a string and later parsed with Long.parseLong, so it must be
		// a decimal millisecond count.
		return(attributes.getString(index));
	}

	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
	    if (restoreValue)
	    {
	        if (defaultValue == null) 
	        {
	           // With no declared default, the stored long is used, or the current time when
	           // nothing is stored.
	           dateSelected.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
	        } 
	        else 
	        {
	           dateSelected.setTimeInMillis(Long.parseLong(getPersistedString((String)defaultValue)));
	           defaultDate.setTimeInMillis(Long.parseLong(getPersistedString((String)defaultValue)));
	        }
	    } 
	    else 
	    {
	    	// Nothing is stored yet, so the declared default is shown and stored.
	    	dateSelected.setTimeInMillis(Long.parseLong((String)defaultValue));
	    	persistLong(dateSelected.getTimeInMillis());
	    }
	    
	    setSummary(buildSummary());
	}    
	

	public CharSequence buildEmptySummary() 
	{
		return("No Time Set");
	}

	
	public CharSequence buildSummary() 
	{
	    // Formats with the device's 12- or 24-hour setting, so 19:05 shows in whichever style the
	    // user chose.
	    return (defaultDate == null) ? buildEmptySummary() : DateFormat.getTimeFormat(getContext()).format(new Date(dateSelected.getTimeInMillis()));
	}
}
