// Stand-in for the Adjust attribution SDK's AdjustConfig: keeps nothing, since nothing is sent.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

	public AdjustConfig(Context context, String appToken, String environment) {
	}
}
