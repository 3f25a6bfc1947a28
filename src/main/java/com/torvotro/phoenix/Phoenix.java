/*
 * Reports identity, events and user, account, device and install data to a server whose base URL
 * comes from API.getUrl("phoenix"). Each public call builds its parameters in a DebugProperties
 * and runs on a NetworkTask. That task first resolves PHOENIX_URL, skips the call when no URL is
 * set, and logs any failure rather than throwing it. identity obtains phoenixID and keeps it in
 * the "phoenix" preferences. The other calls need the id already in memory, or send throws, which
 * is then logged.
 */
package com.torvotro.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpError;
import android.ext.net.HttpUtils;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.util.Log;

import com.solvarex.appygeekchina.cms.API;

import java.util.Properties;

import org.json.JSONObject;

public final class Phoenix {

	private static String PHOENIX_URL = null;
	private static String PHOENIX_ID = null;
	/**
	 * HEADERS asks for JSON, and POST stays empty for every request.
	 */
	private static final Properties HEADERS = new Properties();
	private static final Properties POST = new Properties();

	static {
		HEADERS.setProperty("accept", "application/json");
	}

	private static void setPhoenixID(Context context, String phoenixID) {
		SharedPreferences.Editor editor =
				Preferences.getSharedPreferences(context, "phoenix").edit();

		editor.putString("phoenixID", phoenixID);
		editor.apply();
	}

	private static String getPhoenixID(Context context) {
		return Preferences.getSharedPreferences(context, "phoenix").getString("phoenixID", null);
	}

	private static String getServerUrl() {
		String url = API.getUrl("phoenix");

		if (url.equals("http://")) {
			url = null;
		} else if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		return url;
	}

	private static String getEdition() {
		return API.getRegionCode();
	}

	private static Properties getParams() {
		return new DebugProperties();
	}

	/**
	 * Null and empty values are skipped and never sent.
	 */
	private static void addParam(Properties params, String key, String value) {
		if (value != null && value.length() > 0) {
			params.setProperty(key, value);
		}
	}

	/**
	 * Arguments are read as key and value pairs, with i++ stepping to the value. For example
	 * ("a","1","b","") sets only a=1.
	 */
	private static void addParams(Properties params, String... keyValues) {
		for (int i = 0; i < keyValues.length; i++) {
			addParam(params, keyValues[i++], keyValues[i]);
		}
	}

	/**
	 * Always sets the key, falling back to defValue only when the value is null; an empty string
	 * is still sent.
	 */
	private static void addParam(Properties params, String key, String value, String defValue) {
		params.setProperty(key, value == null ? defValue : value);
	}

	/**
	 * Loaded lazily from preferences, and identity may replace it later.
	 */
	public static String id(Context context) {
		if (PHOENIX_ID == null) {
			PHOENIX_ID = getPhoenixID(context);
		}

		return PHOENIX_ID;
	}

