/*
 * Holds the patients content URI and the yyyy-MM-dd date format that XmlImporter uses to fill the
 * edc_full column of imported rows.
 */
package com.norrirel.medcalc.obwheel;

import android.net.Uri;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;

public final class ObWheelContract {
	
	public static final class Patients implements BaseColumns {

		public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	   	
		public static final Uri CONTENT_URI = Uri.parse("content://com.norrirel.medcalc.obwheel/patients");
	}

}
