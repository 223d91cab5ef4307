package com.norrirel.medcalc.obwheel;

import android.view.View;

/**
 * A mechanism to interact with an individual item in a collection.
 */
public interface ItemDragListener {
	/**
	 * Notify the listener that the primary action has been requested for the
	 * current item.
	 */
	public void onPrimaryAction(View view);

	/**
	 * Notify the listener that the secondary action has been requested for the
	 * current item.
	 */
	public void onSecondaryAction(View view);
}
