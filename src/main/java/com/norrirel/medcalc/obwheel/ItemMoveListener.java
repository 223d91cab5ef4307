package com.norrirel.medcalc.obwheel;

/**
 * A mechanism to interact with a collection. The listener should be notified
 * when the user requests to move one item from one position to another.
 */
public interface ItemMoveListener {
	/**
	 * Notify the listener to move the item at the old position to the new
	 * position. The old item should not automatically be removed; listeners
	 * must explicitly remove the item where necessary to avoid unintended
	 * deletion.
	 */
	public void moveItem(int oldPosition, int newPosition);
}
