/*
 * Feeds push messages straight to the app's messaging service and sends provider calls through the
 * app's ContentResolver, then checks what comes out. received() builds the service, hands it one
 * message and returns every notification posted so far. opens() reads the address a notification's
 * tap would open. The upgrade test writes an old-schema database file before the provider first
 * opens it, so that first query has to migrate the file.
 */
package com.norrirel.medcalc.obwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What other apps and the system use: push messages handed to the messaging service as
 * Android's Firebase client hands them, and the patients content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ForOtherAppsTest {

	Context app = RuntimeEnvironment.getApplication();

	Notification[] received(RemoteMessage message) {
		// Robolectric creates the service, and onMessageReceived is called by hand, as the
		// Firebase client would call it after a push arrives.
		Robolectric.setupService(FirebaseMessaging.class).onMessageReceived(message);
		// The shadow NotificationManager keeps every notification posted in this test, so a length
		// of zero means the message posted nothing.
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
	}

	static String opens(Notification notification) {
		// The content PendingIntent keeps the Intent it wraps, and that intent's data string is
		// the address a tap opens.
		return shadowOf(notification.contentIntent).getSavedIntent().getDataString();
	}

	@Test
	public void dataMessageNotifiesWithItsLink() {
		// A data message carries plain key-value pairs: link gives the notification's target,
		// title its title and message its text.
		Notification[] shown = received(new RemoteMessage.Builder("to").addData("link", "https://example.org/news")
				.addData("title", "New version").addData("message", "Now with IVF").build());
		assertEquals(1, shown.length);
		assertEquals("New version", shown[0].extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Now with IVF", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("https://example.org/news", opens(shown[0]));
	}

	@Test
	public void notificationMessageOpensTheChangelog() {
		// The message is built from a raw Bundle because RemoteMessage.Builder offers no
		// notification part, only data.
		Bundle push = new Bundle();
		push.putString("gcm.n.title", "Update");
		push.putString("gcm.n.body", "See what changed");
		push.putString("gcm.n.e", "1");
		Notification[] shown = received(new RemoteMessage(push));
		assertEquals(1, shown.length);
		assertEquals("Update", shown[0].extras.getString(Notification.EXTRA_TITLE));
		// This message has no link of its own, and its tap opens an address containing changelog.
		assertTrue(opens(shown[0]).contains("changelog"));
	}

	@Test
	public void dataMessageWithoutLinkNotifiesNothing() {
		assertEquals(0, received(new RemoteMessage.Builder("to").addData("title", "T").addData("message", "M").build()).length);
	}

	static final Uri PATIENTS = ObWheelContract.Patients.CONTENT_URI;

	@Test
	public void providerStoresQueriesUpdatesAndDeletesPatients() {
		ContentResolver resolver = app.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", "Ann");
		values.put("edc", 1700000000000L);
		values.put("edc_full", "2023-11-14");
		// insert returns the new row's own URI, which is used below to query that row alone.
		Uri ann = resolver.insert(PATIENTS, values);
		// The same ContentValues object is reused, so Bea gets Ann's edc and edc_full and only the
		// name differs.
		values.put("name", "Bea");
		resolver.insert(PATIENTS, values);

		assertEquals(2, resolver.query(PATIENTS, null, null, null, null).getCount());
		Cursor one = resolver.query(ann, new String[] {"name", "edc"}, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals("Ann", one.getString(0));
		assertEquals(1700000000000L, one.getLong(1));

		values.put("notes", "twins");
		// values still holds name Bea, edc and edc_full beside the new notes, so the update writes
		// those same values back and matches exactly one row.
		assertEquals(1, resolver.update(PATIENTS, values, "name = ?", new String[] {"Bea"}));
		// The live folder URI still takes a selection but returns only _id, name and description,
		// and description is filled from edc_full.
		Cursor live = resolver.query(Uri.parse("content://com.norrirel.medcalc.obwheel/live_folder/patients"),
				null, "notes = ?", new String[] {"twins"}, null);
		assertEquals(new HashSet<>(Arrays.asList("_id", "name", "description")), new HashSet<>(Arrays.asList(live.getColumnNames())));
		live.moveToFirst();
		assertEquals("Bea", live.getString(live.getColumnIndex("name")));
		assertEquals("2023-11-14", live.getString(live.getColumnIndex("description")));

		assertEquals(1, resolver.delete(PATIENTS, "name = ?", new String[] {"Ann"}));
		assertEquals(1, resolver.query(PATIENTS, null, null, null, null).getCount());

		assertEquals("vnd.android.cursor.dir/vnd.norrirel.obwheel", resolver.getType(PATIENTS));
		assertEquals("vnd.android.cursor.item/vnd.norrirel.obwheel", resolver.getType(ann));
		try {
			// Query and getType accept an item URI, but delete refuses it and throws instead of
			// returning 0.
			resolver.delete(ann, null, null);
			fail("a single row is not deleted through its own URI");
		} catch (IllegalArgumentException refused) {
			assertTrue(refused.getMessage().startsWith("Unknown URI"));
		}
	}

	@Test
	public void versionOneDatabaseIsUpgradedAndKeepsItsRows() {
		// Writes a version 1 schema, which has no us_date or delivered column, into the file the
		// provider then opens.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("patients.db"), null);
		old.execSQL("CREATE TABLE patients (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, edc INTEGER,"
				+ " len_cycle INTEGER, len_luteal INTEGER, edc_full TEXT, notes TEXT)");
		old.execSQL("INSERT INTO patients (name, edc, len_cycle) VALUES ('Ann', 1700000000000, 30)");
		old.setVersion(1);
		old.close();

		// This first query makes the provider open the file, find version 1 and upgrade it. The
		// old row is kept, the new columns are null, and a toast reports the update.
		Cursor rows = app.getContentResolver().query(PATIENTS, null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("Ann", rows.getString(rows.getColumnIndex("name")));
		assertTrue(rows.isNull(rows.getColumnIndex("us_date")));
		assertTrue(rows.isNull(rows.getColumnIndex("delivered")));
		assertEquals("Patient database updated", ShadowToast.getTextOfLatestToast());

		ContentValues delivered = new ContentValues();
		delivered.put("delivered", 1690000000000L);
		// A null selection updates every row, so a count of 1 shows the new delivered column can
		// be written.
		assertEquals(1, app.getContentResolver().update(PATIENTS, delivered, null, null));
	}
}
