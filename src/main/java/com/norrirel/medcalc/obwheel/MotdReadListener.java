/*
 * Dialog button handler that records which message of the day was read, saving its number under
 * "s_readMOTD" in the given preferences and then cancelling the dialog.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class MotdReadListener implements DialogInterface.OnClickListener {
	private final SharedPreferences preferences;
	private final int motdNumber;

	MotdReadListener(final SharedPreferences preferences, final int motdNumber) {
		this.preferences = preferences;
		this.motdNumber = motdNumber;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// commit writes synchronously, so the number is stored before the dialog is cancelled.
		preferences.edit().putInt("s_readMOTD", motdNumber).commit();
		dialog.cancel();
	}
}
