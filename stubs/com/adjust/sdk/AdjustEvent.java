// Stand-in for the Adjust attribution SDK's AdjustEvent: keeps nothing, since nothing is sent.
package com.adjust.sdk;

public class AdjustEvent {

	public AdjustEvent(String eventToken) {
	}
}
