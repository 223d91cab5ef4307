/*
 * Launches the main screen the way the launcher does. It checks the toolbar title, the order of
 * the rows, the notification channel created at start, and that the about dialog appears on the
 * first launch but not again once dismissed.
 */
package com.norrirel.medcalc.obwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startsFromLauncherWithRowsInDefaultOrderAndAboutOncePerVersion() {
		ObWheel main = TestApp.launch().get();

		assertEquals("ObWheel", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
		// the selectors come first, then row type i at place i + 1 for the default order 0;1;...;13
		int[] rowIds = {R.id.ivf_transferrow, R.id.us_ultrasoundclump, R.id.crl_clump, R.id.l_lmp,
				R.id.row_conception, R.id.row_tri1, R.id.row_tri2, R.id.l_edc, R.id.r_deldate,
				R.id.tm_timemachinerow, R.id.row_wga, R.id.ob_notes, R.id.sliders, R.id.extradata};
		ViewGroup rows = main.findViewById(R.id.listarea);
		// The list holds one more child than the 14 row types because the selectors take child 0.
		assertEquals(rowIds.length + 1, rows.getChildCount());
		assertNotNull(rows.getChildAt(0).findViewById(R.id.sel_US));
		for (int i = 0; i < rowIds.length; i++) {
			assertNotNull("row type " + i, rows.getChildAt(i + 1).findViewById(rowIds[i]));
		}
		assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel(main.getString(R.string.notify)));

		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The negative button dismisses the about dialog, and idling the looper lets the dismissal
		// finish before the dialog record is cleared.
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.reset();
		// After reset, getLatestDialog only sees a dialog this second launch shows, so the check
		// covers just this launch.
		TestApp.launch();
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}
}
