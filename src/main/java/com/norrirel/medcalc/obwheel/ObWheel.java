/*
 * Obstetric date calculator screen. Each entry path (LMP, conception, due date, trimester end,
 * typed weeks, ultrasound, IVF transfer) is turned into a trial LMP and passed to
 * calculateFromLmp, which fills every date and gestational-age output from it. Cycle and luteal
 * lengths shift all results through cycleOffsetMillis. Date pickers report back through the static
 * pickerId and pickedMillis, which onDismiss reads unless onCancel flagged a cancel first.
 * Patients are listed and updated through the PatientList activity, started with request code 606,
 * and loadPatient reloads them from the content provider; resetFields restores the blank state
 * used at startup and on reset.
 */
package com.norrirel.medcalc.obwheel;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norrirel.util.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own listener for clicks, editor actions, seek bars and dialogs, so each
 * handler below serves many views and switches on the view or picker id.
 */
public class ObWheel extends AppCompatActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener {

	/**
	 * Calendar used by resetFields to find local midnight; being static, it is shared by every
	 * instance of this activity.
	 */
	public static Time now = new Time();
	public static long cachedMillis = 0;

	private boolean simpleMode = false;
	private boolean fullscreen = false;
	private boolean usedMenu = false;
	boolean toastEnabled = true;
	/**
	 * Set by onCancel and cleared at the end of every onDismiss, so a cancelled picker's dismiss
	 * does not apply its date.
	 */
	private boolean dismissCancelled = false;

	private int textSize;

	private SeekBar cycleSeek;
	private SeekBar lutealSeek;
	
	private Button editNameButton;
	private ToggleButton deliveryToggle;
	private TextView cycleLabel;
	private TextView lutealLabel;
	private TextView lmpOut;
	private TextView conceptionOut;
	TextView notesOut;
	private TextView edcOut;
	private TextView wgaOut;
	private TextView tri1Out;
	private TextView tri2Out;
	private TextView lmpLabel;
	private TextView edcLabel;
	private TextView floatBox;
	private TextView deliveryOut;
	private TextView ivfTransfer;
	private TextView ivfAge;
	private TextView usUltrasound;
	private TextView outMargin;
	private TextView crlDate;
	private TextView crlMm;
	private TextView crlEstimate;
	private TextView crlSahota;
	private TextView crlRobinson;
	private TextView crlVerburg;
	private TextView crlDrumm;
	private TextView tmTimeMachine;
	private TextView tmDir;
	private TextView selUs;
	private TextView selCrl;
	private TextView selIvf;

	private View wgaRow;
	private View bottomButtons;
	private View wgaInputBlock;
	EditText daysEdit;
	private EditText weeksEdit;
	private EditText ivfDaysEdit;
	private EditText crlEdit;
	EditText usDaysEdit;
	private EditText usWeeksEdit;
	private View ivfInput;
	private View usInput;
	private TextView usWgaOut;
	EditText tmDaysEdit;
	private EditText tmWeeksEdit;
	private View tmInput;
	private TextView tmWgaOut;
	
	private View crlInput;
	
	/**
	 * Ultrasound gestational age as a total in days (weeks * 7 + days); it is saved with the
	 * patient as us_wga and split back into weeks and days on load.
	 */
	int usWga;

	/**
	 * Lengths in days; 28 and 14 give a zero offset in cycleOffsetMillis.
	 */
	int cycleLength = 28;
	int lutealLength = 14;

	/**
	 * Millisecond dates of the current result. resetFields sets them all to today's midnight, so
	 * edcMillis equal to lmpMillis marks a screen with nothing calculated.
	 */
	private long conceptionMillis;
	long edcMillis;
	private long lmpMillis;
	private long tri1Millis;
	private long tri2Millis;
	private long todayMillis;
	/**
	 * Date chosen in the time machine row; a value equal to todayMillis makes
	 * updateTimeMachineDisplay blank the row.
	 */
	private long timeMachineMillis;
	/**
	 * Zero means no transfer date chosen yet; the IVF click handlers then start from today.
	 */
	private long ivfTransferMillis;
	private long tmWeeks;
	private long tmDays;
	private long wgaWeeks;
	private long wgaDays;
	private long usWeeks;
	long usMillis;
	private long usDays;
	/**
	 * Zero means not delivered; updateDeliveryState shows the delivery-date row only when this is
	 * nonzero.
	 */
	long deliveredMillis;

	private static SimpleDateFormat dateFormat;

	public static Context appContext;
	public static PendingIntent restartIntent;

	/**
	 * Stays -1 while no stored patient is loaded; resetFields returns it to -1.
	 */
	private int patientId = -1;
	private String patientName;

	/**
	 * Read in onDismiss as the picker's id and chosen date; this class never assigns them itself.
	 */
	public static int pickerId;
	public static long pickedMillis;

	private SharedPreferences prefs;

	static public String editLabel;
	static public String deleteLabel;

	/**
	 * Gates the cycle slider and reset, notes, IVF, CRL, the source selectors and the delivery
	 * menu item; while true, every gate passes.
	 */
	static public boolean proUnlocked = true;

	public static long todayPicked;

	/**
	 * Direction of the last time-machine calculation: forward turns a picked date into weeks,
	 * backward turns typed weeks into a date. 0 means neither has run.
	 */
	private final int modeForward = 1;
	private final int modeBackward = 2;
	private int pickerMode = 0;

	/**
	 * True once the time machine has run, so calculateFromLmp repeats it for each new LMP;
	 * resetFields turns it off.
	 */
	private boolean pickerActive = false;

	private int spare = 0;

	/**
	 * Row labels from resources; index i names row type i in onCreate and forms the on_ preference
	 * key that controls that row's visibility.
	 */
	private CharSequence[] dragLabels;

	/**
	 * Holds the view inflated for one row while onCreate builds the list.
	 */
	static final class RowHolder {
		View view;
	}

	/**
	 * One picker per editable date; onCreate builds each with the id that onDismiss switches on.
	 */
	private DateDialog lmpDialog, edcDialog, tri1Dialog, tri2Dialog,
			timeMachineDialog, deliveredDialog, ivfDialog, conceptionDialog, usDialog;

	Toolbar toolbar;


	/**
	 * Leaves exactly one of the three source selectors selected by clearing all three first.
	 */
	private void selectSelector(int sel){
		findViewById(R.id.sel_US).setSelected(false);
		findViewById(R.id.sel_CRL).setSelected(false);
		findViewById(R.id.sel_IVF).setSelected(false);
		findViewById(sel).setSelected(true);
	}

	// User edits the Ultrasound fields
	private void setUltrasoundDate(long date) {
		// recalcFromInputs reads the field usMillis as the scan date, not the parameter, so
		// callers assign usMillis first; every caller here passes usMillis itself. The call also
		// sets usWga from the ultrasound edits before the split below.
		recalcFromInputs(R.id.us_ultrasound);

		usUltrasound.setText(getString(R.string.t_ultrasound) + dateFormat.format(new Date(date)));

		usMillis = date;
		// Splits the total back into weeks and days: usWga 75 gives 10 weeks and 5 days.
		usWeeks = usWga / 7;
		usDays = usWga - usWeeks * 7;

		usWgaOut.setText(usWeeks + getString(R.string.t_weeks) + "  " + usDays + getString(R.string.t_days));

	}

