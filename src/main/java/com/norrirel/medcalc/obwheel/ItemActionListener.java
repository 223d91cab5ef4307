/*
 * Turns the edit/delete dialog choice into sending one of two prepared Messages to PatientList's
 * actionHandler.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.os.Message;

final class ItemActionListener implements DialogInterface.OnClickListener {
	final Message primaryMessage;
	final Message secondaryMessage;
	final PatientList list;
	
	ItemActionListener(PatientList p, Message primary, Message secondary) {
		this.list = p;
		this.primaryMessage = primary;
		this.secondaryMessage = secondary;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Index 0 is the first actionItems entry, edit; index 1 is delete; any other index sends
		// nothing.
		switch(which) {
			case 0: primaryMessage.sendToTarget();
				break;
			case 1: secondaryMessage.sendToTarget();
				break;
		}
	}
}
