/*
 * Text watcher for a weeks field that moves focus to ObWheel's tmDaysEdit once exactly two
 * characters are entered, so a two-digit week count leads straight into the days entry.
 */
package com.norrirel.medcalc.obwheel;

import android.text.Editable;
import android.text.TextWatcher;

final class TmWeeksWatcher implements TextWatcher {
	final ObWheel activity;

	TmWeeksWatcher(final ObWheel obwheel) {
		activity = obwheel;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires only at length two; a one-digit entry leaves focus where it is.
		if (s.length() == 2) {
			activity.tmDaysEdit.requestFocus();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
