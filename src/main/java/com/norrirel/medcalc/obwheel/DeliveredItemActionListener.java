/*
 * Forwards the edit/delete dialog choice from PatientListDelivered to its actionHandler by sending
 * one of two prepared Messages.
 */
package com.norrirel.medcalc.obwheel;

import android.content.DialogInterface;
import android.os.Message;

final class DeliveredItemActionListener implements DialogInterface.OnClickListener {
	final Message primaryMessage;
	final Message secondaryMessage;
	final PatientListDelivered delivered;
	
	DeliveredItemActionListener(PatientListDelivered pt, Message primary, Message secondary) {
		this.delivered = pt;
		this.primaryMessage = primary;
		this.secondaryMessage = secondary;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which 0 sends the edit message and 1 the delete message; any other index sends neither.
		switch(which) {
			case 0: primaryMessage.sendToTarget();
				break;
			case 1: secondaryMessage.sendToTarget();
				break;
		}
	}
}
