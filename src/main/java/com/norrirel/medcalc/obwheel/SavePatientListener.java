package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.norrirel.util.AppUtils;

final class ObWheel$3 implements DialogInterface.OnClickListener {
	final ObWheel this$0;
	private final EditText val$nameEdit;
	private final boolean val$noCalc;

	ObWheel$3(final ObWheel obwheel, final EditText nameEdit) {
		this$0 = obwheel;
		val$nameEdit = nameEdit;
		val$noCalc = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = val$nameEdit.getText().toString();
		name = name.trim();
		// A name that is blank after trimming is refused, and the dialog gives a toast only when
		// toasts are enabled.
		if (name.length() <= 0) {
			if (this$0.toastEnabled) AppUtils.toast(this$0.getApplicationContext(), R.string.toast_entername);
			return;
		}
		
		Intent intent = new Intent(this$0.getApplicationContext(), PatientList.class);
		Bundle b = new Bundle();
		b.putLong("edc", this$0.edcMillis);
		b.putInt("len_cycle", this$0.cycleLength);
		b.putInt("len_luteal", this$0.lutealLength);
		b.putString("name", name);
		// Ultrasound data is sent only when both date and gestational age are positive.
		if (this$0.usMillis > 0 && this$0.usWga > 0) {
			b.putLong("us_date", this$0.usMillis);
			b.putInt("us_wga", this$0.usWga);
		}
		if (this$0.deliveredMillis != 0)
			b.putLong("delivered", this$0.deliveredMillis);
		b.putString("notes", this$0.notesOut.getText().toString());

		// An id of -1 marks a new patient entry.
		b.putInt("_id", -1);
		b.putBoolean("nocalc", val$noCalc);

		intent.putExtras(b);
		// Request code 606 identifies this result in the calling activity.
		this$0.startActivityForResult(intent, 606);
	}
}
