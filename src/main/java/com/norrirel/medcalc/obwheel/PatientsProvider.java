/*
 * Serves the patients table of patients.db through a content provider, where every operation opens
 * the database through one static ProviderDbHelper built in onCreate. The UriMatcher decides what
 * each call may touch: code 1 is the whole table, 2 a single row by id, and 3 a live-folder view
 * with aliased columns, with 2 and 3 for queries only. Every write notifies observers of its URI,
 * and every query cursor registers on its URI so it can observe those changes. ProviderDbHelper
 * creates the schema and upgrades older versions.
 */
package com.norrirel.medcalc.obwheel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;

public class PatientsProvider extends ContentProvider {

	/**
	 * match() returns 1, 2 or 3; NO_MATCH falls to each method's default branch, which throws.
	 */
	private static final UriMatcher uriMatcher;
    /**
     * Identity map: only these columns can be requested, each under its own name.
     */
    private static HashMap<String, String> projectionMap;
    /**
     * Exposes edc_full as description, so the live-folder view offers only _id, name and
     * description.
     */
    private static final HashMap<String, String> aliasProjectionMap;
    /**
     * Static, so all provider instances share the helper last built in onCreate.
     */
    private static ProviderDbHelper dbHelper;
    
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.norrirel.medcalc.obwheel", "patients", 1);
        uriMatcher.addURI("com.norrirel.medcalc.obwheel", "patients/#", 2);
        uriMatcher.addURI("com.norrirel.medcalc.obwheel", "live_folder/patients", 3);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("name", "name");
        projectionMap.put("edc", "edc");
        projectionMap.put("edc_full", "edc_full");
        projectionMap.put("len_cycle", "len_cycle");
        projectionMap.put("len_luteal", "len_luteal");
        projectionMap.put("notes", "notes");
        projectionMap.put("us_date", "us_date");
        projectionMap.put("us_wga", "us_wga");
        projectionMap.put("delivered", "delivered");

        // Column aliases for the live folder view
        aliasProjectionMap = new HashMap<String, String>();
        aliasProjectionMap.put("_id", "_id AS _id");
        aliasProjectionMap.put("name", "name AS name");
        aliasProjectionMap.put("description", "edc_full AS description");
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case 1: {
            count = db.delete(
                    "patients",
                    selection,
                    selectionArgs);
            break;}
		default:
		throw new IllegalArgumentException("Unknown URI " + uri);

		}
		// Notification follows the delete so observers re-query data that already reflects it.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
        // The collection and live-folder URIs share the directory type; the single-row URI gets
        // the item type.
        case 1: return "vnd.android.cursor.dir/vnd.norrirel.obwheel";

        case 2: return "vnd.android.cursor.item/vnd.norrirel.obwheel";

        case 3: return "vnd.android.cursor.dir/vnd.norrirel.obwheel";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    }

	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Copies the caller's values so the passed object is left alone; null becomes an empty
        // set.
        ContentValues values = (initialValues != null) ?
        		new ContentValues(initialValues) : new ContentValues();

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // name is the null-column hack, so even an empty value set inserts a row with a null name.
        long rowId = db.insert("patients", "name", values);
        // A positive row id is the new row's _id: id 7 gives CONTENT_URI with /7 appended, which
        // is both notified and returned. The -1 of a failed insert falls through to the exception.
        if (rowId > 0) {
            Uri patientUri = ContentUris.withAppendedId(ObWheelContract.Patients.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(patientUri, null);
            return patientUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ProviderDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
        case 1:
            qb.setTables("patients");
            qb.setProjectionMap(projectionMap);
            break;

        case 2:
            qb.setTables("patients");
            qb.setProjectionMap(projectionMap);
            // The # pattern guarantees a numeric second segment: patients/12 adds _id=12, which is
            // combined with any caller selection.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        case 3:
            qb.setTables("patients");
            qb.setProjectionMap(aliasProjectionMap);

            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    	}

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No GROUP BY or HAVING; requested columns are translated through the map chosen above.
        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        // Registers the cursor on this URI so the notifyChange calls made by writes reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
        case 1:
            count = db.update(
                "patients",
                values,
                selection,
                selectionArgs);
            break;

    default:
        throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Owns the schema at version 3; the context is kept only for the toast after an upgrade.
	 */
	static final class ProviderDbHelper extends SQLiteOpenHelper {
		Context context;
        ProviderDbHelper(Context context) {
            super(context, "patients.db", null, 3);
            this.context = context; }

        @Override
        public final void onCreate(SQLiteDatabase db) {

            // New databases get every column here at once, so the upgrade steps never run for
            // them.
            db.execSQL("CREATE TABLE patients ("
            		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            		+ "name TEXT,"
            		+ "edc INTEGER,"
            		+ "len_cycle INTEGER,"
            		+ "len_luteal INTEGER, "
            		+ "edc_full TEXT,"
            		+ "notes TEXT, "
            		+ "us_date INTEGER, "
            		+ "us_wga INTEGER, "
            		+ "delivered INTEGER );");
            
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {

        	// Example: a version 1 database runs case 1, adding us_date and us_wga, then case 2,
        	// adding delivered, then shows the toast; a version 2 database starts at case 2.
        	// Swallowing each SQLException means a column that already exists does not stop the
        	// later steps.
        	if (newv > oldv) {
        		// Each step falls through to apply the later schema changes too
        		switch (oldv) {
        		case 1:
        			try {
        				db.execSQL("ALTER TABLE patients"
        						+ " ADD COLUMN "
        						+ "us_date"
        						+ " INTEGER");
        				db.execSQL("ALTER TABLE patients"
        						+ " ADD COLUMN "
        						+ "us_wga"
        						+ " INTEGER");        				
        			} catch (SQLException sqle) {}        	
        		case 2:
        			try {
        				db.execSQL("ALTER TABLE patients"
        						+ " ADD COLUMN "
        						+ "delivered"
        						+ " INTEGER");
        			} catch (SQLException sqle) {}        	
        		default:
        			Toast.makeText(context, R.string.toast_db_updated, Toast.LENGTH_SHORT)
                	.show();
        		}
        	}
        	else {
                // Otherwise the table is dropped and rebuilt by onCreate, which discards every
                // stored patient.
                db.execSQL("DROP TABLE IF EXISTS patients");
                onCreate(db);
        	}
        }
    }

}
