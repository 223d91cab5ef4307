/*
 * Each test starts a fresh main screen and reaches settings, the locked lists, help or the extras
 * button through clicks and menu items. It reuses PatientListTest's helpers to build started
 * screens and hand results back. Preference checks call each change listener directly. The
 * password tests compare the stored double hash in the default preferences, and the lock tests
 * chain list, prompt and result. Reorder drags rows with raw touch events, then checks the order
 * string and the rows of the next main screen.
 */
package com.norrirel.medcalc.obwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences, the password and its lock, the reorder screen, help and the extras button.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	ObWheel main;
	SharedPreferences prefs;

	@Before
	public void start() {
		main = TestApp.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(main);
	}

	Preferences openPreferences() {
		shadowOf(main).clickMenuItem(R.id.m_prefs);
		return PatientListTest.opened(main, Preferences.class);
	}

	static boolean change(Preferences settings, String key, String value) {
		Preference preference = settings.findPreference(key);
		// Calls the listener directly: its return value is the verdict, true meaning accept, and
		// any toast or dialog it shows can be checked. The framework's own storing of the value is
		// not involved.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void badDateFormatAndNumbersAreRefusedGoodValuesKept() {
		Preferences settings = openPreferences();
		assertFalse(change(settings, "s_listformatter", "yyyy-qq"));
		assertEquals("Bad date format", ShadowToast.getTextOfLatestToast());
		assertTrue(change(settings, "s_listformatter", "dd.MM.yy"));
		// A number field refuses text that carries a unit, and also refuses an empty value.
		assertFalse(change(settings, "s_passmemory", "2 min"));
		assertEquals("Bad number input", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertFalse(change(settings, "s_textsize", ""));
		assertEquals("Bad number input", ShadowToast.getTextOfLatestToast());
		assertTrue(change(settings, "s_textsize", "18"));

		// An accepted locale asks for a restart, and that dialog's negative button is labelled
		// Restart.
		assertTrue(change(settings, "s_locale", "de"));
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.t_restart), shadowOf(restart).getMessage().toString());
		assertEquals("Restart", restart.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	static void press(Button button) {
		button.performClick();
		PatientListTest.idle();
	}

	/** Types into the password dialog's field and presses its button. */
	static void enter(AlertDialog dialog, String password) {
		View content = shadowOf(dialog).getView();
		// Handles both forms of the password dialog. One is a bare EditText confirmed by the
		// positive button; the other is a layout with the field at child 0 and its own button at
		// child 1.
		if (content instanceof EditText) {
			((EditText) content).setText(password);
			PatientListTest.confirm(dialog);
		} else {
			((EditText) ((LinearLayout) content).getChildAt(0)).setText(password);
			press((Button) ((LinearLayout) content).getChildAt(1));
		}
	}

	@Test
	public void passwordIsSetConfirmedStoredAndCheckedOnRemoval() {
		Preferences settings = openPreferences();
		CheckBoxPreference password = (CheckBoxPreference) settings.findPreference("s_password");
		// Ticking the box opens the password dialog instead of just checking it.
		password.performClick(settings.getPreferenceScreen());
		enter(ShadowAlertDialog.getLatestAlertDialog(), "secret");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm password", shadowOf(confirm).getMessage().toString());
		enter(confirm, "secret");
		assertEquals("passwords match!", ShadowToast.getTextOfLatestToast());
		// The confirm dialog stays open after a match, so it is cancelled here.
		confirm.cancel();
		PatientListTest.idle();
		assertTrue(password.isChecked());
		// The stored value is pbkdf2Hash of the password with 99, hashed again with 198; the
		// password itself is never stored.
		assertEquals(Preferences.pbkdf2Hash(Preferences.pbkdf2Hash("secret", 99), 198), prefs.getString("passwdhash", ""));

		password.performClick(settings.getPreferenceScreen());
		enter(ShadowAlertDialog.getLatestAlertDialog(), "guess");
		// A wrong password leaves the lock on.
		assertEquals("incorrect password", ShadowToast.getTextOfLatestToast());
		assertTrue(password.isChecked());
		password.performClick(settings.getPreferenceScreen());
		// Cancelling the check also leaves the lock on, in the stored preference as well as in the
		// box.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		PatientListTest.idle();
		assertTrue(prefs.getBoolean("s_password", false));
		password.performClick(settings.getPreferenceScreen());
		enter(ShadowAlertDialog.getLatestAlertDialog(), "secret");
		assertEquals("password checks out", ShadowToast.getTextOfLatestToast());
		// Removing the lock needs the right password, and doing so clears s_password.
		assertFalse(prefs.getBoolean("s_password", true));

		// neither the typed password nor its hash is shown, on setting or on a mismatch
		password.performClick(settings.getPreferenceScreen());
		enter(ShadowAlertDialog.getLatestAlertDialog(), "secret");
		assertFalse(ShadowToast.getTextOfLatestToast().contains("secret"));
		// A different entry at the confirm step leaves the box unticked.
		enter(ShadowAlertDialog.getLatestAlertDialog(), "other");
		assertEquals("passwords do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(password.isChecked());
	}

	PatientList openLockedList(String password) {
		PatientList list = PatientListTest.openList(main);
		PasswordPrompt prompt = PatientListTest.opened(list, PasswordPrompt.class);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A null password means pressing the prompt's negative button instead of answering.
		if (password == null) {
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			PatientListTest.idle();
		} else {
			enter(ask, password);
		}
		// The prompt's result goes to the list, which shows rows only when the password matched.
		PatientListTest.handBack(list, prompt);
		return list;
	}

	@Test
	public void listsAskForTheSetPasswordAndRememberIt() {
		PatientListTest.insert(main, "Ann", 0, 0);
		// Stores the same double hash the password dialog writes, so secret unlocks, and sets 60
		// in s_passmemory.
		prefs.edit().putBoolean("s_password", true).putString("s_passmemory", "60")
				.putString("passwdhash", Preferences.pbkdf2Hash(Preferences.pbkdf2Hash("secret", 99), 198)).commit();

		assertEquals(0, openLockedList("guess").getListView().getCount());
		assertEquals(0, openLockedList(null).getListView().getCount());
		assertEquals(1, openLockedList("secret").getListView().getCount());

		PatientList again = PatientListTest.openList(main);
		// Within the remembered time, opening the list starts no prompt.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		assertEquals(1, again.getListView().getCount());

		// Moves the clock 61 seconds ahead, past the 60 in s_passmemory, so the delivered list
		// asks for the password again.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 61000);
		shadowOf(again).clickMenuItem(R.id.m_dellist);
		PatientListDelivered delivered = PatientListTest.opened(again, PatientListDelivered.class);
		assertEquals(PasswordPrompt.class.getName(),
				shadowOf(delivered).getNextStartedActivity().getComponent().getClassName());
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event time and down time are both the current time, and the final 0 is the meta
		// state.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	ListView openReorder() {
		Preferences settings = openPreferences();
		settings.findPreference("s_reorder").performClick(settings.getPreferenceScreen());
		return PatientListTest.opened(settings, DnDListActivity.class).getListView();
	}

	static boolean ticked(ListView rows, int position) {
		// getChildAt counts only visible children, which line up with positions while the list is
		// scrolled to its top.
		return ((CheckBox) rows.getChildAt(position).findViewById(R.id.dragCheck)).isChecked();
	}

	@Test
	public void reorderByHandleAndSwitchOffChangeTheNextMainScreen() {
		ListView rows = openReorder();
		View first = rows.getChildAt(0);
		View third = rows.getChildAt(2);
		// Presses at x 5 on the middle of the first row and lifts on the middle of the third. With
		// no move events between, the drop moves row 0 to place 2, giving the order 1;2;0.
		touch(rows, MotionEvent.ACTION_DOWN, 5, first.getTop() + first.getHeight() / 2f);
		touch(rows, MotionEvent.ACTION_UP, 5, third.getTop() + third.getHeight() / 2f);
		assertEquals("1;2;0;3;4;5;6;7;8;9;10;11;12;13", prefs.getString("roworder_0", ""));
		// restartPending is set because the new order only applies to a main screen started
		// afterwards.
		assertTrue(Preferences.restartPending);
		PatientListTest.idle();

		// row 1 now shows the CRL row; its checkbox switches it off
		rows.getChildAt(1).findViewById(R.id.dragCheck).performClick();
		assertFalse(prefs.getBoolean("on_CRL", true));

		// A new main screen reads roworder_0, and child k + 1 holds row type order[k]. So US sits
		// at child 1, CRL at child 2 (hidden) and IVF at child 3.
		main = TestApp.start();
		ViewGroup area = main.findViewById(R.id.listarea);
		assertTrue(area.getChildAt(1).findViewById(R.id.us_ultrasoundclump) != null);
		assertTrue(area.getChildAt(2).findViewById(R.id.crl_clump) != null);
		assertEquals(View.GONE, area.getChildAt(2).getVisibility());
		assertTrue(area.getChildAt(3).findViewById(R.id.ivf_transferrow) != null);

		// reopened, each row's box is its own: CRL off, the IVF row below it on
		rows = openReorder();
		// Position 1 now shows CRL, unticked, and position 2 shows the IVF row, still ticked.
		assertFalse(ticked(rows, 1));
		assertTrue(ticked(rows, 2));
	}

	@Test
	public void helpShowsIndexAndBackStepsBackThenMenuBackCloses() {
		shadowOf(main).clickMenuItem(R.id.m_help);
		HelpWindow help = PatientListTest.opened(main, HelpWindow.class);
		WebView page = help.findViewById(R.id.wv1);
		assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());

		// a link followed in the page
		shadowOf(page).setCanGoBack(true);
		// With canGoBack true, the back key moves the page back once and leaves the help screen
		// open.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(help.isFinishing());

		// Menu item id 1 closes help.
		shadowOf(help).clickMenuItem(1);
		assertTrue(help.isFinishing());
	}

	@Test
	public void extrasButtonLaunchesTheInstalledExtrasApp() {
		String extras = "com.norrirel.medcalc.obwheel.extras";
		main.findViewById(R.id.extra).performClick();
		// Without the extras package installed, the click starts nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		PackageInfo info = new PackageInfo();
		info.packageName = extras;
		// Installs the package together with a launcher activity, and the next click starts an
		// activity in that package.
		shadowOf(main.getPackageManager()).installPackage(info);
		ComponentName activity = new ComponentName(extras, extras + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, launcher);
		main.findViewById(R.id.extra).performClick();
		assertEquals(extras, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}
}
