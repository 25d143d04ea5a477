/*
 * Shows a list of meditations as plain text rows, one per item, each showing only its title.
 */
package org.zenbevio.dailyword;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenbevio.dailyword.contracts.Meditation;

/**
 * One row per meditation, showing its title.
 */
public class MeditationItemAdapter extends ArrayAdapter<Meditation> {

	public MeditationItemAdapter(Context context, int textViewResourceId, ArrayList<Meditation> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout given to the constructor must be a bare TextView, since the reused or
		// inflated row is cast to one here.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getTitle());
		return row;
	}
}