	private void setNotesText(String text) {
		// Empty text and the literal string null both count as no notes.
		if (text == null || text.length() == 0 || text.contentEquals("null") || text.equals("")) {
			notesOut.setText("");
			// The empty notes row is hidden only when its visibility preference (dragLabels index
			// 11, the notes row type in onCreate) is off; otherwise it stays visible and blank.
			// Non-empty notes always show the row.
			if (!prefs.getBoolean("on_"+dragLabels[11], true)) {
				findViewById(R.id.ob_notes).setVisibility(View.GONE);
			}
		} else {

			notesOut.setText(text);
			findViewById(R.id.ob_notes).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checked shows the stored delivery date and the age at delivery in the delivery color.
	 * Unchecked greys both and shows today's calculated age. deliveredMillis is displayed as it
	 * stands, so callers set it first.
	 */
	private void setDeliveryChecked(boolean truth) {

		deliveryToggle.setChecked(truth);

		if (truth) {
			deliveryOut.setText(dateFormat.format(new Date(deliveredMillis)));
			deliveryToggle.setTextColor(getResources().getColor(R.color.deliveryText));
			deliveryOut.setTextColor(getResources().getColor(R.color.deliveryText));

			showDeliveryWeeks();
		} else {
			deliveryToggle.setTextColor(Color.GRAY);
			deliveryOut.setTextColor(Color.GRAY);
			showCalculatedWga();
		}
	}

	private void showInputRow(int rowId) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// rowId -1 closes every input block, shows every output again and hides the keyboard. Any
		// other listed id opens that one input, hides the output it replaces and focuses its first
		// field. An unlisted id changes nothing.
		if (rowId == -1) {
			wgaInputBlock.setVisibility(View.GONE);
			usInput.setVisibility(View.GONE);
			ivfInput.setVisibility(View.GONE);
			tmInput.setVisibility(View.GONE);
			wgaRow.setVisibility(View.VISIBLE); 
			usWgaOut.setVisibility(View.VISIBLE);
			ivfAge.setVisibility(View.VISIBLE);
			tmWgaOut.setVisibility(View.VISIBLE);
			crlInput.setVisibility(View.GONE);
			crlMm.setVisibility(View.VISIBLE);

			// getCurrentFocus returns null when no view holds focus, so the window token is taken
			// only when one does.
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (rowId == R.id.row_wga) {

			wgaInputBlock.setVisibility(View.VISIBLE); 
			usInput.setVisibility(View.GONE);
			ivfInput.setVisibility(View.GONE);
			tmInput.setVisibility(View.GONE);
			wgaRow.setVisibility(View.GONE); 
			usWgaOut.setVisibility(View.VISIBLE);
			ivfAge.setVisibility(View.VISIBLE);
			tmWgaOut.setVisibility(View.VISIBLE);
			crlInput.setVisibility(View.GONE);
			crlMm.setVisibility(View.VISIBLE);

			// Focus moves before showSoftInput, which acts on the view it is given; SHOW_IMPLICIT
			// requests the keyboard without forcing it.
			weeksEdit.requestFocus(); 
			imm.showSoftInput(weeksEdit, InputMethodManager.SHOW_IMPLICIT);
		} else if (rowId == R.id.tm_wgaout) {

			wgaInputBlock.setVisibility(View.GONE);
			usInput.setVisibility(View.GONE);
			ivfInput.setVisibility(View.GONE);
			tmInput.setVisibility(View.VISIBLE); 
			wgaRow.setVisibility(View.VISIBLE); 
			usWgaOut.setVisibility(View.VISIBLE);
			ivfAge.setVisibility(View.VISIBLE);
			tmWgaOut.setVisibility(View.GONE); 
			crlInput.setVisibility(View.GONE);
			crlMm.setVisibility(View.VISIBLE);

			tmWeeksEdit.requestFocus();
			imm.showSoftInput(tmWeeksEdit, InputMethodManager.SHOW_IMPLICIT);
		} else if (rowId == R.id.us_wgaout) {

			wgaInputBlock.setVisibility(View.GONE);
			usInput.setVisibility(View.VISIBLE); 
			ivfInput.setVisibility(View.GONE);
			tmInput.setVisibility(View.GONE);
			wgaRow.setVisibility(View.VISIBLE); 
			usWgaOut.setVisibility(View.GONE);
			ivfAge.setVisibility(View.VISIBLE);
			tmWgaOut.setVisibility(View.VISIBLE);
			crlInput.setVisibility(View.GONE);
			crlMm.setVisibility(View.VISIBLE);

			usWeeksEdit.requestFocus();

			imm.showSoftInput(usWeeksEdit, InputMethodManager.SHOW_IMPLICIT);

		} else if (rowId == R.id.ivf_age) {

			wgaInputBlock.setVisibility(View.GONE);
			usInput.setVisibility(View.GONE);
			ivfInput.setVisibility(View.VISIBLE);
			tmInput.setVisibility(View.GONE);
			wgaRow.setVisibility(View.VISIBLE); 
			usWgaOut.setVisibility(View.VISIBLE);
			ivfAge.setVisibility(View.GONE);
			tmWgaOut.setVisibility(View.VISIBLE);
			crlInput.setVisibility(View.GONE);
			crlMm.setVisibility(View.VISIBLE);

			ivfDaysEdit.requestFocus();
			imm.showSoftInput(ivfDaysEdit, InputMethodManager.SHOW_IMPLICIT);
		}
		else if (rowId == R.id.crl_mm) {

			wgaInputBlock.setVisibility(View.GONE);
			usInput.setVisibility(View.GONE);
			ivfInput.setVisibility(View.GONE);
			tmInput.setVisibility(View.GONE);
			wgaRow.setVisibility(View.VISIBLE);
			usWgaOut.setVisibility(View.VISIBLE);
			ivfAge.setVisibility(View.VISIBLE);
			tmWgaOut.setVisibility(View.VISIBLE);
			crlInput.setVisibility(View.VISIBLE);
			crlMm.setVisibility(View.GONE);

			crlEdit.requestFocus();
			imm.showSoftInput(crlEdit, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// Main calculation function
	private void calculateFromLmp(long trialLmpMillis) {

		// The offset is added to the LMP so that a long cycle counts as less gestational age today.
		long millisSinceLmp = todayMillis - (trialLmpMillis + cycleOffsetMillis());

		// Long division truncates toward zero. 73 days after the shifted LMP gives 10 weeks 3
		// days. A shifted LMP 3 days in the future gives 0 weeks and -3 days.
		wgaWeeks = millisSinceLmp / 604800000L;
		wgaDays = (millisSinceLmp - (wgaWeeks * 604800000L))
				/ 86400000L;

		lmpMillis = trialLmpMillis;

		// Conception is placed 14 days (1209600000 ms) after the shifted LMP.
		conceptionMillis = trialLmpMillis + 1209600000L
				+ cycleOffsetMillis();

		// The due date is 280 days (24192000000 ms) after the shifted LMP. With a 32-day cycle and
		// a 14-day luteal phase the offset is 4 days, so it lands on day 284.
		edcMillis = trialLmpMillis + 24192000000L
				+ cycleOffsetMillis();

		// Trimester ends are 84 and 189 days after the shifted LMP, each less one day, so they
		// fall on day 83 and day 188.
		tri1Millis = trialLmpMillis + 7257600000L - 1 * 86400000L
				+ cycleOffsetMillis();

		tri2Millis = trialLmpMillis + 16329600000L - 1 * 86400000L
				+ cycleOffsetMillis();

		lmpOut.setText(dateFormat.format(new Date(trialLmpMillis)));
		conceptionOut.setText(dateFormat.format(new Date(conceptionMillis)));
		edcOut.setText(dateFormat.format(new Date(edcMillis)));

		// A new LMP always returns the age row to the calculated age, unchecking delivery even
		// when a delivery date is stored.
		setDeliveryChecked(false);

		tri1Out.setText(dateFormat.format(new Date(tri1Millis)));
		tri2Out.setText(dateFormat.format(new Date(tri2Millis)));

		// A running time machine follows the new LMP. Forward mode keeps the picked date and
		// recomputes the weeks; backward mode keeps the typed weeks and moves the date.
		if (pickerActive){
			switch (pickerMode){
				case modeForward:
					computeTimeMachineWeeks();
					break;
				case modeBackward: 
					computeTimeMachineFromWeeks();
					break;
			}
		}
	}

	// Take the numerical user inputs for EGA and convert it to a date.
	private void recalcFromInputs(int rowId) { 
		long wga = 0;
		long referenceMillis;

		// The plain weeks/days fields are the default source and are measured from today. The
		// ultrasound id switches to its own fields and measures from usMillis. Any other id is
		// treated like input_wga.
		TextView rWeeksEdit = weeksEdit;
		TextView rDaysEdit = daysEdit;

		referenceMillis = todayMillis;

		long weeks = 0;
		long days = 0;

		if (rowId == R.id.input_wga) {

			referenceMillis = todayMillis;

		} else if (rowId == R.id.us_ultrasound) {
			rWeeksEdit = usWeeksEdit;
			rDaysEdit = usDaysEdit;
			referenceMillis = usMillis;
		}  

		String wgaString = rWeeksEdit.getText().toString();
		// A field counts only if it is non-empty and all digits; otherwise it contributes 0. A
		// digit run too long for int makes Integer.parseInt throw NumberFormatException, which is
		// not caught here.
		if ((rWeeksEdit.length() > 0) && (wgaString.matches("\\d*"))) {
			weeks = Integer.parseInt(wgaString);
		}

		wgaString = rDaysEdit.getText().toString();
		if ((rDaysEdit.length() > 0) && (wgaString.matches("\\d*"))) {
			days = Integer.parseInt(wgaString);
		}

		// Total age in days: 10 weeks 3 days gives 73.
		wga = weeks;

		wga *= 7;

		wga += days;

		if (rowId == R.id.us_ultrasound) {

			usWga = (int) wga;
		}

		// A zero age clears the whole screen through resetFields, including any loaded patient id.
		if ((weeks + days) == 0) {
			resetFields();
		} else {

			// Subtracting the offset cancels the offset that calculateFromLmp adds back, so for
			// input_wga the age shown equals the age typed. For example, 10+3 gives today minus 73
			// days with a 28/14 cycle. From an ultrasound, today's age is the scan age plus the
			// days since the scan.
			long patMillis = referenceMillis - (weeks * 604800000L) -
					(days * 86400000L) - cycleOffsetMillis();

			calculateFromLmp(patMillis);

			refreshWgaFields();
		}

		if (rowId == R.id.us_ultrasound) {

			// The margin is 8% of the scan age in days, printed to one decimal by dividing the
			// rounded tenths by 10: 70 days gives round(56) / 10 = 5.6 days.
			long marginCT = Math.round(wga * 0.8);

			String label = "Change if \u00b1";

			// The redating threshold is picked by scan age in days: under 63 gives 5 days, under
			// 112 gives 7, under 154 gives 10, under 196 gives 14, and anything else gives 21.
			if (wga < 63) {
				label += "5 days";
			} else if (wga < 98) {
				label += "7 days";
			} else if (wga < 112) {
				label += "7 days";
			} else if (wga < 154) {
				label += "10 days";
			} else if (wga < 196) {
				label += "14 days";
			} else {
				label += "21 days";
			}

			// A zero age has already hidden and cleared the margin line, through resetFields and
			// clearOutputs.
			if (wga > 0) {
				outMargin.setVisibility(View.VISIBLE);
				outMargin.setText(getString(R.string.t_us_margin) + ": \u00b1" + ((double) marginCT / 10) + getString(R.string.t_days) + "; " + label);
			}
		}
	}

	private void loadPatient(int patientId) {

		// Starts from the blank state so nothing from the previous patient survives. This also
		// sets lutealLength to 14, which is not read from the stored row.
		resetFields();

		// The selection is built from the int id; startManagingCursor ties the cursor's lifetime
		// to this activity.
		Cursor patient = getContentResolver().query(ObWheelContract.Patients.CONTENT_URI,
				null,
				"_id = '" + patientId + "'",
				null, null);

		startManagingCursor(patient);

		patient.moveToFirst();

		patientName = patient.getString(patient.getColumnIndex("name"));
		long restoreEdc = patient.getLong(patient.getColumnIndex("edc"));
		cycleLength = patient.getInt(patient.getColumnIndex("len_cycle"));

		final String restoreNotes = patient.getString(patient.getColumnIndex("notes"));

		usMillis = patient.getLong(patient.getColumnIndex("us_date")); 
		usWga = patient.getInt(patient.getColumnIndex("us_wga"));
		
		// A row without a delivered column makes getColumnIndexOrThrow throw
		// IllegalArgumentException, which is read as not delivered.
		try {
			deliveredMillis = patient.getLong(patient.getColumnIndexOrThrow("delivered"));
		} catch (IllegalArgumentException e){
			deliveredMillis = 0;
		}

		this.patientId = patientId;

		// Seek progress is the length minus the slider minimum. Cycle lengths 21 to 40 map to 0 to
		// 19 and luteal lengths 8 to 19 map to 0 to 11; a 30-day cycle sets progress 9.
		cycleSeek.setProgress(cycleLength - 28 + 7);

		lutealSeek.setProgress(lutealLength - 14 + 6);

		updateCycleLabels();



		if (toastEnabled) {
			AppUtils.showToast(this, getString(R.string.toast_loaded) + " " + patientName);
		}

		// A stored ultrasound takes precedence. Its weeks and days go back into the edit fields
		// and the LMP is rebuilt from the scan date, so the stored due date is not used. Without a
		// scan, the LMP is derived from the stored due date.
		if (usMillis > 0 && usWga > 0) {
			usWeeks = usWga / 7;
			usDays = usWga - (usWeeks * 7);
			usWeeksEdit.setText(String.valueOf(usWeeks));
			usDaysEdit.setText(String.valueOf(usDays));
			setUltrasoundDate(usMillis);
		}
		else {
			clearOutputs();

			// This inverts the due-date step in calculateFromLmp, so edcMillis comes out equal to
			// the stored value.
			final long assumlmp = restoreEdc - 24192000000L - cycleOffsetMillis();

			calculateFromLmp(assumlmp);

			refreshWgaFields();
		}

		setNotesText(restoreNotes);

		// Runs after calculateFromLmp has unchecked delivery, so a stored delivery date is shown
		// again.
		updateDeliveryState();

		editNameButton.setVisibility(View.VISIBLE);
		editNameButton.setText(getString(R.string.t_update) + " " + patientName);
	}

	private void resetFields() {

		editNameButton.setVisibility(View.GONE);

		// Truncates the current time to local midnight by zeroing seconds, minutes and hours, then
		// normalizing. All ages on this screen are measured from this value.
		now.setToNow();
		now.set(0, 0, 0, now.monthDay, now.month, now.year);
		now.normalize(true);
		now.isDst = 0;

		long midnightMillis = now.toMillis(false);

		todayPicked = midnightMillis;
		todayMillis = midnightMillis;

		// Every date equals today, which savePatient reads (edcMillis == lmpMillis) as no data.
		conceptionMillis = midnightMillis;
		edcMillis = midnightMillis;
		lmpMillis = midnightMillis;
		tri2Millis = midnightMillis;
		tri1Millis = midnightMillis;

		timeMachineMillis = midnightMillis;
		ivfTransferMillis = 0;

		usMillis = 0;
		deliveredMillis = 0;

		lmpOut.setText("");
		conceptionOut.setText("");
		edcOut.setText("");
		wgaOut.setText("");
		tri1Out.setText("");
		tri2Out.setText("");

		// These defaults match slider progress 7 and 6.
		cycleLength = 28;
		cycleSeek.setProgress(7);
		lutealLength = 14;
		lutealSeek.setProgress(6);
		patientId = -1;

		updateCycleLabels();

		usInput.setVisibility(View.GONE);
		usWgaOut.setVisibility(View.VISIBLE);

		crlMm.setText("");
		crlEdit.setText("");
		findViewById(R.id.crl_calcblock).setVisibility(View.GONE);

		clearAll();

		tmDays = 0;
		tmWeeks = 0;
		usDays = 0;
		usWeeks = 0;
		wgaDays = 0;
		wgaWeeks = 0;

		// The WGA and time-machine edit fields are refilled from the zeroed values, so they show 0
		// rather than staying empty.
		refreshWgaFields();
		refreshTimeMachineFields();

		pickerActive = false;

		// Time Machine outputs
		tmTimeMachine.setText("");
		tmDir.setText("");
		tmWgaOut.setText("");

		setNotesText("");

		// The extra-data and delivery-date rows are hidden regardless of their preferences.
		findViewById(R.id.extradata).setVisibility(View.GONE);
		findViewById(R.id.r_deldate).setVisibility(View.GONE);

		// Restores the normal color in case an age at delivery was shown last.
		wgaOut.setTextColor(
				getResources().getColor(R.color.outputText)
		);

	}

	/**
	 * Clears the ultrasound source: its label, age, both edits and the margin line, which is also
	 * hidden. Called when another source replaces it.
	 */
	private void clearOutputs(){
		usUltrasound.setText("");
		usWgaOut.setText("");
		usWeeksEdit.setText("");
		usDaysEdit.setText("");
		outMargin.setVisibility(View.GONE);
		outMargin.setText("");
	}


	/**
	 * Clears the IVF source: transfer label, age label and the age edit. ivfTransferMillis keeps
	 * its value.
	 */
	private void clearIvfInputs(){
		ivfTransfer.setText("");
		ivfAge.setText("");
		ivfDaysEdit.setText("");
	}

	private void clearAll(){
		clearOutputs();
		clearIvfInputs();
	}


	// Read out preferences
	private void loadPreferences() {

		simpleMode = prefs.getBoolean("s_simple", false);
		fullscreen = prefs.getBoolean("s_fullscreen", false);
		usedMenu = prefs.getBoolean("s_usedMenu", false);
		// The text size is stored as a string; it is parsed here and applied to the labels in
		// onStart.
		textSize = Integer.parseInt(prefs.getString("s_textsize", "15"));
		toastEnabled = prefs.getBoolean("s_toast", true);
	}

	// IVF input processing
	private void updateIvfDisplay() {
		// The transfer is placed 14 days plus the embryo's age after the shifted LMP. A 5-day age
		// puts the LMP 19 days before the transfer (less the offset, which calculateFromLmp adds
		// back), so the age on the transfer date reads 2 weeks 5 days.
		final long ivfLmp = ivfTransferMillis - 1209600000L - readIvfAge() * 86400000L - cycleOffsetMillis();
		calculateFromLmp(ivfLmp);
		ivfTransfer.setText(getString(R.string.t_ivf) + dateFormat.format(new Date(ivfTransferMillis)));
		ivfAge.setText(getString(R.string.t_ivfage) + readIvfAge() + getString(R.string.t_days));
		refreshWgaFields();
	}

	private void computeTimeMachineWeeks() {

		pickerActive = true;

		// Same split as calculateFromLmp, but measured to the picked date instead of today: a date
		// 140 days after the shifted LMP gives 20 weeks 0 days.
		long millisSinceLmp = timeMachineMillis - (lmpMillis + cycleOffsetMillis());

		tmWeeks = millisSinceLmp / 604800000L;
		tmDays = (millisSinceLmp - (tmWeeks * 604800000L))
				/ 86400000L;

		pickerMode = modeForward;
		updateTimeMachineDisplay();
	}

	private void computeTimeMachineFromWeeks() {

		pickerActive = true;

		long wga = 0;

		// An empty or non-digit field keeps the previous tmWeeks or tmDays rather than zeroing it.
		String wgaString = tmWeeksEdit.getText().toString();
		if ((tmWeeksEdit.length() > 0) && (wgaString.matches("\\d*"))) {
			tmWeeks = Integer.parseInt(wgaString);
		}

		wgaString = tmDaysEdit.getText().toString();
		if ((tmDaysEdit.length() > 0) && (wgaString.matches("\\d*"))) {
			tmDays = Integer.parseInt(wgaString);
		}

		wga = tmWeeks;

		wga *= 7;

		wga += tmDays;

		// Inverse of computeTimeMachineWeeks: 20 weeks 0 days gives the shifted LMP plus 140 days.
		timeMachineMillis = lmpMillis + cycleOffsetMillis() + (wga * 86400000L);

		pickerMode = modeBackward;
		updateTimeMachineDisplay();
	}

	private void updateTimeMachineDisplay() {
		// A date equal to today counts as no selection, and the row and both edit fields are
		// blanked.
		if (timeMachineMillis == todayMillis) {
			tmTimeMachine.setText("");
			tmDir.setText("");
			tmWgaOut.setText("");
			tmWeeksEdit.setText("");
			tmDaysEdit.setText("");
		} else {
			tmTimeMachine.setText(dateFormat.format(new Date(timeMachineMillis)));

			switch (pickerMode) {
			case modeForward:
				tmDir.setText(" \u21E8 ");
				break;
			case modeBackward: 
				tmDir.setText(" \u21E6 ");
				break;
			default:
				tmDir.setText("");
			}

			tmWgaOut.setText(tmWeeks + getString(R.string.t_weeks) + "  " + tmDays + getString(R.string.t_days));

			// Writes the computed weeks and days back into the edits, so forward mode fills them
			// too.
			refreshTimeMachineFields(); 
		}
	}

	private void refreshTimeMachineFields() {
		tmWeeksEdit.setText("" + tmWeeks);
		tmDaysEdit.setText("" + tmDays);
	}

	private void updateCycleLabels() {
		// Lengths other than 28 and 14 are drawn in the off-cycle color.
		if (cycleLength != 28) {
			cycleLabel.setTextColor(getResources().getColor(R.color.offcycle));
		} else {
			cycleLabel.setTextColor(getResources().getColor(R.color.rowcolor)); 
		}

		if (lutealLength != 14) {
			lutealLabel.setTextColor(getResources().getColor(R.color.offcycle));
		} else {
			lutealLabel.setTextColor(getResources().getColor(R.color.rowcolor));
		}

		cycleLabel.setText(getString(R.string.t_cycle) + ": " + cycleLength);
		lutealLabel.setText(getString(R.string.t_luteal) + ": " + lutealLength);
		// Hides the floating value box that the sliders show while dragging; onStopTrackingTouch
		// calls this method after each drag.
		floatBox.setVisibility(View.INVISIBLE);
	}

	private int readIvfAge() {
		// An empty field counts as age 0; any other text goes straight to Integer.parseInt.
		if (ivfDaysEdit.getText().toString().equals("")) {
			return 0;
		}
		return Integer.parseInt(ivfDaysEdit.getText().toString());
	}

	private void refreshWgaFields() {
		// Replaces whatever was typed with the age held in wgaWeeks and wgaDays.
		weeksEdit.setText("" + wgaWeeks);
		daysEdit.setText("" + wgaDays);
	}

	// Shows the delivery row and state depending on the stored delivery date
	private void updateDeliveryState() {
		if (deliveredMillis != 0) {
			setDeliveryChecked(true);

			findViewById(R.id.r_deldate).setVisibility(View.VISIBLE);
		} else {
			setDeliveryChecked(false);

			findViewById(R.id.r_deldate).setVisibility(View.GONE);
		}
	}

	private void showDeliveryWeeks() {

		// Age at delivery is measured from the shifted LMP: a delivery 275 days after it gives 39
		// weeks 2 days.
		long millisSinceLmp = deliveredMillis - (lmpMillis + cycleOffsetMillis());

		long deliveredWgaWeeks = millisSinceLmp / 604800000L;
		long deliveredWgaDays = (millisSinceLmp - (604800000L * deliveredWgaWeeks))
				/ 86400000L;

		wgaOut.setText(deliveredWgaWeeks +
							   getString(R.string.t_weeks) +
							   "  " +
							   deliveredWgaDays +
							   getString(R.string.t_days));

		wgaOut.setTextColor(
				getResources().getColor(R.color.deliveryText)
		);
	}

	private void showCalculatedWga() {

		wgaOut.setText(wgaWeeks +
							   getString(R.string.t_weeks) +
							   "  " +
							   wgaDays +
							   getString(R.string.t_days));

		wgaOut.setTextColor(
				getResources().getColor(R.color.outputText)
		);
	}

	// Date shift for cycle and luteal lengths that differ from 28 and 14 days
	private long cycleOffsetMillis() {
		// Cycle 32 with luteal 14 gives +4 days, cycle 28 with luteal 12 gives +2, and cycle 25
		// with luteal 14 gives -3. Every derived date moves by this amount.
		return (cycleLength - 28 + (14 - lutealLength)) * 86400000L;
	}

	private void openPatientList(){

		// nocalc true opens the list without patient data; the edit_name handler sends nocalc
		// false together with the patient's fields.
		Intent openPatientList = new Intent(getApplicationContext(), PatientList.class);
		Bundle b = new Bundle();
		b.putBoolean("nocalc", true);
		openPatientList.putExtras(b);

		startActivityForResult(openPatientList, 606);

	}

	private void savePatient(){

		EditText input = new EditText(this);
		// With the slider ranges, every calculation puts edcMillis at least 268 days after
		// lmpMillis (280 days plus a minimum offset of -12), so equality means the blank state
		// from resetFields. In that case the list opens instead of the save dialog.
		boolean nodata = edcMillis == lmpMillis;

		if (nodata) {

			if (toastEnabled) {
				AppUtils.showToast(this, R.string.toast_nodata);
			}

			openPatientList();

		} else {
			input.setSingleLine();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// SavePatientListener receives this activity and the name field; the negative button
			// only cancels.
			builder.setTitle(R.string.dialog_save)
				   .setMessage(getString(R.string.toast_entername))
				   .setView(input)
				   .setCancelable(true)
				   .setPositiveButton(R.string.dialog_ok, new SavePatientListener(this, input))
				   .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				   {
					   @Override
					   public void onClick(DialogInterface dialog, int which)
					   {
						   dialog.cancel();
					   }
				   });
	
			builder.create().show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Loads the patient whose _id the returned intent carries when the result code is 606; a
		// missing _id falls back to -1.
		if (resultCode == 606) {
			if (resultCode != RESULT_CANCELED) {
				loadPatient(data.getExtras().getInt("_id", -1));
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog reports cancel before dismiss, so this flag makes the following
		// onDismiss skip applying a date.
		dismissCancelled = true;
	}

	@Override
	public void onClick(View v) {

		// Labels and their output fields share a case: tapping either opens the matching date
		// picker preset to the current value, or opens the matching input row.
		switch (v.getId()) {

		case R.id.l_conception:
		case R.id.out_conception: {

			conceptionDialog.setReferenceDate(conceptionMillis);
			conceptionDialog.show();

			// Any open input row is closed while the picker is shown.
			showInputRow(-1);

			break;
		}

		case R.id.l_tri1:
		case R.id.out_tri1: {

			tri1Dialog.setReferenceDate(tri1Millis);
			tri1Dialog.show();

			showInputRow(-1);

			break;
		}

		case R.id.l_tri2:
		case R.id.out_tri2: {

			tri2Dialog.setReferenceDate(tri2Millis);
			tri2Dialog.show();

			showInputRow(-1);

			break;
		}

		case R.id.l_wga:
		case R.id.out_wga: {

			showInputRow(R.id.row_wga);

			// Opening the age input unchecks delivery, so the row shows the calculated age being
			// edited.
			setDeliveryChecked(false);

			break;
		}

		case R.id.l_wga2: {

			showInputRow(-1);

			break;
		}

		case R.id.l_lmp:
		case R.id.out_lmp: {

			lmpDialog.setReferenceDate(lmpMillis);
			lmpDialog.show();

			showInputRow(-1);

			break;
		}

		case R.id.l_edc:
		case R.id.out_edc: {

			edcDialog.setReferenceDate(edcMillis);
			edcDialog.show();

			showInputRow(-1);

			break;
		}

		case R.id.l_delivery: {
			// ToggleButton has already flipped its state when this listener runs, so isChecked is
			// the new state.
			setDeliveryChecked(deliveryToggle.isChecked());
			break;
		}

		case R.id.out_deldate: {
			long startDate;
			// With no delivery stored, the picker starts at today.
			if (deliveredMillis == 0) {
				startDate = todayMillis;
			} else {
				startDate = deliveredMillis;
			}
			deliveredDialog.setReferenceDate(startDate);
			deliveredDialog.show();
			break;
		}

		case R.id.l_cycle: {
			// Restores a 28-day cycle and recalculates from the same LMP, moving every derived
			// date back by the old cycle offset.
			if (proUnlocked) {
				cycleLength = 28;
				cycleSeek.setProgress(7);

				updateCycleLabels();

				calculateFromLmp(lmpMillis);
			} else {
				AppUtils.showToast(appContext, R.string.toast_getpro);
			}
			break;
		}

		case R.id.l_luteal: {
			// Unlike the cycle reset, the luteal reset is not gated by proUnlocked.
			lutealLength = 14;
			lutealSeek.setProgress(6);

			updateCycleLabels();

			calculateFromLmp(lmpMillis);
			break;
		}

		case R.id.edit_name: {

			AlertDialog.Builder pickerbuilder = new AlertDialog.Builder(this);
			pickerbuilder
					.setTitle(patientName)
					.setMessage(getString(R.string.t_update) + " " + patientName)
					.setCancelable(true)
					.setNegativeButton(R.string.m_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.m_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {

									final Intent openPatientList = new Intent(getApplicationContext(),
											PatientList.class);
									Bundle b = new Bundle();

									// The loaded patient's id and every stored field go to the
									// patient list with nocalc false. delivered is included only
									// when set, so an undelivered patient sends no delivered key.
									b.putInt("_id", patientId);
									b.putLong("edc", edcMillis);
									b.putInt("len_cycle", cycleLength);
									b.putInt("len_luteal", lutealLength);
									b.putString("name", patientName); 

									// Notes exist only as the displayed text, so they are read
									// back from the view.
									b.putString("notes", notesOut.getText().toString());

									b.putLong("us_date", usMillis);
									b.putInt("us_wga", usWga);
									if (deliveredMillis != 0) {
										b.putLong("delivered", deliveredMillis);
									}

									b.putBoolean("nocalc", false);

									openPatientList.putExtras(b);
									startActivityForResult(openPatientList, 606);

									dialog.cancel();
								}
							});

			AlertDialog alertdialog = pickerbuilder.create();

			alertdialog.show();

			break;
		}

		case R.id.listPts: {
			openPatientList();

			break;
		}

		case R.id.savePt: {
			savePatient();
			break;
		}

		case R.id.resetPt: {

			resetFields();
			break;
		}

		case R.id.extra: {

			// Launches the companion package only when it is installed; otherwise the tap does
			// nothing.
			if (AppUtils.isInstalled(this, "com.norrirel.medcalc.obwheel.extras")) {
				Intent i;
				PackageManager manager = getPackageManager();

				i = manager.getLaunchIntentForPackage("com.norrirel.medcalc.obwheel.extras");
				startActivity(i);

			}

			break;
		}

		case R.id.l_notes:  
		case R.id.out_notes: {

			if (proUnlocked) {
				// The dialog edits a copy of the notes. Ok writes it back through setNotesText;
				// Cancel leaves the notes unchanged.
				final EditText notesField = new EditText(this);
				notesField.setHint(R.string.t_notes_hint);
				notesField.setText(notesOut.getText());

				AlertDialog.Builder notesbuilder = new AlertDialog.Builder(this);

				notesbuilder
						.setView(notesField)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setNotesText(notesField.getText().toString());
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				AlertDialog notesAlertDialog = notesbuilder.create();

				notesAlertDialog.show();

			} else {
				AppUtils.showToast(appContext, R.string.toast_getpro);
			}
			break;
		}

		case R.id.tm_timemachine: {

			// An age of exactly 0 weeks 0 days is read as nothing calculated yet, so the time
			// machine stays closed.
			if (wgaWeeks == 0 && wgaDays == 0) {
				AppUtils.showToast(this, "Calculate dates before using TimeMachine function");
			} else {
				timeMachineDialog.setReferenceDate(timeMachineMillis);
				timeMachineDialog.show();

				showInputRow(-1);
			}
			break;
		}

		case R.id.us_ultrasound: {

			// With no scan date yet, today becomes the scan date, and it stays today even if the
			// picker is then cancelled.
			long refUsDate = usMillis;

			if (usMillis == 0) {
				refUsDate = todayMillis;
			}

			usMillis = refUsDate;

			showInputRow(-1);

			usDialog.setReferenceDate(refUsDate);
			usDialog.show();

			break;
		}

		case R.id.us_ultrasoundrow: {

			// Ultrasound and IVF are alternative sources, so opening the ultrasound input clears
			// the IVF inputs.
			clearIvfInputs();

			long refUsDate = usMillis;

			if (usMillis == 0) {
				refUsDate = todayMillis;
			}
			usMillis = refUsDate;

			showInputRow(R.id.us_wgaout);
			break;
		}

		case R.id.ivf_transfer: {

			if (proUnlocked) {
				// As with the ultrasound, a missing transfer date becomes today before the picker
				// opens.
				long ivfDate = ivfTransferMillis;

				if (ivfDate == 0) {
					ivfDate = todayMillis;
				}

				ivfTransferMillis = ivfDate;

				showInputRow(-1);

				ivfDialog.setReferenceDate(ivfDate);
				ivfDialog.show();
			}
			else
			{
				AppUtils.showToast(this, R.string.toast_getpro);
			}
			break;
		}

		case R.id.ivf_transferrow: {

			if (proUnlocked) {

				// Opening the IVF input clears the ultrasound source.
				clearOutputs();

				long ivfDate = ivfTransferMillis;

				if (ivfDate == 0) {
					ivfDate = todayMillis;
				}

				ivfTransferMillis = ivfDate;

				showInputRow(R.id.ivf_age);
			}
			else
			{
				AppUtils.showToast(this, R.string.toast_getpro);
			}

			break;
		}
		case R.id.tm_wgaout: {

			if (wgaWeeks == 0 && wgaDays == 0) {
				AppUtils.showToast(this, "Calculate dates before using TimeMachine function");
			}
			else {
				showInputRow(R.id.tm_wgaout);
			}
			break;
		}

		case R.id.crl_row:
		{
			if (proUnlocked) {
				// CRL clears both the ultrasound and IVF sources before its input opens.
				clearAll();
				showInputRow(R.id.crl_mm);
			}
			else
			{
				AppUtils.showToast(this, R.string.toast_getpro);
			}
			break;
		}

		case R.id.sel_US:
		{
			// The three selectors switch which source block is visible; only the ultrasound
			// selector is not gated.
			selectSelector(R.id.sel_US);

			findViewById(R.id.us_ultrasoundclump).setVisibility(View.VISIBLE);
			findViewById(R.id.crl_clump).setVisibility(View.GONE);
			findViewById(R.id.ivf_transferrow).setVisibility(View.GONE);


			break;
		}


		case R.id.sel_CRL:
		{
			if (proUnlocked) {
				selectSelector(R.id.sel_CRL);

				findViewById(R.id.us_ultrasoundclump).setVisibility(View.GONE);
				findViewById(R.id.crl_clump).setVisibility(View.VISIBLE);
				findViewById(R.id.ivf_transferrow).setVisibility(View.GONE);

			}
			else
			{
				AppUtils.showToast(appContext, R.string.toast_getpro);
			}

			break;
		}


		case R.id.sel_IVF:
		{
			if (proUnlocked) {
				selectSelector(R.id.sel_IVF);
				findViewById(R.id.us_ultrasoundclump).setVisibility(View.GONE);
				findViewById(R.id.crl_clump).setVisibility(View.GONE);
				findViewById(R.id.ivf_transferrow).setVisibility(View.VISIBLE);
			}
			else {
				AppUtils.showToast(appContext, R.string.toast_getpro);
			}
			break;
			}

		case R.id.crl_Sahota:
		{
			// Each CRL result row shows its formula as a toast when tapped.
			AppUtils.showToast(this, "26.643 + 7.822 * (CRL)^(1/2)");
			break;
		}
		case R.id.crl_Robinson:
		{
			AppUtils.showToast(this, "23.72 + 8.052 * (CRL)^(1/2)");
			break;
		}
		case R.id.crl_Verburg:
		{
			AppUtils.showToast(this, "e^(1.4653 + 0.001737 * CRL + 0.2313 * Log(CRL)) * 7");
			break;
		}
		case R.id.crl_Drumm:
		{
			AppUtils.showToast(this, "(0.374 + (0.374^2 + 0.048 * CRL)^(1/2)) / 0.024");
			break;
		}
		case R.id.crl_Estimate:
		{
			AppUtils.showToast(this, "CRL + 42");
			break;
		}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Create the NotificationChannel
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel id and its name are the same localized string; channels exist only from
			// Android O, hence the version check.
			String name = getString(R.string.notify);
			String description = getString(R.string.notifydescription);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(name, name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		// Subscribes to one of two messaging topics, depending on whether a companion package is
		// installed; the completion result is ignored.
		if (AppUtils.isInstalled(this, "com.norrirel.medcalc.obwheel.donate")) {
			FirebaseMessaging.getInstance().subscribeToTopic("obwheelpro")
								 .addOnCompleteListener(new OnCompleteListener<Void>() {
									 @Override
									 public void onComplete(@NonNull Task<Void> task) {
									 }
								 });
		} else {
			FirebaseMessaging.getInstance().subscribeToTopic("obwheelfree")
								 .addOnCompleteListener(new OnCompleteListener<Void>() {
									 @Override
									 public void onComplete(@NonNull Task<Void> task) {
									 }
								 });
		}

		// Keeps, in a static field, a pending intent that relaunches this screen with a copy of
		// its starting intent.
		ObWheel.restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
				new Intent(getIntent()), 2);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The saved locale (default en) is applied to the resources before setContentView, so the
		// layout inflates in that language.
		String localeString = prefs.getString("s_locale", "en");
		Resources res = getBaseContext().getResources();

		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = new Locale(localeString);
		res.updateConfiguration(conf, dm);

		setContentView(R.layout.obsplitup);

		LinearLayout listHolder = (LinearLayout)findViewById(R.id.listarea);

		dragLabels = this.getResources().getTextArray(R.array.dragLabels);

		// The default order lists every row type once, separated by semicolons: with 14 labels it
		// is 0;1;2;...;13.
		String defaultOrder = "";

		for (int i = 0; i < dragLabels.length; i++) {
			defaultOrder = defaultOrder + i;
			if (i < dragLabels.length-1) defaultOrder = defaultOrder + ";";
		}

		// The saved order uses the same format. Each entry must be a row type handled below,
		// because the default branch leaves the view null.
		String initialOrder = prefs.getString("roworder_0", defaultOrder);

		// The source selectors always come first, ahead of the ordered rows.
		View selectors = View.inflate(this, R.layout.ob_selectors, null);
		listHolder.addView(selectors);

		for (String item : initialOrder.split(";")) {

			RowHolder ob = new RowHolder();

			int rowType = Integer.valueOf(item);

			switch (rowType) {
			case 3:
				ob.view = View.inflate(this, R.layout.ob_lmp, null);
				break;

			case 5:
				ob.view = View.inflate(this, R.layout.ob_endtri1, null);
				ob.view.setId(R.id.row_tri1);
				break;

			case 6:
				ob.view = View.inflate(this, R.layout.ob_endtri2, null);
				ob.view.setId(R.id.row_tri2);
				break;

			case 4:
				ob.view = View.inflate(this, R.layout.ob_conception, null);
				ob.view.setId(R.id.row_conception);
				break;

			case 9:
				ob.view = View.inflate(this, R.layout.ob_timemachine, null);
				break;

			case 0:
				ob.view = View.inflate(this, R.layout.ob_ivf, null);
				break;

			case 1:
				ob.view = View.inflate(this, R.layout.ob_ultrasound, null);
				break;

			case 2:
				ob.view = View.inflate(this, R.layout.ob_crl, null);
				break;

			case 10:
				ob.view = View.inflate(this, R.layout.ob_wga, null);
				break;

			case 7:
				ob.view = View.inflate(this, R.layout.ob_edc, null);
				break;

			case 8:
				ob.view = View.inflate(this, R.layout.ob_deldate, null);
				ob.view.setId(R.id.r_deldate);
				break;

			case 11:
				ob.view = View.inflate(this, R.layout.ob_notes, null);
				ob.view.setId(R.id.ob_notes);
				break;

			case 13:
				ob.view = View.inflate(this, R.layout.ob_extradata, null);
				ob.view.setId(R.id.extradata);
				break;

			case 12:
				ob.view = View.inflate(this, R.layout.ob_sliders, null);
				ob.view.setId(R.id.sliders);
				break;

			default:
				break;
			}

			// Rows switched off in preferences are still inflated and added, only hidden, so the
			// findViewById lookups below still find their views. The extra-data row always starts
			// hidden.
			if (!prefs.getBoolean("on_"+dragLabels[rowType], true) || ob.view.getId() == R.id.extradata){
				ob.view.setVisibility(View.GONE);
			} else {
				ob.view.setVisibility(View.VISIBLE);
			}

			listHolder.addView(ob.view);
		}

		editLabel = getString(R.string.m_list_edit);
		deleteLabel = getString(R.string.m_delete);

		// dateFormat is static and shared by every formatting call in this class; no date can be
		// formatted before this line runs.
		dateFormat = new SimpleDateFormat(getString(R.string.formatDate));

		appContext = this;

		final int thisVersion = AppUtils.getVersionCode(this);
		final String appName = getString(R.string.n_app_name);

		final SharedPreferences readmotd = getSharedPreferences(appName + "_MOTD", MODE_PRIVATE);

		// The about page is shown once per version code. Only the Close button stores the current
		// version, so dismissing it any other way shows it again on the next start.
		if (readmotd.getInt("s_readMOTD", 0) != thisVersion) {

			final View motdView = View.inflate(this, R.layout.motd, null);

			final WebView wv = (WebView) motdView.findViewById(R.id.wv1); 

			wv.loadUrl("file:///android_asset/about.html");
			wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			AlertDialog.Builder motdbuilder = new AlertDialog.Builder(this);
			motdbuilder
					.setTitle(appName + " v" + AppUtils.getVersionName(this))
					.setView(motdView)
					.setIcon(R.drawable.obwheel) 
					.setCancelable(true)
					.setNegativeButton(R.string.dialog_close,
									   new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog,
															   int id) {
											   readmotd.edit().putInt("s_readMOTD", thisVersion)
													   .commit();
											   dialog.cancel();
										   }
									   });

			AlertDialog motdDialog = motdbuilder.create();
			motdDialog.show();
		}

		// Each picker gets the id that onDismiss switches on, plus a title. All pickers except the
		// time-machine picker also report cancels, which onCancel turns into a skipped dismiss.
		timeMachineDialog = new DateDialog(ObWheel.this, R.id.tm_timemachine, R.string.tm_timemachine);
		timeMachineDialog.setOnDismissListener(this);

		usDialog = new DateDialog(ObWheel.this, R.id.us_ultrasound, R.string.t_us);
		usDialog.setOnDismissListener(this);
		usDialog.setOnCancelListener(this);

		ivfDialog = new DateDialog(ObWheel.this, R.id.ivf_transfer, R.string.t_ivflong);
		ivfDialog.setOnDismissListener(this);
		ivfDialog.setOnCancelListener(this);

		conceptionDialog = new DateDialog(ObWheel.this, R.id.out_conception, R.string.t_conception);
		conceptionDialog.setOnDismissListener(this);
		conceptionDialog.setOnCancelListener(this);

		lmpDialog = new DateDialog(ObWheel.this, R.id.out_lmp, R.string.t_lmp);
		lmpDialog.setOnDismissListener(this);
		lmpDialog.setOnCancelListener(this);

		edcDialog = new DateDialog(ObWheel.this, R.id.out_edc, R.string.t_edc);
		edcDialog.setOnDismissListener(this);
		edcDialog.setOnCancelListener(this);

		tri1Dialog = new DateDialog(ObWheel.this, R.id.out_tri1, R.string.t_endTri1);
		tri1Dialog.setOnDismissListener(this);
		tri1Dialog.setOnCancelListener(this);

		tri2Dialog = new DateDialog(ObWheel.this, R.id.out_tri2, R.string.t_endTri2);
		tri2Dialog.setOnDismissListener(this);
		tri2Dialog.setOnCancelListener(this);

		deliveredDialog = new DateDialog(ObWheel.this, R.id.m_delivered, R.string.m_delivered);
		deliveredDialog.setOnDismissListener(this);
		deliveredDialog.setOnCancelListener(this);

		daysEdit = (EditText) findViewById(R.id.days);
		daysEdit.setOnEditorActionListener(this);

		weeksEdit = (EditText) findViewById(R.id.weeks);
		weeksEdit.setOnEditorActionListener(this);
		// WeeksWatcher receives this activity. The second watcher sets where focus moves right
		// from the days field: to the IVF row while weeks is empty, otherwise to the days field
		// itself.
		weeksEdit.addTextChangedListener(new WeeksWatcher(this));

		weeksEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (weeksEdit.length() < 1) {
					daysEdit.setNextFocusRightId(R.id.ivf_transferrow);
				} else {
					daysEdit.setNextFocusRightId(R.id.days);
				}

			}

		});

		ivfDaysEdit = (EditText) findViewById(R.id.ivf_inputdays);
		ivfDaysEdit.setOnEditorActionListener(this);

		crlEdit = (EditText) findViewById(R.id.crl_inputmm);
		crlEdit.setOnEditorActionListener(this);

		usDaysEdit = (EditText) findViewById(R.id.us_days);
		usDaysEdit.setOnEditorActionListener(this);

		usWeeksEdit = (EditText) findViewById(R.id.us_weeks);
		usWeeksEdit.setOnEditorActionListener(this);
		// Same focus arrangement for the ultrasound weeks and days fields.
		usWeeksEdit.addTextChangedListener(new UsWeeksWatcher(this));

		usWeeksEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				if (usWeeksEdit.length() < 1) {
					usDaysEdit.setNextFocusRightId(R.id.ivf_transferrow);
				} else {
					usDaysEdit.setNextFocusRightId(R.id.us_days);
				}

			}

		});

