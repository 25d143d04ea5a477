package org.zenbevio.dailyword;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenbevio.dailyword.contracts.Favorite;

/**
 * One row per favorite or search result: its date, word and affirmation. Item ids are the
 * ArrayAdapter's, the row positions.
 */
public class ComplexItemAdapter extends ArrayAdapter<Favorite> {

	public ComplexItemAdapter(Context context, int textViewResourceId, ArrayList<Favorite> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		Favorite item = getItem(position);
		row.setText(Html.fromHtml("<small>" + item.getFormattedDate() + "</small><br /><b>" + item.getWord()
				+ "</b><br />" + item.getAffirmation()));
		return row;
	}
}
