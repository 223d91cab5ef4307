/*
 * Shows a month calendar in a dialog and hands the tapped day back to ObWheel. The constructor
 * builds a title, a five-button navigation bar and an empty table, and setReferenceDate then fixes
 * the highlighted day and calls showMonth and populateGrid. showMonth sets displayTime,
 * daysInMonth and leadingBlanks, which buildCells and populateGrid read, so it must run before
 * each grid rebuild. Every tap goes to one listener that switches on the view's tag. Navigation
 * tags move the shown month or year. A day cell writes its midnight millis and targetId into
 * ObWheel's static fields and dismisses the dialog.
 */
package com.norrirel.medcalc.obwheel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class DateDialog extends Dialog {

	/**
	 * Shared by the five navigation buttons and every numbered day cell. The action is chosen only
	 * by the view's tag, so each view given this listener must carry a String tag; a tag matching
	 * none of the branches does nothing.
	 */
	public final View.OnClickListener navigationListener = new View.OnClickListener() {
		public final void onClick(View v) {
			
			final String tag = (String) v.getTag();
			
			if (tag.equals("itsadate")) {
				
				/*
				 * something about this disturbs me. It's possible to set mutable Time objects about; but
				 * we have no way to guarantee the output...
				 */
				
				final TextView tv = (TextView) v;
				// The cell's text is its day number, so the shown year and month are kept and only
				// the day changes, e.g. tapping 10 while March is shown picks March 10; the zeroed
				// clock below makes the pick midnight of that day.
				displayTime.monthDay = Integer.parseInt("" + tv.getText());	
				displayTime.hour = 0;
				displayTime.minute = 0;
				displayTime.second = 0;
				selectedMillis = displayTime.toMillis(false);
				// The pick leaves the dialog only through these two ObWheel statics, and targetId
				// records which picker opened the dialog.
				ObWheel.pickedMillis = selectedMillis;
				ObWheel.pickerId = targetId;
				DateDialog.this.dismiss();
				
			} else if (tag.equals("wayback")) {
				// Each navigation step recomputes the month with showMonth before rebuilding the
				// grid, because populateGrid reads the daysInMonth and leadingBlanks that
				// showMonth sets.
				showMonth(shifted(Calendar.YEAR, -1));
				populateGrid();
			} else if (tag.equals("littleback")) {
				showMonth(shifted(Calendar.MONTH, -1));
				populateGrid();
			} else if (tag.equals("gotoToday")) {
				// Today takes two taps. The first moves the view to ObWheel.todayPicked. A tap
				// picks the day and closes the dialog only when the shown time already equals that
				// value exactly.
				if (displayTime.toMillis(false)==ObWheel.todayPicked) {
					selectedMillis = displayTime.toMillis(false);
					ObWheel.pickedMillis = selectedMillis;
					ObWheel.pickerId = targetId;
					DateDialog.this.dismiss();
				} else {
					displayTime.set(ObWheel.todayPicked);
					showMonth(displayTime.toMillis(false));
					populateGrid();
				}
			} else if (tag.equals("littlefwd")) {
				showMonth(shifted(Calendar.MONTH, 1));
				populateGrid();
			} else if (tag.equals("wayfwd")) {
				showMonth(shifted(Calendar.YEAR, 1));
				populateGrid();
			}
		}};
	/**
	 * Screen density, used to turn the 7-unit cell padding into pixels.
	 */
	float density;
	int targetId;
	/**
	 * The last picked day as epoch millis at midnight; only a pick sets it, never navigation.
	 */
	long selectedMillis;
	String title;
	Context context;
	SimpleDateFormat dateFormat;
	/**
	 * The day being shown. Its year and month choose the grid, and its monthDay is the cell that
	 * takes focus.
	 */
	Time displayTime = new Time();
	/**
	 * Midnight of the day given to setReferenceDate; its cell is drawn red and bold whenever its
	 * month is on screen.
	 */
	Time referenceTime = new Time();
	/**
	 * Both set by showMonth; until it runs, buildCells yields only the weekday names.
	 */
	int daysInMonth = 0;
	/**
	 * Calendar.DAY_OF_WEEK of the 1st, from 1 for Sunday to 7 for Saturday; buildCells adds one
	 * fewer blank, so a Wednesday 1st gives 4 and three blanks.
	 */
	int leadingBlanks = 1;
	LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	/**
	 * One instance is shared by all five buttons, so the width of 0 set on it below applies to
	 * each; weight 1 then splits the bar into equal fifths.
	 */
	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
	/**
	 * Shared by the title and the grid.
	 */
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	TextView titleView;
	TableLayout calendarGrid;
		
	public DateDialog(Context ctx, int pickerId, int titleStringId) {
		
		super(ctx);
		context = ctx;
		density = context.getResources().getDisplayMetrics().density;
		targetId = pickerId;
		title = ctx.getString(titleStringId);
		// The pattern comes from resources and formats only the shown month in the title.
		dateFormat = new SimpleDateFormat(ctx.getString(R.string.formatCalview));
		
		/*
		 * Construct the Dialog subviews and their views
		 */
		ScrollView calMain = new ScrollView(ctx);
		LinearLayout calRoot = new LinearLayout(ctx);
		calRoot.setOrientation(LinearLayout.VERTICAL);
		
		titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(0, 0, 0, 0);
		titleView.setLayoutParams(wrapParams);

		/*
		 * Fancy navigational buttons
		 */
		
		LinearLayout calNavBar = new LinearLayout(ctx);
		calNavBar.setOrientation(LinearLayout.HORIZONTAL);

		Button yearBackButton = new Button(ctx);
		yearBackButton.setText("<<");
		yearBackButton.setTag("wayback");
		yearBackButton.setGravity(Gravity.CENTER);
		yearBackButton.setPadding(0, 0, 0, 0);
		yearBackButton.setLayoutParams(buttonParams);
		// getLayoutParams returns the shared buttonParams object itself, so width 0 is set on it
		// and each button's width comes from its weight alone.
		ViewGroup.LayoutParams yearBackParams = yearBackButton.getLayoutParams();
		yearBackParams.width = 0;
		yearBackButton.setLayoutParams(yearBackParams);
		yearBackButton.setOnClickListener(navigationListener);
		Button monthBackButton = new Button(ctx);
		monthBackButton.setText("<");
		monthBackButton.setTag("littleback");
		monthBackButton.setGravity(Gravity.CENTER);
		monthBackButton.setPadding(0, 0, 0, 0);
		monthBackButton.setLayoutParams(buttonParams);
		ViewGroup.LayoutParams monthBackParams = monthBackButton.getLayoutParams();
		monthBackParams.width = 0;
		monthBackButton.setLayoutParams(monthBackParams);
		monthBackButton.setOnClickListener(navigationListener);
		ImageButton todayButton = new ImageButton(ctx);
		todayButton.setImageResource(android.R.drawable.ic_menu_today);
		todayButton.setTag("gotoToday");
		todayButton.setPadding(0, 0, 0, 0);
		todayButton.setLayoutParams(buttonParams);
		todayButton.setOnClickListener(navigationListener);
		Button monthForwardButton = new Button(ctx);
		monthForwardButton.setText(">");
		monthForwardButton.setTag("littlefwd");
		monthForwardButton.setGravity(Gravity.CENTER);
		monthForwardButton.setHeight(0);
		monthForwardButton.setPadding(0, 0, 0, 0);
		monthForwardButton.setLayoutParams(buttonParams);
		ViewGroup.LayoutParams monthForwardParams = monthForwardButton.getLayoutParams();
		monthForwardParams.width = 0;
		monthForwardButton.setLayoutParams(monthForwardParams);
		monthForwardButton.setOnClickListener(navigationListener);
		Button yearForwardButton = new Button(ctx);
		yearForwardButton.setText(">>");
		yearForwardButton.setTag("wayfwd");
		yearForwardButton.setGravity(Gravity.CENTER);
		yearForwardButton.setPadding(0, 0, 0, 0);
		yearForwardButton.setLayoutParams(buttonParams);
		ViewGroup.LayoutParams yearForwardParams = yearForwardButton.getLayoutParams();
		yearForwardParams.width = 0;
		yearForwardButton.setLayoutParams(yearForwardParams);
		yearForwardButton.setOnClickListener(navigationListener);

		/*
		 * Construct the navigation pane.
		 */
		calNavBar.addView(yearBackButton);
		calNavBar.addView(monthBackButton);
		calNavBar.addView(todayButton);
		calNavBar.addView(monthForwardButton);
		calNavBar.addView(yearForwardButton);
		calNavBar.setPadding(0, 0, 0, 0);

		/*
		 * Plumb the views
		 */
		calRoot.addView(titleView);
		calRoot.addView(calNavBar);
		
		/*
		 * TableLayout to manage the grid
		 */
		calendarGrid = new TableLayout(ctx);
		calendarGrid.setLayoutParams(wrapParams);
		// Stretching lets the seven columns share the dialog's width.
		calendarGrid.setStretchAllColumns(true);
		
		calRoot.addView(calendarGrid);
		calMain.addView(calRoot);
		this.setContentView(calMain);
	}
	
	/*
	 * Build the cell texts: weekday headers, leading blanks and the day numbers of the month
	 */

	private List<String> buildCells() {
		// Cells in reading order: seven short weekday names from DateFormatSymbols (index 1 is
		// Sunday, and index 0 is skipped), leadingBlanks minus 1 empty strings, then 1 to
		// daysInMonth. There are at most 7 + 6 + 31 = 44 entries, so they fit in the 49 cells
		// populateGrid lays out.
		List<String> cells = new ArrayList<String>();
		DateFormatSymbols dfs = new DateFormatSymbols();
		
		for (int i = 1; i <= 7; i++) cells.add(dfs.getShortWeekdays()[i]);
		for (int i = 1; i < leadingBlanks; i++) cells.add("");
		for (int i = 1; i <= daysInMonth; i++) cells.add(String.valueOf(i));

		return cells;
	}
	
	/*
	 * Navigate the array and place a new calendar cell into the TableRow object for each day
	 * If a date falls on today's date (the reference date) in the current month being viewed,
	 * mark the cell with a special red text style.
	 */

	@SuppressWarnings("deprecation")
	public final void populateGrid() {

		// The list is consumed from the front. Once it runs out, the remaining cells get empty
		// text.
		List<String> cellArray = buildCells();
		// Old rows are dropped so each call redraws the month from scratch.
		calendarGrid.removeAllViews();

		int nRow, nCol;
		TextView tView;
		TableRow tableRow;
		// 7 density units of vertical padding, e.g. 14 px at density 2.0.
		int iPad = Math.round(7 * density);

		// Row 0 holds the weekday names, and rows 1 to 6 hold the days; six rows of seven fit any
		// month with up to six leading blanks.
		for (nRow = 0; nRow <= 6; nRow++) {
			tableRow = new TableRow(context);
			for (nCol = 0; nCol < 7; nCol++) {
				String s = "";
				if (cellArray.size() > 0) s = cellArray.remove(0);
				tView = new TextView(context);
				tView.setText(s);
				tView.setPadding(0, iPad, 0, iPad);
				tView.setGravity(Gravity.CENTER);
				tView.setLines(1);
				tView.setTextSize(18);
				// INVISIBLE rather than GONE, so blank cells keep their space and the columns stay
				// aligned.
				if (s.equals("")) tView.setVisibility(View.INVISIBLE);

				// Header cells get no tag or listener, so tapping a weekday name does nothing.
				if (nRow == 0) {
					tView.setTextSize(13);
					tView.setFocusable(false);
					tView.setBackgroundColor(Color.TRANSPARENT);
					tView.setTextColor(Color.WHITE);
				} else {
					tView.setBackgroundResource(R.drawable.calbuttons);
					// Integer.parseInt throws for blank cells, which are left without a tag,
					// listener or focus.
					try {
						// Only numbered cells get the itsadate tag and the listener, which is what
						// makes them pickable.
						if (Integer.parseInt(s) > 0) {
							tView.setFocusable(true);
							tView.setClickable(true);
							tView.setTag("itsadate");
							tView.setTextColor(Color.BLACK);
							tView.setOnClickListener(navigationListener);}
						// The cell matching displayTime's day takes focus. After navigation this
						// is the carried-over day, e.g. 30 when the 31st moves into a 30-day
						// month.
						if (Integer.parseInt(s) == displayTime.monthDay) {
							tView.setFocusableInTouchMode(true);
							tView.requestFocus();

							/*
							 * We want to color today's date cell in red, if it is the reference day
							 */
							if (referenceTime.year == displayTime.year && referenceTime.month == displayTime.month
									&& referenceTime.monthDay == displayTime.monthDay) {
								tView.setTextColor(Color.RED);
								tView.setTextAppearance(context, R.style.bold);
							}
						}
					} catch (NumberFormatException e) {
						/*
						 * Blank cells are not numbers; nothing to do for them.
						 */
					}
				}
				tableRow.addView(tView);
			}
			calendarGrid.addView(tableRow);
		}
	}
	
	@Override
	public final void onAttachedToWindow() {
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back cancels without writing ObWheel.pickedMillis, so the caller's earlier value stays.
		// Other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
				this.cancel();
				return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * Anchor the calendar at a given date that represents today's date.
	 */
	
	@SuppressWarnings("deprecation")
	public final void setReferenceDate(long reference) {
		// The reference is cut to midnight so its fields compare equal to displayTime's, which is
		// also at midnight, when populateGrid looks for the red cell.
		referenceTime.set(reference);
		/*
		 * Clear time at odd hours
		 */
		referenceTime.hour = 0;
		referenceTime.minute = 0;
		referenceTime.second = 0;
		referenceTime.normalize(true);
		referenceTime.isDst = 0;
		showMonth(reference);
		populateGrid();
	}

	/*
	 * The shown date a number of months or years away; Calendar keeps the day inside the new month.
	 */
	private long shifted(int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(displayTime.toMillis(false));
		// For example, January 31 plus one month gives February 28 or 29, so '>' never skips a
		// short month.
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	/*
	 * Prepare the calendar to display a given month. Establish some fields for conciseness.
	 */
	@SuppressWarnings("deprecation")
	public final void showMonth(long millis) {
		// millis may carry any time of day; only the date survives the zeroing below.
		displayTime.set(millis);
		/*
		 * Clear time at odd hours
		 */
		displayTime.hour = 0;
		displayTime.minute = 0;
		displayTime.second = 0;
		displayTime.normalize(true);
		displayTime.isDst = 0;

		// The month's length, e.g. 29 for February in a leap year.
		daysInMonth = displayTime.getActualMaximum(Time.MONTH_DAY);

		/*
		 * Java.util.Calendar has a utility for getting the weekday of the 1st in a month, so we
		 * use that to account for blank cells.
		 */
		Calendar cal = Calendar.getInstance();
		// A separate Calendar in the default zone finds the weekday of the 1st from the same
		// millis.
		cal.setTimeInMillis(millis);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		leadingBlanks = cal.get(Calendar.DAY_OF_WEEK);
		// The month appears both in the inner title view and in the dialog's own title bar.
		titleView.setText(title + ": " + dateFormat.format(new Date(millis)));
		setTitle(title + ": " + dateFormat.format(new Date(millis)));
	}
}
