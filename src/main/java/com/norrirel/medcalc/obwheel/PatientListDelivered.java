/*
 * Shows only patients whose delivered column is set, ordered by it, and otherwise works like
 * PatientList: taps return the row's _id with result code 606, and long taps open an edit/delete
 * dialog whose choice reaches actionHandler as a Message. Each onResume re-queries and replaces
 * the cursor field, which the listeners read at click time. It saves nothing on launch, ignores
 * the sort preference and handles only help and preferences from the shared menu.
 */
package com.norrirel.medcalc.obwheel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrirel.util.AppUtils;

public class PatientListDelivered extends ListActivity {
	
	private ContentResolver resolver;
	private SharedPreferences prefs;
	private Cursor cursor;

	private static Context appContext;
	private boolean showToasts = true;
	public static String datePattern = "yyyy-MM-dd";
	
	private CharSequence[] actionItems = {ObWheel.editLabel, ObWheel.deleteLabel};
	/**
	 * This 120 is the seconds default that onCreate turns into 120000 ms.
	 */
	private int passMemory = 120;

	/**
	 * what 0 returns the chosen row like a tap; what 1 deletes it by _id. msg.obj carries the
	 * boxed list position.
	 */
	private Handler actionHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Return the chosen patient's id to the caller
				int pos = Integer.valueOf(msg.obj.toString());
				cursor.moveToPosition(pos);
				Bundle b = new Bundle();
				b.putInt("_id", cursor.getInt(cursor.getColumnIndex("_id")));
				setResult(606, new Intent().putExtras(b));
				finish();
				break;
			case 1:
				pos = Integer.valueOf(msg.obj.toString());
				ContentResolver cr = getContentResolver();
				cursor.moveToPosition(pos);
				cr.delete(
						ObWheelContract.Patients.CONTENT_URI,
						"_id = '"
								+ cursor.getInt(cursor.getColumnIndex("_id"))
								+ "'", null);
				break;
			default:
			}
		}
	};
	
	/**
	 * The selection is the bare column name, so SQLite keeps rows whose delivered value is
	 * non-null and non-zero, returned in ascending delivered order.
	 */
	private void refreshList() {
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = resolver.query(
				ObWheelContract.Patients.CONTENT_URI,
				null,
				"delivered",
				null,
				"delivered");

		// Ties this cursor to the activity's lifecycle; each refresh closes the old one and
		// registers the new one.
		startManagingCursor(cursor);

        ListView list = getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> p, View v, int position, long id) {
        		cursor.moveToPosition(position); 
        		Bundle b = new Bundle();
        		b.putInt("_id", cursor.getInt(cursor.getColumnIndex("_id")));
        		setResult(606, new Intent().putExtras(b));
        		finish();
        	}
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	Message actionMessage;
        	Message deleteMessage;

        	// New messages per long tap, since a Message can be sent only once; both hold the
        	// tapped position.
        	public boolean onItemLongClick(AdapterView<?> p, View v, int position, long id) {
        		cursor.moveToPosition(position);

        		actionMessage = Message.obtain();
        		actionMessage.setTarget(actionHandler);
        		actionMessage.what = 0;
        		actionMessage.obj = position;

        		deleteMessage = Message.obtain();
        		deleteMessage.setTarget(actionHandler);
        		deleteMessage.what = 1;
        		deleteMessage.obj = position;

        		AlertDialog ad = new AlertDialog.Builder(PatientListDelivered.this)
    			.setTitle(cursor.getString(cursor.getColumnIndex("name")))
    			.setItems(actionItems, new DeliveredItemActionListener(
    					PatientListDelivered.this,
    					actionMessage,
    					deleteMessage))
    					.create();

        		ad.show();
        		return true;
        	}

        });
        list.setAdapter(new PatientCursorAdapter(this, cursor));
        if (list.getCount() == 0 && showToasts)
        	AppUtils.showToast(this, R.string.toast_nopatients);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {

        // Password result: a cancel skips the refresh; otherwise the list refreshes only while
        // passtime plus passMemory lies ahead of now, and the cached time is cleared once it has
        // passed.
        case PatientList.PASSWORD_REQUEST:
        	if (resultCode == RESULT_CANCELED) 
        		return;
        	// Keep the list unlocked while the password is still remembered
        	ObWheel.cachedMillis = data.getExtras().getLong("passtime");
        	Time t = new Time();
        	t.setToNow();
        	if (ObWheel.cachedMillis + passMemory > t.toMillis(false)) 
        		refreshList();
        	else
        		ObWheel.cachedMillis = 0;
        	break;
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showToasts = prefs.getBoolean("s_toast", true);

		// The default string comes from the initial 120, giving 120000 ms when the preference is
		// unset.
		passMemory = Integer.parseInt(
				prefs.getString("s_passmemory", "" + passMemory)) * 1000;

		resolver = getContentResolver();
		if (PasswordPrompt.locked(prefs, passMemory))
			startActivityForResult(new Intent(this, PasswordPrompt.class), PatientList.PASSWORD_REQUEST);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-querying on every resume keeps the list current after edits or deletes made
		// elsewhere.
		if (!PasswordPrompt.locked(prefs, passMemory)) refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ptlist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent launch;

		// The export, import, delete-all and delivered-list items fall to default and return false
		// here.
		switch (item.getItemId()) {
		case R.id.m_help:
			launch = new Intent(this, HelpWindow.class);
			Bundle extras = new Bundle();
			extras.putBoolean("quickhelp", false);
			launch.putExtras(extras);
			startActivity(launch);
			return true;
		case R.id.m_prefs:
			launch = new Intent(getBaseContext(), Preferences.class);
			startActivity(launch);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
