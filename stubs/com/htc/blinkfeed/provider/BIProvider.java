// Stand-in for the HTC BlinkFeed SDK's BIProvider: usage records the host collects from a plugin.
package com.htc.blinkfeed.provider;

import java.util.List;

public interface BIProvider {
	List<String> getBI();
}
