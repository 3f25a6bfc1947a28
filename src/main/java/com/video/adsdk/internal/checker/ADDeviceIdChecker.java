/*
 * Builds a device identifier, preferring an MD5 hash of the normalized Wi-Fi MAC address and
 * falling back to OpenUDID when no MAC can be read. readCurrentValues fills the cached fields
 * through its own ADMacAddressChecker and records which source was used. The getters only return
 * cached values, so they give null, or 0 for the type, until a read has run.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;

import com.video.adsdk.interfaces.DeviceIdChecker;
import com.video.adsdk.interfaces.MacAddressChecker;
import com.video.adsdk.internal.Helper;

import net.openudid.android.OpenUDID;

public class ADDeviceIdChecker implements DeviceIdChecker {

	private MacAddressChecker macAddressChecker;
	private Context context;
	private String deviceIdMac;
	private String deviceIdMacSHA1;
	private String deviceIdOpenUDID;
	private String deviceId;
	private int identificationType;

	public ADDeviceIdChecker (Context context) {
		this.context = context;
		this.macAddressChecker = new ADMacAddressChecker(context);
	}

	@Override
	public boolean readCurrentValues() {
		boolean result;
		try {
			// Runs before either branch reads the OpenUDID value.
			OpenUDID.syncContext(context);
			if(macAddressChecker.readCurrentValues()) {
				String macAddress = macAddressChecker.getMacAddress();
				// Normalizing first makes the hash independent of letter case and of dropped
				// leading zeros.
				macAddress = getNormalizedMacAddress(macAddress);
				deviceId = Helper.md5(macAddress);
				// identified by the hashed MAC address
				identificationType = 1;
				deviceIdMac = deviceId;
				// This hashes the MD5 string again, not the raw MAC address.
				deviceIdMacSHA1 = Helper.SHA1(deviceId);
				deviceIdOpenUDID = OpenUDID.getOpenUDIDInContext();
			} else {
				// deviceIdMac and deviceIdMacSHA1 are not touched here and keep any earlier value.
				deviceId = OpenUDID.getOpenUDIDInContext();
				deviceIdOpenUDID = deviceId;
				// identified by OpenUDID only
				identificationType = 5;
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceIdMAC() {
		return deviceIdMac;
	}

	@Override
	public String getDeviceIdSHA1() {
		return deviceIdMacSHA1;
	}

	@Override
	public String getDeviceIdOpenUDID() {
		return deviceIdOpenUDID;
	}

	/**
	 * Rewrites each colon-separated hex group as two upper-case digits, so "a:b:0c::1" becomes
	 * "0A:0B:0C:00:01".
	 */
	public String getNormalizedMacAddress(String macAddress) {
		String normalizedMacAddress = "";
		try {
			String[] tokens = macAddress.split(":");
			for (String token : tokens) {
				// An empty group between two colons counts as zero.
				if(token.length() == 0) token = "0";
				normalizedMacAddress += String.format("%02X", Long.decode("0x" + token)) + ":";
			}
			// Drops the colon appended after the last group.
			normalizedMacAddress = normalizedMacAddress.substring(0, normalizedMacAddress.length() - 1);
		} catch (Exception e) {
			// If any group fails to parse, the whole input is returned upper-cased but otherwise
			// unchanged.
			normalizedMacAddress = macAddress.toUpperCase();
		}
		return normalizedMacAddress;
	}

	@Override
	public int getIdentificationType() {
		return identificationType;
	}

}
