/*
 * Base for feed entries, with neutral defaults for id, type and date and null typed accessors that
 * subclasses override.
 */
package com.solvarex.appygeekchina.cms;

import java.util.Comparator;

public abstract class Item {
	
	Item() { }

	public long getId() {
		return 0;
	}

	public int getType() {
		return -1;
	}

	public long getDate() {
		return 0;
	}

	public News getNews() {
		return null;
	}

	public Tag getTag() {
		return null;
	}

	public Activity_ getActivity_() {
		return null;
	}
	
	public static final Comparator<Item> ORDER_BY_DATE = new Comparator<Item>() {
		@Override
		public int compare(Item lhs, Item rhs) {
			if (lhs != null && rhs != null) {
				// Later dates come first. Equal dates put the larger absolute id first, and a null
				// item sorts after any non-null one.
				if (lhs.getDate() != rhs.getDate())
					return rhs.getDate() >= lhs.getDate() ? 1 : -1;
				return (int) (Math.abs(rhs.getId()) - Math.abs(lhs.getId()));
			}
			else
				return rhs == null ? lhs != null ? -1 : 0 : 1;
		}
	};
	
}
