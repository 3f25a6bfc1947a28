// Stand-in for Google Play services' Google+ Person.
package com.google.android.gms.plus.model.people;

public interface Person {

	interface Image {
		String getUrl();
	}

	interface Name {
		String getGivenName();
		String getFamilyName();
	}

	String getId();

	String getDisplayName();

	Image getImage();

	Name getName();
}
