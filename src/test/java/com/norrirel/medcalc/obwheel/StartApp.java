/*
 * Launches the app under Robolectric as a device would and reports what shows. start sets the
 * clock, initialises Firebase, resolves the launcher class from the launch intent and brings the
 * activity up. It then renders the decor view to a PNG and walks the view tree. Last it reports
 * the latest dialog if one is still showing.
 */
package com.norrirel.medcalc.obwheel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part (Android runs FirebaseInitProvider before the first activity;
 * Robolectric does not), launches the manifest's MAIN/LAUNCHER activity, draws its screen into
 * target/screen.png and prints the texts on screen. Run by the README's start command, not by the
 * test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// a device's clock shows today; Robolectric's starts near 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// forName returns Class<?>, so the cast to an Activity class is unchecked; the class comes
		// from the resolved component, so the launched activity follows the manifest.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, resume and makes the activity visible, so its views are laid
		// out and sized before drawing.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// At xhdpi (density 2), the w360dp-h640dp qualifiers give a 720 by 1280 pixel screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + "; picture in target/screen.png");
		printTexts(screen);
		// The latest dialog may already have been dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog open: " + shadowTitle(dialog));
		}
	}

	private static String shadowTitle(Dialog dialog) {
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
	}

	private static void printTexts(View view) {
		// A view that is INVISIBLE or GONE is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Buttons are TextViews, so their labels print too; empty texts are left out.
			if (text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
