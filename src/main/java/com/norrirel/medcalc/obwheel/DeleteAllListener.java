/*
 * Handles the delete-all confirmation: backs up, then clears the patients table.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;

final class DeleteAllListener implements DialogInterface.OnClickListener {
	final PatientList activity;
	
	DeleteAllListener(PatientList list) {
		activity = list;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
    		// Export a backup before wiping all patients; without one, nothing is deleted
    		if (!activity.backupDatabase()) return;

        	// A null selection matches every row.
        	activity.getContentResolver()
        	.delete(ObWheelContract.Patients.CONTENT_URI, null, null); 			
		}
	
}
