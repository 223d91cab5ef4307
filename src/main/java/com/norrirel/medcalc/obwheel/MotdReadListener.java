package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ObWheel$4 implements DialogInterface.OnClickListener {
	private final SharedPreferences val$preferences;
	private final int val$motd_1;

	ObWheel$4(final SharedPreferences preferences, final int motd_1) {
		val$preferences = preferences;
		val$motd_1 = motd_1;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Records the shown message number so the same message is not shown again.
		val$preferences.edit().putInt("s_readMOTD", val$motd_1).commit();
		dialog.cancel();
	}
}
