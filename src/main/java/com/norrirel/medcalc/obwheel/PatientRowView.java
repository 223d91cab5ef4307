/*
 * Builds a two-line row in code: a RelativeLayout first line with nameView pinned left and
 * dateView pinned right, and below it weeksView spanning the width with right-aligned text. The
 * three TextViews are package fields so PatientCursorAdapter can set their text, size and
 * visibility.
 */
package com.norrirel.medcalc.obwheel;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PatientRowView extends LinearLayout {

	TextView nameView;
	TextView dateView;
	TextView weeksView;
		
	public PatientRowView(Context context) {

		super(context);
		
	    // One fill-width, wrap-height params object is shared by the first line and by weeksView.
	    LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams rLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    rLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rLayoutParamRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    rLayoutParamRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    
		this.setOrientation(LinearLayout.VERTICAL);
		int sides = 5;

		// Padding is in pixels: 5 left, 0 top, 3 right and 3 bottom.
		this.setPadding(sides, 0, sides-2, sides-2);
		
		RelativeLayout firstLineView = new RelativeLayout(context);
		firstLineView.setLayoutParams(linLayoutParam);

		nameView = new TextView(context);
		
		dateView = new TextView(context);		
		weeksView = new TextView(context);
	    
	    int grey = 0xFF333355;
	    nameView.setTextColor(grey);
	    dateView.setTextColor(grey);
	    weeksView.setTextColor(grey);
		
		nameView.setLayoutParams(rLayoutParam);
		dateView.setLayoutParams(rLayoutParamRight);
		weeksView.setLayoutParams(linLayoutParam);
		weeksView.setGravity(Gravity.RIGHT);
		
		firstLineView.addView(nameView);
		firstLineView.addView(dateView);
		
		addView(firstLineView);
		// weeksView is added second, so it sits below the name and date line.
		addView(weeksView);
		
	}
	
}
