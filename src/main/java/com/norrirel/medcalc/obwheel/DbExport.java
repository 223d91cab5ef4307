/*
 * Exports every table of an SQLite database, apart from android_metadata and sqlite_sequence, to a
 * JSON file in the public Downloads folder, then posts a notification naming the file. The
 * constructor picks the file name and opens a buffered stream inside an ExportWriter, and
 * exportToJson then reads sqlite_master and fills that writer table by table. A caller must
 * construct first and then call exportToJson. If storage permission is missing, exportToJson only
 * requests it and returns false, so it has to be called again once permission is granted.
 */
package com.norrirel.medcalc.obwheel;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norrirel.util.AppUtils;

public final class DbExport {
	
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Static and overwritten by every construction, so it always names the file from the latest
	 * DbExport; the notification text reads it too.
	 */
	public static String exportFileName = ""; 

	public DbExport( Context ctx, SQLiteDatabase db){
		context = ctx;
		database = db;

		// The name is "obwheelDB", an underscore, the date, the time down to seconds, and ".json",
		// so two exports made in the same second share one file name.
		SimpleDateFormat sdf= new SimpleDateFormat( "_yyyy-MM-dd_HHmmss");
		exportFileName = "obwheelDB"  + sdf.format( new Date( System.currentTimeMillis())) + ".json";
		
		try {
			File thisFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), exportFileName);
			if (!thisFile.exists()) thisFile.createNewFile();
			FileOutputStream fout = new FileOutputStream( thisFile);
			BufferedOutputStream bos = new BufferedOutputStream( fout);
			writer = new ExportWriter( bos);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Leaves writer null, and exportToJson turns that into a FileNotFoundException and
			// reports "File not saved".
			return;
		} catch (IOException e) {
			AppUtils.showMessage(context, "File Error in DbExport");
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the state shared by the export loop: the array for the current table, the object for
	 * the current row, and the stream that every table is written to.
	 */
	final class ExportWriter {

		public ExportWriter(BufferedOutputStream outStream) {
			output = outStream;
		}

		JSONArray rows;
		JSONObject row;
		BufferedOutputStream output;

	}
	
	private ExportWriter writer;
	
	public final boolean exportToJson(){
		
		// ask for the storage permission first
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // The context is cast to Activity, so this class must be built with an Activity
	        // context; the grant arrives in that activity's permission callback under
	        // PatientList.STORAGE_PERMISSION_REQUEST.
	        ActivityCompat.requestPermissions((Activity) context, (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
					PatientList.STORAGE_PERMISSION_REQUEST);
			return false;
		}
		
		/* Pull all data out of every table (except android_metadata and sqlite_sequence) into JsonArray objects
		 * Beware of the "edc_full" field, which we add silently with the exporter
		 */
		
		try {
			// the file could not be opened in the constructor
			if (writer == null) throw new FileNotFoundException(exportFileName);

			database.getPath();
				
			Cursor c = database.rawQuery("SELECT * FROM sqlite_master", new String[] {});
			c.moveToFirst();
			// On an empty result the count is 0, so the loop body never runs; moveToNext at the
			// end of the body is what ends the loop.
			while  (c.getPosition() < c.getCount()) {
				String current = c.getString(c.getColumnIndex("name"));
				if ( current.equals("android_metadata") || current.equals("sqlite_sequence")){
					;
				} else {
							
					writer.rows = new JSONArray();
					// The table name is taken from sqlite_master and joined straight into the
					// query text.
					String selquery = "select * from " + current;
					final Cursor selcursor = database.rawQuery(selquery, new String[]{});
					int columns = selcursor.getColumnCount();
					selcursor.moveToFirst();
					while (selcursor.getPosition() < selcursor.getCount() ) {
						/*
						 * If there is data, it goes into row, which goes into rows./
						 */
						writer.row = new JSONObject();
						for (int i = 0; i < columns; i++) {
							String column = selcursor.getColumnName(i);
							String content = selcursor.getString(i);
							// These columns are left out; edc_full is dropped here so that the
							// renamed edc below is its only source.
							if (column.equals("len_luteal")) continue;
							if (column.equals("_id")) continue;
							if (column.equals("edc_full")) continue;
							// A non-zero edc holds epoch milliseconds and is written as a
							// formatted date under the key edc_full; a value of "0" stays under
							// edc as "0".
							if (column.equals("edc") && ! content.equals("0")) {
								column = "edc_full";
								content = PatientList.createDateFormat(true).format(new Date( Long.parseLong(content)));
							}
							if (column.equals("us_date") && ! content.equals("0")) {
								content = PatientList.createDateFormat(true).format(new Date( Long.parseLong(content)));
							}
							if (column.equals("delivered") && ! content.equals("0")) {
								content = PatientList.createDateFormat(true).format(new Date( Long.parseLong(content)));
							}
							try {
								// A JSONException is ignored, so that column is simply missing
								// from the row.
								writer.row.put( column, content);
							} catch (JSONException e){ }
						}
						writer.rows.put(writer.row);
						selcursor.moveToNext();
					}
					// After each table its array is appended to the stream with no separator, so
					// two tables give two arrays back to back, [...][...], rather than one JSON
					// document.
					selcursor.close();
	
					/*
					 * Here, write the full set of rows to file, i.e. a table at a time.
					 */
					writer.output.write(writer.rows.toString().getBytes());
				}
				c.moveToNext();
			}
			c.close();
			// Closing flushes the buffered stream; without it the last buffered bytes would not
			// reach the file.
			if (writer.output != null) writer.output.close();
			
			
			NotificationManager notificationManager = ( (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
			
			final Resources res = context.getResources();
			final NotificationCompat.Builder nbDownload;
			// The notification channel id is read from the string resource R.string.notify.
			nbDownload= new NotificationCompat.Builder(context, res.getString(R.string.notify));
			nbDownload.setSmallIcon(R.drawable.obwheel_lines).setContentTitle("Patient List Exported")
					  .setContentText("File saved to " + exportFileName +" in your Downloads folder")
					  .setStyle(new NotificationCompat.BigTextStyle().bigText("File saved to " + exportFileName +" in your Downloads folder"))
					  .setAutoCancel(false);
			nbDownload.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			// A fixed id of 2 means each new export notification replaces the previous one.
			notificationManager.notify(2, nbDownload.build());	
			return true;
		
		} catch (IOException e) {
			// Reached when writing or closing the file fails, or when the constructor could not
			// open it.
			AppUtils.showMessage(context, "File not saved. Try again.");
			e.printStackTrace();
			return false;
		}		
		
	}
}
