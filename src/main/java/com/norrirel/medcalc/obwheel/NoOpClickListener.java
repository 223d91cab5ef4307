package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;

final class ObWheel$9 implements DialogInterface.OnClickListener {
    final ObWheel this$0;

	ObWheel$9(final ObWheel obwheel) {
		this$0 = obwheel;
	}

	/**
	 * Leaves dismissal to the dialog itself.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
