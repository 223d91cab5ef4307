/*
 * Each test starts a fresh main screen, often writes rows straight into the provider, and then
 * drives the screens through clicks, menu items, dialogs and list taps. rows() reads the table
 * back in insert order. openList clicks the list button and builds PatientList, tap and longPress
 * act on one row, and handBack returns a finished list's choice so the main screen loads that
 * patient. The delivered list hands back twice: first to the patient list, then on to the main
 * screen. Export, delete-all and import work on real files in the public Downloads folder or in a
 * temp file.
 */
package com.norrirel.medcalc.obwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Saving from the main screen, the patient list, its menu and the delivered list, driven through
 * the screens; each started screen is built from the intent the app sent, and each result handed
 * back to the screen that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientListTest {

	/**
	 * One day in milliseconds, used to place EDCs and delivery dates relative to now.
	 */
	static final long DAY = 86400000L;
	ObWheel main;

	@Before
	public void start() {
		main = TestApp.start();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Uri insert(String name, long edc, long delivered) {
		return insert(main, name, edc, delivered);
	}

	/**
	 * Writes a full row through the provider, bypassing the screens. A delivered value of 0 keeps
	 * a patient off the delivered list, as the last test shows with Al.
	 */
	static Uri insert(ObWheel main, String name, long edc, long delivered) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		row.put("edc", edc);
		row.put("len_cycle", 28);
		row.put("notes", "");
		row.put("us_date", 0);
		row.put("us_wga", 0);
		row.put("delivered", delivered);
		return main.getContentResolver().insert(ObWheelContract.Patients.CONTENT_URI, row);
	}

	Cursor rows() {
		// Sorting by _id returns rows in insert order, whatever sort the list screen uses.
		return main.getContentResolver().query(ObWheelContract.Patients.CONTENT_URI, null, null, null, "_id");
	}

	void enterAge(String weeks) {
		// Clicking the age row brings up its weeks field. The Done action makes the screen take
		// the value, and after that save has dates to store.
		main.findViewById(R.id.row_wga).performClick();
		((EditText) main.findViewById(R.id.weeks)).setText(weeks);
		((TextView) main.findViewById(R.id.weeks)).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Builds the screen that the caller started last, from the intent it sent. */
	static <T extends Activity> T opened(Activity caller, Class<T> screen) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
		// the next start and never the same one twice.
		Intent sent = shadowOf(caller).getNextStartedActivity();
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		// setup runs create, start and resume on the intent the caller sent, so the screen sees
		// the extras that were put in it.
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/** Hands the finished screen's result back to the caller, as Android does. */
	static void handBack(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// Robolectric matches the finished screen's own intent to the request code the caller
		// used, then delivers the result code and data to onActivityResult.
		shadowOf(caller).receiveResult(finished.getIntent(),
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Runs anything the result handler posted to the main looper before the caller is checked.
		idle();
	}

	PatientList openList() {
		return openList(main);
	}

	static PatientList openList(ObWheel main) {
		main.findViewById(R.id.listPts).performClick();
		return opened(main, PatientList.class);
	}

	static void tap(ListActivity list, int position) {
		ListView view = list.getListView();
		// Passes no view but gives the adapter's real id for the row, as a real tap would.
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		idle();
	}

	static AlertDialog longPress(ListActivity list, int position) {
		ListView view = list.getListView();
		// Calls the long-click listener directly and gives the position as the id too. The
		// listener must show its menu right away for getLatestAlertDialog to return it.
		view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String rowText(ListActivity list, int position) {
		ListView view = list.getListView();
		// Asks the adapter for a fresh row view and reads its name and date fields, so the text
		// matches what the row would show even off screen.
		PatientRowView row = (PatientRowView) view.getAdapter().getView(position, null, view);
		return row.nameView.getText() + " " + row.dateView.getText();
	}

	static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	String date(long millis) {
		// Uses the app's own date pattern, so the result can be compared with what the main screen
		// prints for an EDC.
		return new SimpleDateFormat(main.getString(R.string.formatDate)).format(new Date(millis));
	}

	@Test
	public void saveStoresANewRowAndABlankNameIsRefused() {
		// With no dates entered, save only shows a toast, yet it still starts the patient list.
		// That intent is taken off the queue on the next line.
		shadowOf(main).clickMenuItem(R.id.m_save);
		assertEquals("No dates to save", ShadowToast.getTextOfLatestToast());
		assertEquals(PatientList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		enterAge("10");
		shadowOf(main).clickMenuItem(R.id.m_save);
		// The save dialog is confirmed with its name left empty, so a toast refuses it and no list
		// is started.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Enter a name for this patient", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.savePt).performClick();
		// The name dialog's view is an EditText, and the spaces around Ann are trimmed before the
		// name is stored.
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText(" Ann ");
		confirm(save);
		PatientList list = opened(main, PatientList.class);

		Cursor saved = rows();
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertEquals("Ann", saved.getString(saved.getColumnIndex("name")));
		// The stored edc equals what the main screen printed for the entered age of 10 weeks.
		assertEquals(TestApp.text(main.getWindow().getDecorView(), R.id.out_edc),
				date(saved.getLong(saved.getColumnIndex("edc"))));
		assertEquals(1, list.getListView().getCount());
	}

	@Test
	public void listFollowsTheSortPreferenceAndATapLoadsThePatient() {
		long now = System.currentTimeMillis();
		// Al comes before Bea by name, but Bea has the earlier EDC, so the first row shows which
		// order the list used.
		insert("Bea", now + 100 * DAY, 0);
		insert("Al", now + 200 * DAY, 0);
		PatientList list = openList();
		assertEquals("Al 11w2d", rowText(list, 0));

		// Writes s_sort into the default preferences file, which uses the name PreferenceManager
		// gives it. commit makes the value visible to the list opened next.
		main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit().putString("s_sort", "1").commit();
		list = openList();
		assertEquals("Bea 25w4d", rowText(list, 0));

		// The tap finishes the list with Bea as its result, and only handBack makes the main
		// screen load her.
		tap(list, 0);
		handBack(main, list);
		assertEquals("Loaded Bea", ShadowToast.getTextOfLatestToast());
		assertEquals("Update Bea", TestApp.text(main.getWindow().getDecorView(), R.id.edit_name));
		assertEquals(date(now + 100 * DAY), TestApp.text(main.getWindow().getDecorView(), R.id.out_edc));
	}

	@Test
	public void updateChangesTheLoadedRowInsteadOfAddingOne() {
		insert("Ann", System.currentTimeMillis(), 0);
		PatientList list = openList();
		tap(list, 0);
		handBack(main, list);

		enterAge("20");
		// After a load, the name button reads Update and writes to the loaded row; its dialog is
		// confirmed as it opens.
		main.findViewById(R.id.edit_name).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		opened(main, PatientList.class);

		assertEquals("Patient updated", ShadowToast.getTextOfLatestToast());
		Cursor saved = rows();
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertEquals(TestApp.text(main.getWindow().getDecorView(), R.id.out_edc),
				date(saved.getLong(saved.getColumnIndex("edc"))));
	}

	@Test
	public void longPressEditLoadsAndDeleteRemovesThatRowOnly() {
		insert("Al", System.currentTimeMillis(), 0);
		insert("Bea", System.currentTimeMillis(), 0);
		PatientList list = openList();
		// Menu item 1 deletes the pressed row, so Al at position 0 goes and Bea stays.
		shadowOf(longPress(list, 0)).clickOnItem(1);
		idle();
		Cursor left = rows();
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("Bea", left.getString(left.getColumnIndex("name")));

		// Menu item 0 on the remaining row loads it, which finishes the list with Bea as its
		// result.
		shadowOf(longPress(list, 0)).clickOnItem(0);
		idle();
		handBack(main, list);
		assertEquals("Update Bea", TestApp.text(main.getWindow().getDecorView(), R.id.edit_name));
	}

	File downloads() {
		// Robolectric reports storage as unmounted unless told otherwise. The public Downloads
		// folder is also created so files can be written into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return dir;
	}

	@Test
	public void exportAsksForStorageThenWritesTheRowsAndNotifies() throws Exception {
		File dir = downloads();
		insert("Ann", 0, 0);
		PatientList list = openList();
		shadowOf(list).clickMenuItem(R.id.m_export);
		// Without the permission, export only asks for it and writes nothing yet.
		assertEquals(PatientList.STORAGE_PERMISSION_REQUEST, shadowOf(list).getLastRequestedPermission().requestCode);

		shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not answer permission requests by itself, so the grant is recorded and
		// the callback is called by hand. That call runs the export.
		list.onRequestPermissionsResult(PatientList.STORAGE_PERMISSION_REQUEST,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

		assertTrue(DbExport.exportFileName.startsWith("obwheelDB_"));
		String json = new String(Files.readAllBytes(new File(dir, DbExport.exportFileName).toPath()));
		// Values are written as JSON strings, numbers included, as len_cycle 28 shows.
		assertTrue(json, json.startsWith("[{") && json.contains("\"name\":\"Ann\"") && json.contains("\"len_cycle\":\"28\""));
		NotificationManager notices = list.getSystemService(NotificationManager.class);
		// The export posts its notification under id 2.
		assertEquals("Patient List Exported",
				shadowOf(notices).getNotification(2).extras.getString("android.title"));
	}

	@Test
	public void deleteAllBacksUpFirstThenRemovesEveryRow() throws Exception {
		File dir = downloads();
		insert("Al", System.currentTimeMillis(), 0);
		insert("Bea", System.currentTimeMillis(), 0);
		PatientList list = openList();
		shadowOf(list).clickMenuItem(R.id.m_deleteall);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// a first use only asks for storage, and keeps the rows
		assertEquals(PatientList.STORAGE_PERMISSION_REQUEST, shadowOf(list).getLastRequestedPermission().requestCode);
		assertEquals(2, rows().getCount());

		shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		list.onRequestPermissionsResult(PatientList.STORAGE_PERMISSION_REQUEST,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// a backup file that can't be opened is reported, and nothing is deleted: folders hold the
		// names of the next seconds' backups
		SimpleDateFormat name = new SimpleDateFormat("'obwheelDB'_yyyy-MM-dd_HHmmss'.json'");
		// Clears earlier files so only the folders made below can block the new backup's name.
		for (File file : dir.listFiles()) file.delete();
		File[] taken = new File[10];
		// Ten folders cover the current second and the nine after it, which leaves time for the
		// test to reach the backup.
		for (int s = 0; s < taken.length; s++) {
			taken[s] = new File(dir, name.format(new Date(System.currentTimeMillis() + s * 1000L)));
			taken[s].mkdir();
		}
		shadowOf(list).clickMenuItem(R.id.m_deleteall);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("File not saved. Try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().getCount());

		// With the folders gone the backup can be written, and only after that are all rows
		// deleted.
		for (File folder : taken) folder.delete();
		shadowOf(list).clickMenuItem(R.id.m_deleteall);
		confirm(ShadowAlertDialog.getLatestAlertDialog());

		// exportFileName names the backup just written, and it holds both rows that were deleted
		// afterwards.
		String backup = new String(Files.readAllBytes(new File(dir, DbExport.exportFileName).toPath()));
		assertTrue(backup.contains("\"name\":\"Al\"") && backup.contains("\"name\":\"Bea\""));
		assertEquals(0, rows().getCount());
		assertEquals(0, list.getListView().getCount());
	}

	Intent pickFile(PatientList list) {
		shadowOf(list).clickMenuItem(R.id.m_import);
		// The import menu starts a file chooser for a result with request code 919, and
		// receiveResult below must be answered with that same intent.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(919, pick.requestCode);
		return pick.intent;
	}

	@Test
	public void importInsertsTheRowsOfThePickedXmlFile() throws Exception {
		PatientList list = openList();
		File xml = File.createTempFile("patients", ".xml");
		Files.write(xml.toPath(), ("<patients>"
				+ "<row><_id>4</_id><name>Al</name><edc>1700000000000</edc><len_cycle>30</len_cycle>"
				+ "<len_luteal>14</len_luteal><notes>twins</notes></row>"
				+ "<row><_id>5</_id><name>Bea</name><edc>1710000000000</edc><delivered>1705000000000</delivered></row>"
				+ "</patients>").getBytes());
		// Answers the chooser with the temp file's URI, as Android does after the user picks a
		// file.
		shadowOf(list).receiveResult(pickFile(list), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));

		assertEquals("2 records imported.", ShadowToast.getTextOfLatestToast());
		Cursor imported = rows();
		assertEquals(2, imported.getCount());
		imported.moveToFirst();
		assertEquals("Al", imported.getString(imported.getColumnIndex("name")));
		assertEquals(30, imported.getInt(imported.getColumnIndex("len_cycle")));
		assertEquals("twins", imported.getString(imported.getColumnIndex("notes")));

		// A file whose row holds only name and edc is refused, and nothing from it is inserted.
		Files.write(xml.toPath(), "<patients><row><name>Cy</name><edc>0</edc></row></patients>".getBytes());
		shadowOf(list).receiveResult(pickFile(list), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
		assertTrue(ShadowToast.showedToast("Incorrect xml data format"));
		assertEquals(2, rows().getCount());

		// Clears the toast record so the next check cannot see the earlier refusal.
		ShadowToast.reset();
		// Plain text that is not XML gets the same refusal.
		Files.write(xml.toPath(), "Al, 2024-03-01".getBytes());
		shadowOf(list).receiveResult(pickFile(list), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
		assertEquals("Incorrect xml data format", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().getCount());
	}

	@Test
	public void deliveredListShowsDeliveredRowsByDateAndATapLoadsOnTheMainScreen() {
		long now = System.currentTimeMillis();
		insert("Al", now, 0);
		// Bea was delivered 2 days ago and Cy 9 days ago. Al has 0 and is left out, and Cy,
		// delivered earlier, is listed first.
		insert("Bea", now, now - 2 * DAY);
		insert("Cy", now, now - 9 * DAY);
		PatientList list = openList();
		shadowOf(list).clickMenuItem(R.id.m_dellist);
		PatientListDelivered delivered = opened(list, PatientListDelivered.class);

		assertEquals(2, delivered.getListView().getCount());
		assertTrue(rowText(delivered, 0).startsWith("Cy "));
		assertTrue(rowText(delivered, 1).startsWith("Bea "));

		// Menu item 1 deletes Cy, which leaves two rows in the table and puts Bea at position 0.
		shadowOf(longPress(delivered, 0)).clickOnItem(1);
		idle();
		assertEquals(2, rows().getCount());

		shadowOf(delivered).clickMenuItem(R.id.m_help);
		assertEquals(HelpWindow.class.getName(), shadowOf(delivered).getNextStartedActivity().getComponent().getClassName());

		tap(delivered, 0);
		// The delivered list's result goes to the patient list, which passes it on to the main
		// screen. There Bea is loaded and the delivery date row is shown.
		handBack(list, delivered);
		handBack(main, list);
		assertEquals("Update Bea", TestApp.text(main.getWindow().getDecorView(), R.id.edit_name));
		assertTrue(main.findViewById(R.id.r_deldate).isShown());
	}
}
