/*
 * An Item with a list position and no date; getDate always throws.
 */
package com.solvarex.appygeekchina.cms;

public abstract class FixedItem extends Item {

	public int position;

	@Override
	public long getDate() {
		throw new RuntimeException("Implementation error");
	}

}
