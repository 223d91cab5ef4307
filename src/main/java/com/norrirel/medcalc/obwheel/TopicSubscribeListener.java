/*
 * Completion callback for a Task with no result value, holding the ObWheel activity; onComplete
 * does nothing, whether the task succeeded or failed.
 */
package com.norrirel.medcalc.obwheel;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class TopicSubscribeListener implements OnCompleteListener<Void> {
    final ObWheel activity;

	TopicSubscribeListener(final ObWheel obwheel) {
		activity = obwheel;
	}

	@Override
	public void onComplete(@NonNull Task<Void> task) {
	}
}