		tmDaysEdit = (EditText) findViewById(R.id.tm_days);
		tmDaysEdit.setOnEditorActionListener(this);

		tmWeeksEdit = (EditText) findViewById(R.id.tm_weeks);
		tmWeeksEdit.setOnEditorActionListener(this);
		// Same focus arrangement for the time-machine fields.
		tmWeeksEdit.addTextChangedListener(new TmWeeksWatcher(this));

		tmWeeksEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				if (tmWeeksEdit.length() < 1) {
					tmDaysEdit.setNextFocusRightId(R.id.ivf_transferrow);
				} else {
					tmDaysEdit.setNextFocusRightId(R.id.days);
				}

			}

		});

		// Each source row starts with its input collapsed and its output visible; the hints show
		// the empty weeks/days pattern.
		wgaInputBlock = findViewById(R.id.input_wga);
		wgaInputBlock.setVisibility(View.GONE);

		findViewById(R.id.ivf_transferrow).setVisibility(View.VISIBLE);
		ivfInput = findViewById(R.id.ivf_input);
		ivfInput.setVisibility(View.GONE);
		ivfAge = (TextView) findViewById(R.id.ivf_age);

		findViewById(R.id.ivf_transferrow).setOnClickListener(this);

		ivfAge.setHint(getString(R.string.t_ivfage) + "__" + getString(R.string.t_days));

		ivfTransfer = (TextView) findViewById(R.id.ivf_transfer);
		ivfTransfer.setOnClickListener(this);

		findViewById(R.id.us_ultrasoundrow).setVisibility(View.VISIBLE);
		usInput = findViewById(R.id.us_input);
		usInput.setVisibility(View.GONE);
		usWgaOut = (TextView) findViewById(R.id.us_wgaout);

		findViewById(R.id.us_ultrasoundrow).setOnClickListener(this);

		usWgaOut.setHint("__" + getString(R.string.t_weeks) + " __" + getString(R.string.t_days));

		usUltrasound = (TextView) findViewById(R.id.us_ultrasound);
		usUltrasound.setOnClickListener(this);

		outMargin = (TextView) findViewById(R.id.out_margin);
		outMargin.setVisibility(View.GONE);

		findViewById(R.id.crl_row).setVisibility(View.VISIBLE);
		crlInput = findViewById(R.id.crl_input);
		crlInput.setVisibility(View.GONE);
		crlMm = (TextView) findViewById(R.id.crl_mm);

		findViewById(R.id.crl_row).setOnClickListener(this);

		crlMm.setHint("__" + getString(R.string.t_crl_mm));

		crlDate = (TextView) findViewById(R.id.crl_date);
		crlDate.setOnClickListener(this);

		// Shown here but hidden again by resetFields at the end of onCreate, until a CRL is
		// entered.
		findViewById(R.id.crl_calcblock).setVisibility(View.VISIBLE);

		crlSahota = (TextView) findViewById(R.id.crl_Sahota);
		crlSahota.setOnClickListener(this);

		crlRobinson = (TextView) findViewById(R.id.crl_Robinson);
		crlRobinson.setOnClickListener(this);

		crlVerburg = (TextView) findViewById(R.id.crl_Verburg);
		crlVerburg.setOnClickListener(this);

		crlDrumm = (TextView) findViewById(R.id.crl_Drumm);
		crlDrumm.setOnClickListener(this);

		crlEstimate = (TextView) findViewById(R.id.crl_Estimate);
		crlEstimate.setOnClickListener(this);

		findViewById(R.id.tm_timemachinerow).setVisibility(View.VISIBLE);
		tmInput = findViewById(R.id.tm_input);
		tmInput.setVisibility(View.GONE);
		tmWgaOut = (TextView) findViewById(R.id.tm_wgaout);

		tmWgaOut.setOnClickListener(this);

		tmWgaOut.setHint("__" + getString(R.string.t_weeks) + " __" + getString(R.string.t_days));

		tmTimeMachine = (TextView) findViewById(R.id.tm_timemachine);
		tmTimeMachine.setOnClickListener(this);

		tmDir = (TextView) findViewById(R.id.tm_dir);

		editNameButton = (Button) findViewById(R.id.edit_name);
		editNameButton.setOnClickListener(this);
		editNameButton.setFocusable(true);

		wgaRow = findViewById(R.id.row_wga);
		wgaRow.setOnClickListener(this);

		selUs = (TextView) findViewById(R.id.sel_US);
		selUs.setOnClickListener(this);

		selCrl = (TextView) findViewById(R.id.sel_CRL);
		selCrl.setOnClickListener(this);

		selIvf = (TextView) findViewById(R.id.sel_IVF);
		selIvf.setOnClickListener(this);

		bottomButtons = findViewById(R.id.bottomButtons);

		findViewById(R.id.savePt).setOnClickListener(this);
		findViewById(R.id.resetPt).setOnClickListener(this);
		findViewById(R.id.listPts).setOnClickListener(this);
		findViewById(R.id.l_notes).setOnClickListener(this);
		notesOut = (TextView) findViewById(R.id.out_notes);

		notesOut.setOnClickListener(this);

		lmpOut = (TextView) findViewById(R.id.out_lmp);
		conceptionOut = (TextView) findViewById(R.id.out_conception);
		wgaOut = (TextView) findViewById(R.id.out_wga);

		wgaOut.setHint("__" + getString(R.string.t_weeks) + " __" + getString(R.string.t_days));

		edcOut = (TextView) findViewById(R.id.out_edc);

		tri1Out = (TextView) findViewById(R.id.out_tri1);
		tri2Out = (TextView) findViewById(R.id.out_tri2);
		lmpLabel = (TextView) findViewById(R.id.l_lmp);
		edcLabel = (TextView) findViewById(R.id.l_edc);

		lmpLabel.setOnClickListener(this);
		edcLabel.setOnClickListener(this);

		findViewById(R.id.l_wga).setOnClickListener(this);
		findViewById(R.id.l_wga2).setOnClickListener(this);
		findViewById(R.id.l_conception).setOnClickListener(this);
		findViewById(R.id.l_tri1).setOnClickListener(this);
		findViewById(R.id.l_tri2).setOnClickListener(this);

		lmpOut.setOnClickListener(this);
		conceptionOut.setOnClickListener(this);
		edcOut.setOnClickListener(this);
		wgaOut.setOnClickListener(this);
		tri1Out.setOnClickListener(this);
		tri2Out.setOnClickListener(this);
		deliveryOut = (TextView) findViewById(R.id.out_deldate);
		deliveryOut.setOnClickListener(this);
		deliveryToggle = (ToggleButton) findViewById(R.id.l_delivery);
		deliveryToggle.setOnClickListener(this);
		cycleSeek = (SeekBar) findViewById(R.id.len_cycle);

		// Progress 0 to 19 stands for cycles of 21 to 40 days, starting at 7 (28 days); the slider
		// is enabled only when proUnlocked is set.
		cycleSeek.setMax(19);
		cycleSeek.setProgress(7);
		cycleSeek.setOnSeekBarChangeListener(this);
		cycleSeek.setEnabled(proUnlocked);
		cycleLabel = (TextView) findViewById(R.id.l_cycle);
		cycleLabel.setOnClickListener(this);

		lutealSeek = (SeekBar) findViewById(R.id.len_luteal);
		// Progress 0 to 11 stands for 8 to 19 days, starting at 6 (14 days). This class never
		// enables the slider, so the luteal length changes only through loads and resets.
		lutealSeek.setMax(11);
		lutealSeek.setProgress(6);
		lutealSeek.setOnSeekBarChangeListener(this);
		lutealSeek.setEnabled(false);
		lutealLabel = (TextView) findViewById(R.id.l_luteal);
		lutealLabel.setOnClickListener(this);
		findViewById(R.id.extra).setOnClickListener(this);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The floating value box lives in its own translucent window that takes neither focus nor
		// touches; onDestroy removes that window.
		floatBox = (TextView) mInflater.inflate(R.layout.floatbox, null);
		floatBox.setVisibility(View.INVISIBLE);

		updateCycleLabels();

		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		mWindowManager.addView(floatBox, mParams);

		// Starts on the ultrasound source in the blank state. resetFields has to run after every
		// view above is found, since it touches most of them.
		selectSelector(R.id.sel_US);
		findViewById(R.id.us_ultrasoundclump).setVisibility(View.VISIBLE);
		findViewById(R.id.crl_clump).setVisibility(View.GONE);
		findViewById(R.id.ivf_transferrow).setVisibility(View.GONE);

		resetFields();

		// onStart reads the preferences again on every start.
		loadPreferences();

		// Action bar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.n_app_name);
		getDelegate().setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.obwheel);
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Records that the menu has been opened; commit writes the preference synchronously.
		prefs.edit().putBoolean("s_usedMenu", true).commit();

		MenuInflater minflater = getMenuInflater();
		minflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		// the floating box's own window, added in onCreate, goes with the screen
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatBox);
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// The whole body is skipped after a cancel, and the flag is cleared at the end in either
		// case.
		if (!dismissCancelled) {
			long pickedMillis = ObWheel.pickedMillis;
			int pickerId = ObWheel.pickerId;

			// A pickedMillis of 0 means no date was picked, and nothing changes.
			if (pickedMillis != 0) {

				// Each date case clears the other sources, stores the picked date, derives the LMP
				// by inverting its step in calculateFromLmp, then refills the age edits.
				switch (pickerId) {
				case R.id.us_ultrasound:
				case R.id.us_wgaout:
					clearIvfInputs();
					usMillis = pickedMillis;
					setUltrasoundDate(usMillis);
					break;

				case R.id.out_lmp:
					clearAll();
					lmpMillis = pickedMillis;
					calculateFromLmp(lmpMillis);
					refreshWgaFields();
					break;

				case R.id.out_conception:
					clearAll();
					conceptionMillis = pickedMillis;

					// Conception sits 14 days plus the offset after the LMP, so both are taken
					// off.
					final long assumConcLmp = conceptionMillis - 1209600000L - cycleOffsetMillis();

					calculateFromLmp(assumConcLmp);
					refreshWgaFields();
					break;

				case R.id.out_edc:
					clearAll();
					edcMillis = pickedMillis;

					// The due date sits 280 days plus the offset after the LMP.
					final long assumEdcLmp = edcMillis - 24192000000L - cycleOffsetMillis();

					calculateFromLmp(assumEdcLmp);
					refreshWgaFields();
					break;

				case R.id.out_tri1:
					clearAll();
					tri1Millis = pickedMillis;

					// This undoes tri1Millis as computed in calculateFromLmp: 84 days
					// (7257600000 ms) minus one day, plus the cycle offset.
					final long assumt1Lmp = tri1Millis - 7257600000L + 1 * 86400000L
							- cycleOffsetMillis();

					calculateFromLmp(assumt1Lmp);
					refreshWgaFields();
					break;

				case R.id.out_tri2:
					clearAll();
					tri2Millis = pickedMillis;

					// 189 days less one day, undone the same way as the first trimester.
					final long assumt2Lmp = tri2Millis - 16329600000L + 1 * 86400000L
							- cycleOffsetMillis();

					calculateFromLmp(assumt2Lmp);
					refreshWgaFields();
					break;

				case R.id.m_delivered:
					// A delivery date leaves the LMP unchanged and only switches the age row to
					// the age at delivery.
					deliveredMillis = pickedMillis;
					updateDeliveryState();
					break;

				case R.id.tm_timemachine:
					timeMachineMillis = pickedMillis;
					computeTimeMachineWeeks();
					break;

				case R.id.ivf_transfer:
					// The IVF transfer replaces any ultrasound source before its date is applied.
					clearOutputs();
					ivfTransferMillis = pickedMillis;
					updateIvfDisplay();
					break;

				}
			}
		}
		dismissCancelled = false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		switch (v.getId()) {

		case R.id.crl_inputmm:

			if (v.getText().toString().matches("^(\\d*)(\\.+)((\\d*)(\\.*))*")) {
				// Clean up pasted input; keeps only the first decimal point
				v.setText(v.getText().toString().replaceFirst("\\.", "#").replace(".", "").replace("#", "."));
			}
			// An empty field, or a lone dot, is no entry: no result.
			if (!crlEdit.getText().toString().matches(".*\\d.*")) {
				crlMm.setText("");
				findViewById(R.id.crl_calcblock).setVisibility(View.GONE);
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					showInputRow(-1);
				}
				return false;
			}
			// The value is in mm. Each formula gives an age in days, printed with two decimals
			// and, by flooring, as whole weeks+days. For CRL 45 the plain estimate is 87 = 12+3,
			// and the first square-root formula gives 26.643 + 7.822 * 6.708 = 79.11 = 11+2.
			Double result = Double.parseDouble(crlEdit.getText().toString());
			crlMm.setText(result + getString(R.string.t_crl_mm));

			DecimalFormat twoPlaces = new DecimalFormat("#.##");

			Double Sahota = 26.643 + 7.822 * Math.sqrt(result);
			Double Robinson = 23.72 + 8.052 * Math.sqrt(result);
			Double Verburg = Math.pow(Math.E, (1.4653 + 0.001737 * result + 0.2313 * (Math.log(result)))) * 7;
			Double Drumm = (0.374 + (Math.sqrt(Math.pow(0.374, 2) + 0.048 * result))) / 0.024;
			Double Estimate = 42 + result;

			findViewById(R.id.crl_calcblock).setVisibility(View.VISIBLE);
			crlSahota.setText("Sahota: " + twoPlaces.format(Sahota) + " = " + Math.round(Math.floor(Sahota / 7)) + "+" + Math.round(
					Math.floor(Sahota % 7)));
			crlRobinson.setText("Robinson: " + twoPlaces.format(Robinson) + " = " + Math.round(Math.floor(Robinson / 7)) + "+" + Math.round(
					Math.floor(Robinson % 7)));
			crlVerburg.setText("Verburg: " + twoPlaces.format(Verburg) + " = " + Math.round(Math.floor(Verburg / 7)) + "+" + Math.round(
					Math.floor(Verburg % 7)));
			crlDrumm.setText("Drumm: " + twoPlaces.format(Drumm) + " = " + Math.round(Math.floor(Drumm / 7)) + "+" + Math.round(
					Math.floor(Drumm % 7)));
			crlEstimate.setText("Estimate: " + twoPlaces.format(Estimate) + " = " + Math.round(Math.floor(Estimate / 7)) + "+" + Math.round(
					Math.floor(Estimate % 7)));

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				showInputRow(-1);
			}

			// Every branch returns false, so the keyboard's default action for the key still runs.
			return false;
		case R.id.weeks:
		case R.id.days:

			// A typed age replaces any ultrasound or IVF source and recalculates on any editor
			// action.
			clearAll();

			recalcFromInputs(R.id.input_wga);

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				showInputRow(-1);
			}

			return false;

		case R.id.us_weeks:
		case R.id.us_days:

			// The ultrasound fields recalculate only on Done, unlike the plain age fields.
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				setUltrasoundDate(usMillis);

				showInputRow(-1);
			}

			return false;

		case R.id.ivf_inputdays:

			// The IVF age recalculates on any editor action; a blank age counts as 0 days.
			updateIvfDisplay();
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				showInputRow(-1);
			}

			return false;

		case R.id.tm_weeks:
		case R.id.tm_days:

			// Typed weeks move the time-machine date on any editor action.
			computeTimeMachineFromWeeks();
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				showInputRow(-1);
			}

			return false;

		default:
			return false;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_SEARCH:
			// The search key opens the patient list.
			openPatientList();
			return true;

		case KeyEvent.KEYCODE_BACK:
			// Back first leaves a loaded patient by returning to the list, then closes an open
			// input row, and only then moves the task to the back rather than finishing the
			// activity.
			if (editNameButton.getVisibility() == View.VISIBLE) {
				editNameButton.setVisibility(View.GONE);
				openPatientList();
			} else if (wgaInputBlock.getVisibility() == View.VISIBLE
					|| tmInput.getVisibility() == View.VISIBLE
					|| usInput.getVisibility() == View.VISIBLE
					|| ivfInput.getVisibility() == View.VISIBLE
					|| crlInput.getVisibility() == View.VISIBLE) {
				showInputRow(-1);
			} else {

				moveTaskToBack(true);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.m_save:

			savePatient();

			return true;

		case R.id.m_reset: {

			resetFields();

			if (toastEnabled) {
				AppUtils.showToast(this, R.string.toast_reset);
			}

			return true;

		}

		case R.id.m_list:

			openPatientList();

			return true;

		case R.id.m_prefs:

			// Request 303 produces no result handling here; onStart rereads the changed settings
			// when this screen returns.
			startActivityForResult(new Intent(this, Preferences.class),
					303);
			return true;

		case R.id.m_delivered: {
			if (proUnlocked) {
				long startDate;
				if (deliveredMillis == 0) {
					startDate = todayMillis;
				} else {
					startDate = deliveredMillis;
				}
				deliveredDialog.setReferenceDate(startDate);
				deliveredDialog.show();
			} else {
				AppUtils.showToast(appContext, getString(R.string.toast_getpro));
			}
			return true;

		}

		case R.id.m_help: {
			// Help is started from the static appContext with quickhelp false.
			Intent intent = new Intent(appContext, HelpWindow.class);

			Bundle b = new Bundle();
			b.putBoolean("quickhelp", false); 
			intent.putExtras(b);

			appContext.startActivity(intent);

			return true;
		}

		default:
			break;
		}

		return false;

	}

	@Override 
	public void onPause() { 
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

		// Dragging updates only the length and the floating box; results are recalculated once, in
		// onStopTrackingTouch. setProgress calls in resetFields and loadPatient also land here and
		// show the box, and the updateCycleLabels call that follows each of them hides it again.
		floatBox.setVisibility(View.VISIBLE);

		switch (bar.getId()) {

		case R.id.len_cycle:
			// Progress 0 maps to 21 days; 19 maps to 40.
			cycleLength = progress + 21; 
			floatBox.setText("" + cycleLength);
			break;

		case R.id.len_luteal:
			// Progress 0 maps to 8 days; 11 maps to 19.
			lutealLength = progress + 8; 
			floatBox.setText("" + lutealLength);
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// lv_passed is a one-shot flag in shared preferences: when it is set, the patient id
		// stored under _id is loaded and the flag is cleared.
		if (prefs.getBoolean("lv_passed", false)) {
			loadPatient(prefs.getInt("_id", -1));
			prefs.edit().putBoolean("lv_passed", false).commit();
		}

		// The bottom button bar is shown unless the preference turns it off.
		if (prefs.getBoolean("s_bottomButtons", true)) {
			bottomButtons.setVisibility(View.VISIBLE);
		} else {
			bottomButtons.setVisibility(View.GONE);
		}
	}

	@Override 
	public void onStart() {
		super.onStart();

		// Rereading here makes changes from the settings screen take effect when the user comes
		// back.
		loadPreferences();

		// Every id listed must resolve to a TextView (EditText included) in the current layout,
		// since each one is cast and resized below.
		int[] labels = {
				R.id.out_lmp, R.id.out_conception, R.id.out_wga, R.id.out_edc, R.id.out_tri1, R.id.out_tri2,
				R.id.us_wgaout, R.id.l_lmp, R.id.l_conception, R.id.l_wga, R.id.l_wga2, R.id.l_edc,
				R.id.l_tri1, R.id.l_tri2, R.id.days, R.id.weeks, R.id.l_days, R.id.l_weeks,
				R.id.us_days, R.id.us_weeks, R.id.us_l_days, R.id.us_l_weeks,
				R.id.l_cycle, R.id.l_luteal, R.id.tm_l_days, R.id.tm_l_weeks, R.id.tm_days, R.id.tm_weeks,
				R.id.tm_wgaout, R.id.tm_timemachine, R.id.us_ultrasound,
				R.id.l_notes, R.id.out_notes
		};

		for (int i = 0; i < labels.length; i++) {
			TextView l = (TextView) findViewById(labels[i]);
			l.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}

		// Fullscreen is set or cleared on every start, so switching the preference off also takes
		// effect.
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Simple mode swaps in the longer label texts; the other mode restores the short ones.
		if (simpleMode) {
			lmpLabel.setText(getString(R.string.t_lmpLabel));
			((TextView) findViewById(R.id.l_wga)).setText(getString(R.string.t_wgaLabel));
			((TextView) findViewById(R.id.l_wga2)).setText(getString(R.string.t_wgaLabel));

			((TextView) findViewById(R.id.l_tri1)).setText(getString(R.string.t_endTri1Long));
			((TextView) findViewById(R.id.l_tri2)).setText(getString(R.string.t_endTri2Long));

			edcLabel.setText(getString(R.string.t_edcLabel));

		} else {
			lmpLabel.setText(getString(R.string.t_lmp));
			((TextView) findViewById(R.id.l_wga)).setText(getString(R.string.t_wga));
			((TextView) findViewById(R.id.l_wga2)).setText(getString(R.string.t_wga));

			((TextView) findViewById(R.id.l_tri1)).setText(getString(R.string.t_endTri1));
			((TextView) findViewById(R.id.l_tri2)).setText(getString(R.string.t_endTri2));

			edcLabel.setText(getString(R.string.t_edc));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {

		// The box starts out showing the current length before any progress change arrives.
		floatBox.setVisibility(View.VISIBLE);

		switch (bar.getId()) {

		case R.id.len_cycle:
			floatBox.setText("" + cycleLength);
			break;

		case R.id.len_luteal:
			floatBox.setText("" + lutealLength);
			break;

		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Recalculates from the unchanged LMP with the new offset: moving the cycle from 28 to 32
		// days puts the due date 4 days later and lowers today's age by 4 days.
		calculateFromLmp(lmpMillis);

		updateCycleLabels();
	}
}
