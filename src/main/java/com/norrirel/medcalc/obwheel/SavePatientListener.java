/*
 * Dialog button handler that saves the current pregnancy dates under a name by starting
 * PatientList for a result with request code 606. It trims the typed name and rejects blank ones,
 * optionally with a toast. It then packs the activity's dates, cycle lengths and notes, plus
 * ultrasound and delivery data when present, into the intent extras.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.norrirel.util.AppUtils;

final class SavePatientListener implements DialogInterface.OnClickListener {
	final ObWheel activity;
	private final EditText nameEdit;
	private final boolean noCalc;

	SavePatientListener(final ObWheel obwheel, final EditText nameEdit) {
		activity = obwheel;
		this.nameEdit = nameEdit;
		noCalc = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = nameEdit.getText().toString();
		name = name.trim();
		// A name made only of spaces trims to empty and is rejected here, so PatientList is never
		// started without a name.
		if (name.length() <= 0) {
			if (activity.toastEnabled) AppUtils.toast(activity.getApplicationContext(), R.string.toast_entername);
			return;
		}
		
		Intent intent = new Intent(activity.getApplicationContext(), PatientList.class);
		Bundle b = new Bundle();
		b.putLong("edc", activity.edcMillis);
		b.putInt("len_cycle", activity.cycleLength);
		b.putInt("len_luteal", activity.lutealLength);
		b.putString("name", name);
		// Ultrasound values are sent only as a pair, and only when both are positive.
		if (activity.usMillis > 0 && activity.usWga > 0) {
			b.putLong("us_date", activity.usMillis);
			b.putInt("us_wga", activity.usWga);
		}
		if (activity.deliveredMillis != 0)
			b.putLong("delivered", activity.deliveredMillis);
		b.putString("notes", activity.notesOut.getText().toString());

		// Every request from this listener carries an _id of -1 and nocalc set to false.
		b.putInt("_id", -1);
		b.putBoolean("nocalc", noCalc);

		intent.putExtras(b);
		activity.startActivityForResult(intent, 606);
	}
}
