// Stand-in for the Smart AdServer SDK's SASAdElement: a loaded ad. None is ever made: the stand-in loads nothing.
package com.smartadserver.android.library.model;

public final class SASAdElement {

	private SASAdElement() {
	}
}
