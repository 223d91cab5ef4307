package com.norrirel.medcalc.obwheel;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the tests: Android starts FirebaseInitProvider before the first activity,
 * Robolectric does not. Then the app is launched from its MAIN/LAUNCHER intent, as a user starts
 * it, with the about dialog closed.
 */
final class TestApp {

	static ActivityController<ObWheel> launch() {
		// a device's clock shows today; Robolectric's starts near 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(ObWheel.class, intent).setup();
	}

	static ObWheel start() {
		ObWheel main = launch().get();
		if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
		return main;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
