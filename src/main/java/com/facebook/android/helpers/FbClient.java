/*
 * Wraps one legacy Facebook object to run Graph requests, the feed share dialog, app invites and
 * app-link lookups, and keeps the user's access token in the "facebook" shared preferences. Public
 * requests and the web feed dialog go through authorize. It restores the stored session, runs the
 * login flow when the session is invalid or a required permission is not granted, and only then
 * runs the request or dialog step. Requests run on an AsyncTask, and the parsed JSON or the error
 * is delivered to the listener through onProgressUpdate. A FacebookError of type OAuthException
 * clears the session through logout. The m_facebook instance is the state that every method reads
 * or changes.
 */
package com.facebook.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.ArrayUtils;
import android.ext.util.Config;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.legacy.FacebookException;
import com.facebook.legacy.FacebookOperationCanceledException;
import com.facebook.legacy.Settings;
import com.facebook.legacy.UiLifecycleHelper;
import com.facebook.legacy.android.DialogError;
import com.facebook.legacy.android.Facebook;
import com.facebook.legacy.android.FacebookError;
import com.facebook.legacy.android.Util;
import com.facebook.legacy.widget.FacebookDialog;
import com.facebook.legacy.widget.WebDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbClient {
    /**
     * Holds the session token and expiry; login, logout, restoreSession and the app-secret
     * constructor all change this one instance.
     */
    private Facebook m_facebook;

    public static interface RequestListener {
        public void onComplete(JSONObject response);
        public void onCancel();
        public void onError(Throwable t);
    }

    /**
     * onComplete gets the result bundle only when a post id came back; a dialog closed without one
     * is reported through onCancel.
     */
    public static interface DialogListener {
        public void onComplete(Bundle values);
        public void onCancel();
        public void onError(Throwable t);
    }

    /**
     * Receives the app-link URL, or null when the SDK is not set up, no link exists or the lookup
     * fails.
     */
    public static interface AppLinkUrlListener {
        public abstract void onResult(String appLinkUrl);
    }

    public FbClient(String appId) {
        m_facebook = new Facebook(appId);
    }

    /**
     * Builds an app access token from the id and secret and sets its expiry to Long.MAX_VALUE so
     * it never lapses by time; the token contains '|', so saveSession and restoreSession skip it.
     */
    public FbClient(String appId, String appSecret) {
        this(appId);
        m_facebook.setAccessToken(getAppAccessToken(appId, appSecret));
        m_facebook.setAccessExpires(Long.MAX_VALUE);
    }

    public String getAppId() {
        return m_facebook.getAppId();
    }

    /**
     * Logs app activation only when initializeSdkIfNeeded returns true; otherwise it does nothing.
     */
    public void publishInstall(Context context) {
        if (initializeSdkIfNeeded(context)) {
            AppEventsLogger.activateApp(context);
        }
    }

    /**
     * Counts entries whose name is requested and whose status is "granted", then compares the
     * count with the number requested. Example: requesting {email, user_friends} with email
     * granted and user_friends declined gives 1 against 2, so false. Duplicate names in either
     * array skew the count, and getString throws JSONException when an entry lacks a field.
     */
    private boolean matches(JSONArray data, String[] permissions) throws JSONException {
        int found = 0;
        int l = data.length();

        for (int i=0; i<l; i++) {
            JSONObject permission = data.getJSONObject(i);
            String name = permission.getString("permission");
            String status = permission.getString("status");

            if (ArrayUtils.indexOf(permissions, name) != -1) {
                if (status.equals("granted")) {
                    found++;
                }
            }
        }

        return found == permissions.length;
    }

    /**
     * Internal callback for authorize; onAuthorized means the session is valid and holds every
     * requested permission.
     */
    private interface AuthorizeListener {
        public void onAuthorized();
        public void onCancel();
        public void onError(Throwable t);
    }

    private void authorize(final Activity activity, final String[] permissions, final AuthorizeListener listener) {
        // Tries the stored token first, so a saved login avoids the dialog.
        if (!m_facebook.isSessionValid()) {
            restoreSession(activity);
        }

        if (!m_facebook.isSessionValid()) {
            doAuthorize(activity, permissions, listener);
            return;
        }

        // With no permissions required, a valid session is enough and no /me/permissions round
        // trip is made.
        if (permissions == null || permissions.length == 0) {
            listener.onAuthorized();
            return;
        }

        // Passing null permissions makes the nested authorize inside request hit the early return
        // above, so this lookup does not recurse.
        request(activity, "/me/permissions", null, new RequestListener() {
            @Override
            public void onComplete(JSONObject response) {
                try {
                    // Any missing or declined permission starts a fresh login that asks for the
                    // full set.
                    if (!matches(response.getJSONArray("data"), permissions)) {
                        doAuthorize(activity, permissions, listener);
                    } else {
                        listener.onAuthorized();
                    }
                } catch (JSONException e) {
                    listener.onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                listener.onError(t);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * Runs the login flow. While it is open, the activity result listener forwards results to
     * authorizeCallback. Each outcome, including an exception thrown by authorize itself,
     * unregisters that listener so later results no longer reach it.
     */
    private void doAuthorize(final Activity activity, String[] permissions, final AuthorizeListener listener) {
        final Activity.OnActivityResultListener _listener = new Activity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                m_facebook.authorizeCallback(requestCode, resultCode, data);
            }
        };

        activity.addOnActivityResultListener(_listener);

        try {
            m_facebook.authorize(activity, permissions, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    // Persists the new token before reporting success, so later restoreSession
                    // calls find it.
                    saveSession(activity);
                    listener.onAuthorized();
                    activity.removeOnActivityResultListener(_listener);
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    // checkError may log out on an OAuthException before the listener hears of the
                    // error.
                    checkError(activity, e);
                    listener.onError(e);
                    activity.removeOnActivityResultListener(_listener);
                }

                @Override
                public void onError(DialogError e) {
                    checkError(activity, e);
                    listener.onError(e);
                    activity.removeOnActivityResultListener(_listener);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                    activity.removeOnActivityResultListener(_listener);
                }
            });
        } catch (Throwable t) {
            checkError(activity, t);
            listener.onError(t);
            activity.removeOnActivityResultListener(_listener);
        }
    }

    /**
     * Accepts only the "feed" action and otherwise throws IllegalArgumentException. It uses the
     * native share dialog when it can be presented, which skips authorize. Otherwise it logs in
     * with the given permissions and shows the web feed dialog.
     */
    public void dialog(final Activity activity, String action, final Bundle params, String[] permissions, final DialogListener listener) {
        if (!action.equals("feed")) {
            throw new IllegalArgumentException("Only feed dialog is supported");
        }

        // Copies the app id into the legacy Settings before any legacy dialog class is used.
        Settings.setApplicationId(getAppId());

        if (FacebookDialog.canPresentShareDialog(activity)) {
            doShareDialog(activity, params, listener);
        } else {
            authorize(activity, permissions, new AuthorizeListener() {
                @Override
                public void onAuthorized() {
                    doFeedDialog(activity, params, listener);
                }

                @Override
                public void onError(Throwable t) {
                    listener.onError(t);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    /**
     * Presents the native share dialog built from the name, caption, description, link and picture
     * params. The result arrives later in onActivityResult, where the helper matches it against
     * the tracked pending call.
     */
    private void doShareDialog(final Activity activity, Bundle params, final DialogListener listener) {
        final UiLifecycleHelper helper = new UiLifecycleHelper(activity, null);
        // The helper gets a null callback and null saved state; here it only tracks this one
        // pending call.
        helper.onCreate(null);

        activity.addOnActivityResultListener(new Activity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Keeps a reference to this anonymous listener so the dialog callbacks can
                // unregister it.
                final Activity.OnActivityResultListener self = this;

                helper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle values) {
                        String postId = FacebookDialog.getNativeDialogPostId(values);

                        // A result without a post id is reported as a cancel.
                        if (postId != null) {
                            listener.onComplete(values);
                        } else {
                            listener.onCancel();
                        }

                        activity.removeOnActivityResultListener(self);
                    }

                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception e, Bundle data) {
                        listener.onError(e);
                        activity.removeOnActivityResultListener(self);
                    }
                });
            }
        });

        FacebookDialog dlg = new FacebookDialog.ShareDialogBuilder(activity)
                .setName(params.getString("name"))
                .setCaption(params.getString("caption"))
                .setDescription(params.getString("description"))
                .setLink(params.getString("link"))
                .setPicture(params.getString("picture"))
                .build();

        // Tracking the returned pending call lets helper.onActivityResult pair the result with
        // this dialog.
        helper.trackPendingDialogCall(dlg.present());
    }

    /**
     * Shows the web feed dialog on the current session. A values bundle with post_id is a
     * completion. A bundle without it, or a FacebookOperationCanceledException, is a cancel. Any
     * other exception is an error.
     */
    private void doFeedDialog(Context context, Bundle params, final DialogListener listener) {
        WebDialog dlg = new WebDialog.FeedDialogBuilder(context, m_facebook.getSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException e) {
                if (values != null) {
                    if (values.containsKey("post_id")) {
                        listener.onComplete(values);
                    } else {
                        listener.onCancel();
                    }
                } else {
                    if (e instanceof FacebookOperationCanceledException) {
                        listener.onCancel();
                    } else {
                        listener.onError(e);
                    }
                }
            }
        }).build();

        dlg.show();
    }

    /**
     * Shortcut for a GET with an empty params bundle.
     */
    public void request(Activity activity, final String path, String[] permissions, final RequestListener listener) {
        request(activity, path, new Bundle(), "GET", permissions, listener);
    }

    /**
     * Checks the session and permissions through authorize, then runs the call in the background;
     * auth errors and cancels go straight to the listener.
     */
    public void request(final Activity activity, final String path, final Bundle params, final String method, String[] permissions, final RequestListener listener) {
        authorize(activity, permissions, new AuthorizeListener() {
            @Override
            public void onAuthorized() {
                doRequest(activity, path, params, method, listener);
            }

            @Override
            public void onError(Throwable t) {
                listener.onError(t);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    /**
     * Runs the blocking request in doInBackground and hands either the JSONObject or the Throwable
     * to onProgressUpdate, which tells them apart by type.
     */
    private void doRequest(final Context context, final String path, final Bundle params, final String method, final RequestListener listener) {
        new AsyncTask<Object>(context) {
            @Override
            protected void doInBackground() {
                try {
                    JSONObject response = doRequest(context, path, params, method);
                    publishProgress(response);
                } catch (Throwable t) {
                    publishProgress(t);
                }
            }

            @Override
            protected void onProgressUpdate(Object response) {
                if (response instanceof JSONObject) {
                    listener.onComplete((JSONObject)response);
                } else {
                    listener.onError((Throwable)response);
                }
            }
        }.execute();
    }

    /**
     * Prefixes the path with the API version and parses the text as JSON. On any failure,
     * checkError runs first and the throwable is rethrown to the caller.
     */
    private JSONObject doRequest(Context context, String path, Bundle params, String method) throws Throwable {
        try {
            String response = m_facebook.request("/v2.2" + path, params, method);

            // Wrap top-level arrays into an object
            if (response.startsWith("[")) {
                // Example: a response of [1,2] becomes { "data": [1,2] }, so it can be parsed as a
                // JSONObject.
                response = "{ \"data\": " + response + " }";
            }

            return Util.parseJson(response);
        } catch (Throwable t) {
            checkError(context, t);
            throw t;
        }
    }

    /**
     * Only FacebookError is handled; other throwables pass through untouched. An OAuthException
     * clears the session, so the next authorize starts a new login.
     */
    private void checkError(Context context, Throwable t) {
        if (t instanceof FacebookError) {
            FacebookError e = (FacebookError)t;

            Log.e("Facebook", "Received error " + e.getErrorCode() + " (" + e.getErrorType() + ")");

            if ("OAuthException".equals(e.getErrorType())) {
                logout(context);
            }
        }
    }

    /**
     * Clears the in-memory token and stores a null token with expiry 0. The SDK logout then runs
     * in the background with its failures ignored, so the local state is cleared whatever happens
     * there.
     */
    public void logout(Context context) {
        m_facebook.setAccessToken(null);
        m_facebook.setAccessExpires(0);
        saveSession(context, null, 0);

        // Log out of the SDK session in the background
        new AsyncTask<Void>(context) {
            @Override
            protected void doInBackground() {
                try {
                    m_facebook.logout(context);
                } catch (Throwable ignore) {
                    // Swallow any exceptions
                }
            }

            @Override
            protected void onProgressUpdate(Void v) {
            }
        }.execute();
    }

    /**
     * Returns true only when Config.API_LEVEL is at least 15 and an app id is set. The newer SDK
     * is initialised once, guarded by isInitialized.
     */
    private boolean initializeSdkIfNeeded(Context context) {
        if (Config.API_LEVEL >= 15 && !TextUtils.isEmpty(getAppId())) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.setApplicationId(getAppId());
                FacebookSdk.sdkInitialize(context);
            }

            return true;
        }

        return false;
    }

    /**
     * False when the SDK cannot be set up or the invite dialog cannot be shown.
     */
    public boolean isAppInviteSupported(Context context) {
        return initializeSdkIfNeeded(context) && AppInviteDialog.canShow();
    }

    /**
     * Returns false without showing anything when invites are not supported; true means the dialog
     * was shown, not that an invite was sent.
     */
    public boolean sendAppInvite(Activity activity, String appLinkUrl) {
        if (!isAppInviteSupported(activity)) {
            return false;
        }

        AppInviteDialog.show(activity, new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).build());
        return true;
    }

    /**
     * Looks for an app-link URL in the launching intent first. Only on first start does it fetch
     * deferred link data from the server. Every path ends in exactly one onResult call.
     */
    public void getAppLinkUrl(final Activity activity, boolean firstStart, final AppLinkUrlListener listener) {
        if (!initializeSdkIfNeeded(activity)) {
            listener.onResult(null);
            return;
        }

        Uri appLinkUrl = AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());

        if (appLinkUrl != null) {
            listener.onResult(appLinkUrl.toString());
            return;
        }

        if (!firstStart) {
            listener.onResult(null);
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(final AppLinkData appLinkData) {
                // The listener is posted to the UI thread with runOnUiThread rather than called
                // from the fetch callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appLinkData != null) {
                            // Any failure reading the argument bundle becomes a null result.
                            try {
                                String nativeUrl = appLinkData.getArgumentBundle().getString("com.facebook.platform.APPLINK_NATIVE_URL");
                                listener.onResult(nativeUrl);
                            } catch (Throwable t) {
                                listener.onResult(null);
                            }
                        } else {
                            listener.onResult(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * App tokens take the form id|secret; isAppAccessToken relies on that '|' to tell them from
     * user tokens.
     */
    private static String getAppAccessToken(String appId, String appSecret) {
        return appId + "|" + appSecret;
    }

    private static boolean isAppAccessToken(String accessToken) {
        return accessToken != null && accessToken.contains("|");
    }

    /**
     * Reads the token and expiry, defaulting to null and 0. A stored app token is not loaded,
     * which leaves the current state as it is.
     */
    private void restoreSession(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "facebook");
        String accessToken = prefs.getString("token", null);
        long accessExpires = prefs.getLong("expires", 0);

        // Don't use app access token from storage
        if (!isAppAccessToken(accessToken)) {
            m_facebook.setAccessToken(accessToken);
            m_facebook.setAccessExpires(accessExpires);
        }
    }

    /**
     * Persists the current token unless it is an app token.
     */
    private void saveSession(Context context) {
        String accessToken = m_facebook.getAccessToken();
        long accessExpires = m_facebook.getAccessExpires();

        // Don't save app access token
        if (!isAppAccessToken(accessToken)) {
            saveSession(context, accessToken, accessExpires);
        }
    }

    /**
     * Writes both values with apply, which commits asynchronously; a null token, as logout passes,
     * is stored as a removal of the key.
     */
    private void saveSession(Context context, String accessToken, long accessExpires) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "facebook").edit();

        editor.putString("token", accessToken);
        editor.putLong("expires", accessExpires);
        editor.apply();
    }
}
