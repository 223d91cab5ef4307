package com.norrirel.medcalc.obwheel;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class ObWheel$1 implements OnCompleteListener<Void> {
    final ObWheel this$0;

	ObWheel$1(final ObWheel obwheel) {
		this$0 = obwheel;
	}

	/**
	 * Success callback with nothing to do on completion.
	 */
	@Override
	public void onComplete(@NonNull Task<Void> task) {
	}
}