	public static void identity(final Context context, final String... keyValues) {
		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				if (PHOENIX_ID == null) {
					PHOENIX_ID = getPhoenixID(context);
				}

				try {
					Properties params = getParams();
					addParam(params, "phoenixID", PHOENIX_ID);
					addParams(params, keyValues);
					addParam(params, "edition", getEdition(), "");

					PHOENIX_ID = post(context, "/identity", params).getString("phoenixID");
					setPhoenixID(context, PHOENIX_ID);
				} catch (PhoenixException e) {
					// A 404 while an id is known means the server rejected that id. The id is
					// cleared and the call retried once without it. With a null id a 404 is
					// rethrown, so there is never more than one retry.
					if (e.isHttpError(404) && PHOENIX_ID != null) {
						PHOENIX_ID = null;
						setPhoenixID(context, null);
						run();
					} else {
						throw e;
					}
				}
			}
		} .execute();
	}

	public static void event(final String action,
							 final String category,
							 final String type,
							 final String group,
							 final String provider,
							 final String label) {

		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				// edition, action and category are always sent, even when empty; the rest only
				// when non-empty.
				addParam(params, "edition", getEdition(), "");
				addParam(params, "action", action, "");
				addParam(params, "category", category, "");
				addParam(params, "type", type);
				addParam(params, "group", group);
				addParam(params, "provider", provider);
				addParam(params, "label", label);

				send("/event", params);
			}
		} .execute();
	}

	public static void user(final String... keyValues) {
		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);

				send("/user", params);
			}
		} .execute();
	}

	public static void account(final String... keyValues) {
		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);

				send("/account", params);
			}
		} .execute();
	}

	public static void device(final String... keyValues) {
		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);

				send("/device", params);
			}
		} .execute();
	}

	public static void install(final String... keyValues) {
		new NetworkTask() {
			@Override
			protected void run() throws Exception {
				Properties params = getParams();
				addParams(params, keyValues);

				send("/install", params);
			}
		} .execute();
	}

	private static void send(String url, Properties params) throws PhoenixException {
		if (PHOENIX_ID == null) {
			// The exception is built only to format the URL in the message.
			PhoenixException e = new PhoenixException(url, params, null);
			throw new IllegalStateException("Phoenix ID is not set: " + e.getUrl());
		}

		addParam(params, "phoenixID", PHOENIX_ID);
		post(null, url, params);
	}

	private static JSONObject post(Context context, String url, Properties params) throws PhoenixException {
		try {
			Log.d("Phoenix", url + " " + params);

			// Parameters travel in the query string, while the POST properties stay empty.
			HttpConnection cnx = HttpClient.doRequest(context, HEADERS,
					PHOENIX_URL + url + "?" + HttpUtils.getForm(params), POST);

			JSONObject response;

			try {
				String content = HttpUtils.getContent(cnx.getInputStream(), cnx.getContentType());
				response = new JSONObject(content);

				int errorCode = response.getInt("status");
				// The JSON "status" field, not the HTTP code, decides failure. A non-200 status is
				// raised as an HttpError so that isHttpError can match it.
				if (errorCode != 200) {
					String errorMessage = response.getString("message");

					throw new HttpError(url, errorCode, errorMessage);
				}
			} finally {
				// The connection is closed even when reading or parsing fails.
				cnx.disconnect();
			}

			return response;
		} catch (Throwable t) {
			// Every failure, including the HttpError above, is wrapped with the URL and
			// parameters.
			throw new PhoenixException(url, params, t);
		}
	}

	private static abstract class NetworkTask extends SimpleAsyncTask {

		protected abstract void run() throws Exception;

		@Override
		protected void doInBackground() throws Exception {
			try {
				run();
			} catch (Throwable t) {
				Log.e("Phoenix", android.ext.util.Log.getStackTraceString(t));
			}
		}

		@Override
		public void execute() {
			// Sets the shared PHOENIX_URL on the calling thread before the task starts, because
			// post reads it.
			PHOENIX_URL = getServerUrl();

			if (PHOENIX_URL != null) {
				super.execute();
			} else {
				Log.w("Phoenix", "Phoenix URL is not set");
			}
		}
	}

	private static class PhoenixException extends Exception {

		private String m_url;

		/**
		 * Builds a label for messages, e.g. "/event" with action open and category news gives
		 * "/event?action=open&category=news".
		 */
		public PhoenixException(String url, Properties params, Throwable cause) {
			super(cause);

			String action = params.getProperty("action");
			if (action != null) {
				url += "?action=" + action;
			}

			String category = params.getProperty("category");
			if (category != null) {
				url += "&category=" + category;
			}

			m_url = url;
		}

		public String getUrl() {
			return m_url;
		}

		public boolean isHttpError(int errorCode) {
			return (getCause() instanceof HttpError) &&
					(((HttpError) getCause()).getErrorCode() == errorCode);
		}

		@Override
		public String toString() {
			return getCause().toString();
		}
	}

	/**
	 * Records each setProperty in call order, so the debug log in post shows the parameters as
	 * they were added.
	 */
	private static class DebugProperties extends Properties {
		private StringBuffer BUF = new StringBuffer();

		@Override
		public Object setProperty(String key, String value) {
			if (BUF.length() > 0) {
				BUF.append(", ");
			}
			BUF.append(key).append('=').append(value);

			return super.setProperty(key, value);
		}

		@Override
		public String toString() {
			return BUF.toString();
		}
	}
}
