/*
 * Robolectric tests that start ObWheel through TestApp and drive it with clicks, menu items, typed
 * text followed by the Done action, key events and SeekBar touches. They compare the shown texts
 * with dates counted from today's midnight. Helpers that trigger an action idle the main looper,
 * so posted work finishes before the asserts run. Calendar dialogs are reached as the latest
 * ShadowDialog and tapped by tag or day number. List results are fed back with request code 606.
 */
package com.norrirel.medcalc.obwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs, driven as a user drives them: taps on rows, day cells of the calendar
 * dialog, typed digits with Done, menu items and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	ObWheel main;
	Calendar today;

	@Before
	public void start() {
		// Each test gets a fresh activity, and today at 00:00:00.000 local time is the base that
		// day() counts from.
		main = TestApp.start();
		today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
	}

	static void idle() {
		// Runs everything queued on the main looper, so UI updates posted by a click are visible
		// to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		idle();
	}

	void type(int id, String digits) {
		((EditText) main.findViewById(id)).setText(digits);
	}

	void done(int id) {
		((TextView) main.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	void key(int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	String text(int id) {
		return TestApp.text(main.getWindow().getDecorView(), id);
	}

	boolean shown(int id) {
		return main.findViewById(id).isShown();
	}

	static View find(View view, Object tagOrText) {
		// Depth-first search that returns the first view whose tag equals the argument or, among
		// day cells tagged itsadate, whose text equals it; it returns null when nothing matches.
		// Day cells are matched by text because they all share one tag.
		if (tagOrText.equals(view.getTag())
				|| (view instanceof TextView && "itsadate".equals(view.getTag())
						&& tagOrText.equals(((TextView) view).getText().toString()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), tagOrText);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps a navigation button (by its tag) or a day cell (by its number) in the open calendar. */
	static void tapCalendar(String tagOrDay) {
		Dialog calendar = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is searched, and this assert makes a tap fail fast when that
		// dialog is not the calendar.
		assertTrue(calendar instanceof DateDialog);
		find(calendar.getWindow().getDecorView(), tagOrDay).performClick();
		idle();
	}

	/** Day of this month, in the main screen's date format. */
	String day(int dayOfMonth, int plusDays) {
		// For example, day(1, 280) is the 1st of this month plus 280 days, formatted with the
		// app's formatDate pattern.
		Calendar c = (Calendar) today.clone();
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		return new SimpleDateFormat(main.getString(R.string.formatDate)).format(c.getTime());
	}

	String age(long days) {
		// For example, 73 gives "10w  3d"; Java division truncates toward zero, so negative ages
		// split into negative weeks and days.
		return days / 7 + "w  " + days % 7 + "d";
	}

	int todayDay() {
		return today.get(Calendar.DAY_OF_MONTH);
	}

	/** A day of this month other than today. */
	int otherDay() {
		// Guarantees a day of this month that differs from today.
		return todayDay() == 1 ? 2 : 1;
	}

	void enterAge(String weeks, String days) {
		click(R.id.row_wga);
		type(R.id.weeks, weeks);
		type(R.id.days, days);
		done(R.id.days);
	}

	@Test
	public void lmpPickGivesEveryDate() {
		// With the 1st as LMP, today's age is the day of the month minus one, e.g. 19 days or 2w
		// 5d on the 20th.
		click(R.id.out_lmp);
		tapCalendar("1");

		assertEquals(day(1, 0), text(R.id.out_lmp));
		assertEquals(day(1, 14), text(R.id.out_conception));
		assertEquals(day(1, 280), text(R.id.out_edc));
		assertEquals(day(1, 83), text(R.id.out_tri1));
		assertEquals(day(1, 188), text(R.id.out_tri2));
		assertEquals(age(todayDay() - 1), text(R.id.out_wga));
	}

	@Test
	public void calendarTodayButtonFirstShowsTodayThenPicksIt() {
		click(R.id.out_lmp);
		// A year forward and a month back leave the view away from today, so the first Today tap
		// only navigates.
		tapCalendar("wayfwd");
		tapCalendar("littleback");
		tapCalendar("gotoToday");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tapCalendar("gotoToday");

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(day(todayDay(), 0), text(R.id.out_lmp));
		assertEquals(age(0), text(R.id.out_wga));

		// from a picked 31st followed by a shorter month, ">" shows exactly the next month
		Calendar month = (Calendar) today.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		Calendar next = (Calendar) month.clone();
		next.add(Calendar.MONTH, 1);
		click(R.id.out_lmp);
		// Steps forward to a 31-day month followed by a shorter one, e.g. from April to May,
		// because May has 31 days and June has 30.
		while (month.getActualMaximum(Calendar.DAY_OF_MONTH) < 31 || next.getActualMaximum(Calendar.DAY_OF_MONTH) == 31) {
			tapCalendar("littlefwd");
			month.add(Calendar.MONTH, 1);
			next.add(Calendar.MONTH, 1);
		}
		tapCalendar("31");
		click(R.id.out_lmp);
		// '>' from a picked 31st clamps to the next month's last day, so day 1 lands in exactly
		// that month.
		tapCalendar("littlefwd");
		tapCalendar("1");
		assertEquals(new SimpleDateFormat(main.getString(R.string.formatDate)).format(next.getTime()), text(R.id.out_lmp));
	}

	@Test
	public void pickedEdcConceptionAndTrimesterEndsShowBack() {
		for (int row : new int[] {R.id.out_edc, R.id.out_conception, R.id.out_tri1, R.id.out_tri2}) {
			// Resetting before each row makes each pick start from a blank screen.
			click(R.id.resetPt);
			click(row);
			tapCalendar("10");
			assertEquals(day(10, 0), text(row));
		}
	}

	@Test
	public void ageEntryGivesDatesAndZeroResets() {
		click(R.id.l_wga);
		assertTrue(shown(R.id.input_wga));
		type(R.id.weeks, "10");
		assertTrue(main.findViewById(R.id.days).isFocused());
		type(R.id.days, "3");
		done(R.id.days);

		assertFalse(shown(R.id.input_wga));
		// 10 weeks 3 days is 73 days, so LMP falls 73 days before today.
		assertEquals(age(73), text(R.id.out_wga));
		assertEquals(day(todayDay(), -73), text(R.id.out_lmp));

		// An age of zero clears the dates instead of setting LMP to today.
		enterAge("0", "0");
		assertEquals("", text(R.id.out_lmp));
		assertEquals("", text(R.id.out_edc));
	}

	@Test
	public void ultrasoundDateAndAgeGiveDatesAndMargin() {
		click(R.id.us_ultrasound);
		tapCalendar("1");
		assertEquals("US: " + day(1, 0), text(R.id.us_ultrasound));

		click(R.id.us_ultrasoundrow);
		assertTrue(shown(R.id.us_input));
		type(R.id.us_weeks, "12");
		assertTrue(main.findViewById(R.id.us_days).isFocused());
		type(R.id.us_days, "4");
		done(R.id.us_days);

		assertEquals("12w  4d", text(R.id.us_wgaout));
		// 12w 4d is 88 days before the ultrasound date on the 1st.
		assertEquals(day(1, -88), text(R.id.out_lmp));
		assertEquals("Margin: \u00b17.0d; Change if \u00b17 days", text(R.id.out_margin));
	}

	@Test
	public void ultrasoundMarginBands() {
		// Each pair holds the weeks entered and the change threshold in days expected at that age.
		String[][] bands = {{"8", "5"}, {"10", "7"}, {"15", "7"}, {"20", "10"}, {"25", "14"}, {"30", "21"}};
		click(R.id.us_ultrasoundrow);
		for (String[] band : bands) {
			type(R.id.us_weeks, band[0]);
			type(R.id.us_days, "0");
			done(R.id.us_days);
			assertTrue(band[0], text(R.id.out_margin).endsWith("Change if \u00b1" + band[1] + " days"));
		}
	}

	@Test
	public void crlGivesFiveAgesAndATapShowsTheFormula() {
		click(R.id.sel_CRL);
		assertTrue(main.findViewById(R.id.sel_CRL).isSelected());
		assertFalse(shown(R.id.us_ultrasoundclump));
		click(R.id.crl_row);
		type(R.id.crl_inputmm, "10");
		done(R.id.crl_inputmm);

		assertEquals("10.0 mm CRL", text(R.id.crl_mm));
		// As a worked number, Drumm's formula gives (0.374 + sqrt(0.139876 + 0.48)) / 0.024 =
		// 48.39 days for 10 mm, which is 6 weeks 6 days.
		assertEquals("Sahota: 51.38 = 7+2", text(R.id.crl_Sahota));
		assertEquals("Robinson: 49.18 = 7+0", text(R.id.crl_Robinson));
		assertEquals("Verburg: 52.52 = 7+3", text(R.id.crl_Verburg));
		assertEquals("Drumm: 48.39 = 6+6", text(R.id.crl_Drumm));
		assertEquals("Estimate: 52 = 7+3", text(R.id.crl_Estimate));

		click(R.id.crl_Drumm);
		assertEquals("(0.374 + (0.374^2 + 0.048 * CRL)^(1/2)) / 0.024", ShadowToast.getTextOfLatestToast());

		// an empty field or a lone dot is no entry
		click(R.id.crl_row);
		// A lone dot does not parse as a number and must leave the CRL row blank.
		type(R.id.crl_inputmm, ".");
		done(R.id.crl_inputmm);
		assertEquals("", text(R.id.crl_mm));
	}

	@Test
	public void ivfTransferAndEmbryoAgeGiveDates() {
		click(R.id.sel_IVF);
		assertTrue(shown(R.id.ivf_transferrow));
		click(R.id.ivf_transferrow);
		type(R.id.ivf_inputdays, "5");
		done(R.id.ivf_inputdays);
		assertEquals("Embryo 5d", text(R.id.ivf_age));
		// A 5-day embryo counts as 14 + 5 = 19 days past LMP on the transfer date.
		assertEquals(day(todayDay(), -19), text(R.id.out_lmp));

		click(R.id.ivf_transfer);
		tapCalendar("1");
		assertEquals("IVF: " + day(1, 0), text(R.id.ivf_transfer));
		assertEquals(day(1, -19), text(R.id.out_lmp));
	}

	@Test
	public void timeMachineForwardAndBackwardRefusedWithoutDates() {
		// With no dates yet, the TimeMachine shows a toast and opens no calendar.
		click(R.id.tm_timemachine);
		assertEquals("Calculate dates before using TimeMachine function", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DateDialog);

		enterAge("10", "3");
		click(R.id.tm_timemachine);
		tapCalendar("" + otherDay());
		assertEquals(day(otherDay(), 0), text(R.id.tm_timemachine));
		assertEquals(" \u21E8 ", text(R.id.tm_dir));
		// On the picked date the age shifts by its distance from today, e.g. today the 20th and
		// the 1st picked gives 73 - 19 = 54 days.
		assertEquals(age(73 + otherDay() - todayDay()), text(R.id.tm_wgaout));

		// counted, like every age on the screen, with the cycle's shift (40: 12 days)
		drag((SeekBar) main.findViewById(R.id.len_cycle), 1f);
		release((SeekBar) main.findViewById(R.id.len_cycle), 1f);
		click(R.id.tm_wgaout);
		type(R.id.tm_weeks, "20");
		assertTrue(main.findViewById(R.id.tm_days).isFocused());
		type(R.id.tm_days, "0");
		done(R.id.tm_days);
		// Entering 20w 0d, i.e. 140 days, moves the date 140 - 73 days ahead plus the 12-day cycle
		// shift, 79 days in all, and the arrow flips.
		assertEquals(day(todayDay(), 140 - 73 + 12), text(R.id.tm_timemachine));
		assertEquals(" \u21E6 ", text(R.id.tm_dir));
		assertEquals("20w  0d", text(R.id.tm_wgaout));
	}

	@Test
	public void futureLmpGivesANegativeAgeSplitTowardZero() throws Exception {
		click(R.id.out_lmp);
		tapCalendar("wayfwd");
		tapCalendar("1");
		long lmp = new SimpleDateFormat(main.getString(R.string.formatDate)).parse(text(R.id.out_lmp)).getTime();
		// Rounding the millisecond gap to whole days absorbs a 23- or 25-hour day at a DST change.
		long days = Math.round((today.getTimeInMillis() - lmp) / 86400000.0);
		// The 1st of this month a year ahead is always more than 300 days away.
		assertTrue(days < -300);
		// e.g. -340 days is -48 weeks and -4 days
		assertEquals(age(days), text(R.id.out_wga));
	}

	void drag(SeekBar bar, float toFraction) {
		// Presses at the bar's centre and moves to a fraction of the track between the paddings
		// without lifting, so the floating value box is still on screen. A fraction of 1 is the
		// right end of the track.
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		float x = bar.getPaddingLeft() + toFraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
	}

	void release(SeekBar bar, float toFraction) {
		// Lifting at the same point ends the drag, and the idle lets the resulting recalculation
		// run.
		long t = SystemClock.uptimeMillis();
		float x = bar.getPaddingLeft() + toFraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle();
	}

	@Test
	public void cycleSliderShiftsDatesAndLabelTapResets() {
		click(R.id.out_lmp);
		tapCalendar("1");
		SeekBar cycle = main.findViewById(R.id.len_cycle);
		drag(cycle, 1f);
		TextView floatBox = null;
		// The floating value box lives in its own window, so it is found among all window views as
		// the last shown TextView.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v instanceof TextView && v.isShown()) floatBox = (TextView) v;
		}
		assertNotNull(floatBox);
		assertEquals("40", floatBox.getText().toString());
		release(cycle, 1f);

		assertEquals("Cycle: 40", text(R.id.l_cycle));
		// A non-28 cycle is drawn in the offcycle colour.
		assertEquals(main.getResources().getColor(R.color.offcycle), ((TextView) main.findViewById(R.id.l_cycle)).getCurrentTextColor());
		assertEquals(day(1, 280 + 12), text(R.id.out_edc));
		assertEquals(day(1, 14 + 12), text(R.id.out_conception));

		// Tapping the label restores 28 days and the unshifted EDC and puts the bar back at
		// progress 7.
		click(R.id.l_cycle);
		assertEquals("Cycle: 28", text(R.id.l_cycle));
		assertEquals(day(1, 280), text(R.id.out_edc));
		assertEquals(7, cycle.getProgress());
	}

	@Test
	public void deliveredDateShowsAgeAtDeliveryAndToggleSwitches() {
		enterAge("10", "3");
		menu(R.id.m_delivered);
		tapCalendar("" + otherDay());

		assertTrue(shown(R.id.r_deldate));
		assertEquals(day(otherDay(), 0), text(R.id.out_deldate));
		String atDelivery = age(73 + otherDay() - todayDay());
		// With a delivery date set, the age shown is the age at delivery, e.g. 54 days when today
		// is the 20th and delivery is the 1st.
		assertEquals(atDelivery, text(R.id.out_wga));
		int deliveryColor = main.getResources().getColor(R.color.deliveryText);
		assertEquals(deliveryColor, ((TextView) main.findViewById(R.id.out_wga)).getCurrentTextColor());

		// Each tap on the label toggles between the age at delivery and today's age.
		click(R.id.l_delivery);
		assertEquals(age(73), text(R.id.out_wga));
		click(R.id.l_delivery);
		assertEquals(atDelivery, text(R.id.out_wga));
	}

	@Test
	public void notesDialogTextShowsInNotesRow() {
		click(R.id.l_notes);
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(notes).getView()).setText("twins");
		notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("twins", text(R.id.out_notes));
	}

	/** Saves a row as the list would and hands its _id back to the main screen, as a tap in the list does. */
	void loadSaved(String notes) {
		// Inserts through the content resolver and then replies to the list launch with request
		// code 606 and the new row's id, parsed from the last segment of the returned URI.
		ContentValues row = new ContentValues();
		row.put("name", "Ann");
		row.put("edc", System.currentTimeMillis());
		row.put("len_cycle", 28);
		row.put("notes", notes);
		Uri saved = main.getContentResolver().insert(ObWheelContract.Patients.CONTENT_URI, row);
		click(R.id.listPts);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 606,
				new Intent().putExtra("_id", Integer.parseInt(saved.getLastPathSegment())));
	}

	@Test
	public void notesRowSwitchedOffShowsLoadedNotesAndHidesAgainOnReset() {
		// The preference is written before TestApp.start so the restarted activity reads the notes
		// row as switched off.
		main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit()
				.putBoolean("on_Notes", false).commit();
		main = TestApp.start();
		assertFalse(shown(R.id.ob_notes));
		loadSaved("twins");
		assertEquals("twins", text(R.id.out_notes));
		// Loaded notes show the row even though the setting hides it, and a reset hides it again.
		assertTrue(shown(R.id.ob_notes));
		menu(R.id.m_reset);
		assertFalse(shown(R.id.ob_notes));
	}

	@Test
	public void resetFromMenuAndButtonBlanksTheScreen() {
		enterAge("10", "3");
		menu(R.id.m_reset);
		assertEquals("Reset", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.out_lmp));
		assertEquals("", text(R.id.out_wga));

		enterAge("10", "3");
		click(R.id.resetPt);
		assertEquals("", text(R.id.out_edc));
	}

	@Test
	public void backAndSearchKeys() {
		click(R.id.row_wga);
		// The first Back only closes the open age input and starts nothing.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(shown(R.id.input_wga));
		assertTrue(shown(R.id.row_wga));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		key(KeyEvent.KEYCODE_BACK);
		assertFalse(main.isFinishing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Search opens the patient list.
		key(KeyEvent.KEYCODE_SEARCH);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(PatientList.class.getName(), list.getComponent().getClassName());

		loadSaved("");
		assertTrue(shown(R.id.edit_name));

		// Once a saved patient is loaded, Back reopens the patient list instead of doing nothing.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(PatientList.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
