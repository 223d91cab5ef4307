package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.widget.EditText;

final class ObWheel$10 implements DialogInterface.OnClickListener {
	final ObWheel this$0;
	private final EditText val$notesTe_;

	ObWheel$10(final ObWheel obwheel, final EditText notesTe_) {
		this$0 = obwheel;
		val$notesTe_ = notesTe_;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Copies the dialog's edited text into the main notes field only when this button is
		// pressed.
		this$0.notesOut.setText(val$notesTe_.getText());
	}
}
