/*
 * Reads the Wi-Fi MAC address from WifiManager's current connection info and caches it for
 * getMacAddress.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.video.adsdk.interfaces.MacAddressChecker;

public class ADMacAddressChecker implements MacAddressChecker {

	private String macAddress;
	private final Context context;

	public ADMacAddressChecker (Context context){
		this.context = context;
	}

	@Override
	public boolean readCurrentValues() {
		boolean result = false;
		try {
			WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			macAddress = wimanager.getConnectionInfo().getMacAddress();
			// Success only means a non-null address came back; its format is not checked.
			if(macAddress != null) {			
				result = true;
			} else {
				result = false;
			}
		} catch(Exception e) {
			// Any exception, such as a missing Wi-Fi service, is reported as failure.
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

}
