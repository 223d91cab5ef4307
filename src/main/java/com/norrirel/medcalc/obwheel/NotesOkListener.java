/*
 * Dialog button handler that copies the text typed into the notes editor into the ObWheel
 * activity's notesOut view when the button is pressed.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.widget.EditText;

final class NotesOkListener implements DialogInterface.OnClickListener {
	final ObWheel activity;
	private final EditText notesEdit;

	NotesOkListener(final ObWheel obwheel, final EditText notesEdit) {
		activity = obwheel;
		this.notesEdit = notesEdit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.notesOut.setText(notesEdit.getText());
	}
}
