// Stand-in for the legacy Facebook SDK's Util: parses a Graph API answer; an "error" object in it becomes a FacebookError.
package com.facebook.legacy.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
		}
		return json;
	}
}
