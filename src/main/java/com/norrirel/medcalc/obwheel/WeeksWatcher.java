package com.norrirel.medcalc.obwheel;

import android.text.Editable;
import android.text.TextWatcher;

final class ObWheel$6 implements TextWatcher {
	final ObWheel this$0;

	ObWheel$6(final ObWheel obwheel) {
		this$0 = obwheel;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Two typed characters fill the weeks field, so focus moves on to the days field.
		if (s.length() == 2) {
			this$0.daysEdit.requestFocus();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int _start, int _count,
			int _after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int _start, int _before,
			int _count) {
	}
}
