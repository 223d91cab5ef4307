package com.norrirel.medcalc.obwheel;

final class ObWheel$5 implements com.google.android.gms.g.c<Void> {
	final ObWheel this$0;

	ObWheel$5(final ObWheel obwheel) {
		this$0 = obwheel;
	}

	/**
	 * Success callback with nothing to do on completion.
	 */
	@Override
	public void a() {
	}
}
