/*
 * Dialog button handler whose click has no effect; it keeps a reference to the ObWheel activity
 * but does not use it.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final ObWheel activity;

	NoOpClickListener(final ObWheel obwheel) {
		activity = obwheel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
