/*
 * Turns each patient cursor row into a PatientRowView showing the name, the estimated due date and
 * the gestational age in weeks and days. The constructor reads the text size and layout options
 * from default shared preferences once, and bindView applies them on every bind; newView builds
 * the row view and binds it straight away. Delivered patients get bracketed text and a different
 * background.
 */
package com.norrirel.medcalc.obwheel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

public final class PatientCursorAdapter extends CursorAdapter {

	int textSize = 20;
	public static boolean singleLine = true; 
	boolean showWga = true;
	Context context;
	
	public PatientCursorAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The size is stored as a string, so a value that is not an integer makes parseInt throw;
		// singleLine is static, so the last adapter built sets it for every instance.
		textSize = Integer.parseInt(prefs.getString("s_textsizeList", ""+ textSize));
		singleLine = prefs.getBoolean("s_listsingleline", PatientCursorAdapter.singleLine);
		showWga = prefs.getBoolean("s_listshowwga", showWga);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final PatientRowView piv = (PatientRowView) view;
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final long delivered = Long.valueOf(cursor.getString(cursor.getColumnIndex("delivered")));
		final long edc = Long.valueOf(cursor.getString(cursor.getColumnIndex("edc")));
		
		// the pregnancy starts 40 weeks before the edc
	    long gestMsec = (delivered > 0 ? delivered : ObWheel.now.toMillis(false)) - (edc - 24192000000L);
		String left;
		// Integer division by the milliseconds in a week and then in a day: a gestMsec of ten days
		// gives weeks 1 and days 3.
		final long weeks = gestMsec / 604800000L;
		final long days = (gestMsec - (weeks * 604800000L)) / 86400000L; 
		String right = PatientList.createDateFormat().format(new Date(edc));

		left = ""+weeks+context.getResources().getText(R.string.t_weeks_abbrev)+
				days+context.getString(R.string.t_days_abbrev);
		
		piv.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		piv.dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		piv.weeksView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		
		if (delivered > 0) {
			piv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.delivered));
			right = "[Del: "+PatientList.createDateFormat().format(new Date(delivered))+"]";
			left = "["+left+"]";
		} else piv.setBackground(context.getResources().getDrawable(android.R.drawable.list_selector_background));
		
		// bind the data to the view object
		if (showWga) {
			// After the swap the gestational age goes to dateView on the first line and the date
			// to weeksView on the second line, which singleLine hides.
			String temp = left; left = right; right = temp;
		}

		piv.nameView.setText(name);
		piv.dateView.setText(right);
		piv.weeksView.setText(left);
		piv.weeksView.setVisibility(singleLine? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		PatientRowView pRowView = new PatientRowView(context);  
	    bindView(pRowView, context, cursor);  
	    return pRowView;  
	}
}
