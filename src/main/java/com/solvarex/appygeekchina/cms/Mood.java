package com.solvarex.appygeekchina.cms;

import android.graphics.Bitmap;

public class Mood {

	public String id; // Mood ID.
	public String name; // Mood name.
	public int rate; // Mood rate.

	public Bitmap icon; // Mood icon.

	Mood() {
	}

	@Override
	public boolean equals(final Object o) {
		// Equality is on rate alone; id and name are ignored.
		return o instanceof Mood && ((Mood) o).rate == rate;
	}

	@Override
	public String toString() {
		return name;
	}
}
