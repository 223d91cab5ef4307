/*
 * Lists saved patient records from the content provider, and on launch first stores the patient
 * passed in the starting intent unless nocalc is set. Each onResume calls refreshList, which
 * re-queries with the sort order from preferences. Taps return the row's _id with result code 606;
 * long taps open an edit/delete dialog whose choice reaches actionHandler as a Message. The cursor
 * field is replaced on every refresh and read by the listeners at click time, so positions always
 * refer to the latest query.
 */
package com.norrirel.medcalc.obwheel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrirel.util.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PatientList extends ListActivity {

	private ContentResolver resolver;
	private SharedPreferences prefs;
	private int sortMode = 0;
	/**
	 * Static so createDateFormat can read preferences without an instance; onCreate sets it, so
	 * both static methods work only after some PatientList has been created.
	 */
	private static Context appContext;
	private Cursor cursor;

	private boolean showToasts = true;
	public static String datePattern = "yyyy-MM-dd";
	
	/**
	 * Order matters: the dialog reports index 0 for edit and 1 for delete, which
	 * ItemActionListener maps to the messages with what 0 and 1.
	 */
	private CharSequence[] actionItems = {ObWheel.editLabel, ObWheel.deleteLabel};
	/**
	 * Milliseconds once onCreate has run, because the s_passmemory seconds are multiplied by 1000
	 * there.
	 */
	private int passMemory = 120;
			
    public static SimpleDateFormat createDateFormat() {
		return createDateFormat(false);
	}

	/**
	 * Passing true ignores the preference and always uses datePattern, and so does an empty
	 * preference. A pattern that applyPattern rejects is replaced in preferences too, so the toast
	 * shows once rather than on every call.
	 */
	public static SimpleDateFormat createDateFormat(boolean fallbackFormat) {
		SimpleDateFormat df = new SimpleDateFormat();
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(appContext);
		String pattern = prfs.getString("s_listformatter", datePattern);

		if ( "".equals(pattern) || fallbackFormat )
			pattern = datePattern;
		try{
			df.applyPattern(pattern);
		} catch (Exception e) {
			// Invalid user pattern: fall back to the default and store it
			AppUtils.showToast(appContext, "Bad date format");
			df.applyPattern(datePattern);
			prfs.edit().putString("s_listformatter", datePattern).commit();
		}
		return df;
	}

	/**
	 * Receives the messages built by the long-click listener: what 0 returns the row to the caller
	 * like a plain tap, and what 1 deletes it. msg.obj holds the boxed list position, which
	 * toString and Integer.valueOf turn back into an int.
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
				// Deletes by the row's _id, not its position, so only that record goes; the
				// provider accepts deletes only on the collection URI.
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
	 * Opens the same patients.db at version 3 as the provider's helper but defines no schema, so
	 * backupDatabase finds the table only if ProviderDbHelper created it.
	 */
	public static final class PatientDbHelper extends SQLiteOpenHelper {
		
		public PatientDbHelper(Context context) {
			super(context, "patients.db", null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
		}
	}
	
	/**
	 * An s_sort value other than 0 or 1 leaves sortOrder null, so no order is passed to the
	 * provider; a non-integer value makes parseInt throw.
	 */
	private void refreshList() {
		sortMode = Integer.parseInt(prefs.getString("s_sort", "0"));
        String sortOrder = null;
				
		switch (sortMode) {
		case 0: sortOrder = "name";
		break;
		case 1: sortOrder = "edc";
		break;
		}
		if (cursor != null) cursor.close();
		cursor = resolver.query(
				ObWheelContract.Patients.CONTENT_URI,
				null,
				null,
				null,
				sortOrder);
				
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

        	// New messages are obtained on every long tap because a Message can't be sent twice.
        	// Both carry the tapped position, and the title is read while the cursor sits on that
        	// row.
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
	        	
        		AlertDialog ad = new AlertDialog.Builder(PatientList.this)
	    		.setTitle(cursor.getString(cursor.getColumnIndex("name")))
	    		.setItems(actionItems, new ItemActionListener(PatientList.this, actionMessage, deleteMessage))
	    		.create();
        		
        		ad.show();
        		return true;
        	}

        });
        list.setBackgroundColor(-3355393);
        list.setAdapter(new PatientCursorAdapter(this, cursor));
        if (list.getCount() == 0 && showToasts)
        	AppUtils.showToast(this, R.string.toast_nopatients);
	}
	
    /**
     * Exports only while external storage is mounted; otherwise it shows a toast and writes
     * nothing. Called from the export menu, after the permission grant, and by DeleteAllListener.
     * Returns whether the backup was written.
     */
    final boolean backupDatabase() {
    	if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		return new DbExport(this,
   				new PatientDbHelper(this).getWritableDatabase())
   				.exportToJson();
    	} else
    		AppUtils.showToast(this,
    			"Cannot write to storage.\nPlease check your storage media.");
    	return false;
    }

	static final int STORAGE_PERMISSION_REQUEST = 999;
	private static final int PICKFILE_RESULT_CODE = 919;
	static final int PASSWORD_REQUEST = 333;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {

        case PASSWORD_REQUEST:
        	// A cancelled password entry leaves the list unrefreshed.
        	if (resultCode == RESULT_CANCELED) 
        		return;
        	// Keep the list unlocked while the password is still remembered
        	ObWheel.cachedMillis = data.getExtras().getLong("passtime");
        	Time t = new Time();
        	t.setToNow();
        	// Example: with s_passmemory at 120, passMemory is 120000, so the list refreshes while
        	// now is under passtime plus two minutes; later results clear the cached time to 0.
        	if (ObWheel.cachedMillis + passMemory > t.toMillis(false))
        		refreshList();
        	else
        		ObWheel.cachedMillis = 0;
        	break;

        	case PICKFILE_RESULT_CODE:
        		if (resultCode != RESULT_OK)
        			return;

        		if (resultCode == RESULT_CANCELED) 
        			return;

        		String importPath = data.getData().toString();

        		if (importPath.matches("content://org.openintents.*manager(/mimetype)?/.*")) {
        			String trim = importPath.replaceAll("content://org.openintents.*manager(/mimetype)?/", "");

        			File importFile = new File(trim);
        			importPath = importFile.toURI().toString();
        		} 
        		
        		new XmlImporter(this, importPath)
        		.importRecords();
        		break;

        	// A patient chosen in the delivered list goes on to the main screen, like a tap here.
        	case 606:
        		if (resultCode == 606) {
        			setResult(606, data);
        			finish();
        		}
        		break;
    	}
    }
    
	
	/**
	 * The launching intent must carry extras. An _id of -1 inserts a new row; any other value
	 * updates that row. appContext is set first because createDateFormat needs it below.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showToasts = prefs.getBoolean("s_toast", true);
        
        passMemory = Integer.parseInt(
				prefs.getString("s_passmemory", "120" ) ) * 1000;

        int _id = getIntent().getExtras().getInt("_id");
        String name = getIntent().getExtras().getString("name");
        boolean nocalc = getIntent().getExtras().getBoolean("nocalc");
        long edc = getIntent().getExtras().getLong("edc");
        int len_cycle = getIntent().getExtras().getInt("len_cycle");
        getIntent().getExtras().getInt("len_luteal");
        String notes = getIntent().getExtras().getString("notes");
        long us_date = getIntent().getExtras().getLong("us_date");
        int us_wga = getIntent().getExtras().getInt("us_wga");
        long delivered = getIntent().getExtras().getLong("delivered");
        resolver = getContentResolver();
        if (PasswordPrompt.locked(prefs, passMemory))
        	startActivityForResult(new Intent(this, PasswordPrompt.class), PASSWORD_REQUEST);
        
        if ( nocalc != false ) {
        	//do nothing
        } else {
        	ContentValues values = new ContentValues();
        	values.put("name", name);
            values.put("edc", edc);
            // A text copy of edc (epoch milliseconds) in the current date format, fixed at save
            // time; it does not follow later format changes.
            values.put("edc_full",
            		createDateFormat().format(new Date(edc)));
            values.put("len_cycle", len_cycle);
            values.put("notes", notes);
            values.put("us_date", us_date);
            values.put("us_wga", us_wga);
            values.put("delivered", delivered);

        	if (_id != -1) {
        		resolver.update(
            		ObWheelContract.Patients.CONTENT_URI,
            		values,
            		"_id=" + _id,
            		null );
        		
        		if (showToasts)
        			AppUtils.showToast(this, R.string.toast_updateddata);
        	}
        	else 
        		resolver.insert(ObWheelContract.Patients.CONTENT_URI, values);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up the row written in onCreate, edits made in other
		// screens and a changed sort preference.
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
    	Bundle extras;

    	switch (item.getItemId()) {

    	// Backs up at once if the storage permission is held; otherwise onRequestPermissionsResult
    	// finishes the export after a grant.
    	case R.id.m_export:
    		if ( ContextCompat
    				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    					!= PackageManager.PERMISSION_GRANTED )
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						STORAGE_PERMISSION_REQUEST);
			else
				backupDatabase();
    		return true;

    	case R.id.m_dellist:
    		launch = new Intent(getBaseContext(), PatientListDelivered.class);
    		startActivityForResult(launch, 606);
    		return true;

    	case R.id.m_import:
    		launch = new Intent(Intent.ACTION_GET_CONTENT);
    		launch.setType("*/*");
    		startActivityForResult(launch, PICKFILE_RESULT_CODE);
    		return true;

    	case R.id.m_help:
    		launch = new Intent(this, HelpWindow.class);
    		extras = new Bundle();
			extras.putBoolean("quickhelp", false);
    		launch.putExtras(extras);
    		startActivity(launch);
    		return true;

    	// DeleteAllListener runs only on the positive button; Cancel just closes the dialog.
    	case R.id.m_deleteall:
    		new AlertDialog.Builder(this)
    		.setTitle("Delete ALL")
    		.setMessage("Are you sure you want to delete ALL patients?")
    		.setCancelable(true)
    		.setPositiveButton("Delete",
        				new DeleteAllListener(this))
    			.setNegativeButton("Cancel", null)
    			.create()
    			.show();

    		return true;

    	case R.id.m_prefs:
    		launch = new Intent(getBaseContext(), Preferences.class);
    		startActivity(launch);
    		return true;
    	}
    	return false;    	
    }
    
    @Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
    	
		// An empty result array, as on a cancelled request, or a denial does nothing.
		switch (requestCode) {
		case STORAGE_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				backupDatabase();
			break;
		}
		}

	}
	
    @Override
	protected void onStart() {
		super.onStart();
	}
}
