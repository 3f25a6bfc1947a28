/*
 * Signs a user in through one of five providers and reports one uniform profile (provider, id,
 * first and last name, email, photo URL) to a single Listener. connect dispatches on the provider
 * string to a per-provider flow, and each flow reports through notifySuccess, notifyError or
 * notifyCancel, which clear the connecting flag and post the listener call to the UI thread. The
 * instance is itself the Facebook request listener and the Google+ connection listener, so those
 * callbacks land on its own overridden methods. Stats is told when the connecting flag is set
 * before dispatch and again when an outcome clears it.
 */
package com.solvarex.appygeekchina.accounts;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.support.PermissionChecker;

import com.facebook.android.helpers.FbClient;
import com.facebook.android.helpers.FbUtils;
import com.google.android.gms.plus.model.people.Person;
import com.google.plus.PlusClient;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;
import com.sina.weibo.WeiboClient;
import com.twitter.android.TwitterClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both provider callback interfaces itself; its onError and onCancel also serve as the
 * shared error and cancel paths that the Twitter and Google flows call.
 */
public class AuthenticationManager implements FbClient.RequestListener, PlusClient.ConnectionListener {

    /**
     * Receives the outcome of a connect call on the activity's UI thread, since every notify
     * method posts through runOnUiThread. Fields a provider does not supply arrive as null; the MR
     * flow, for example, passes null for id, both names and photo.
     */
    public static interface Listener {
        void onSuccess(String provider, String id, String firstName, String lastName, String email, String photoUrl);

        void onError(Throwable e);

        void onCancel();

    }

    /**
     * Provider keys accepted by isSupportedProvider, connect and disconnect; any other string
     * makes those throw IllegalArgumentException. getProviders returns this same array instance.
     */
    private static final String[] PROVIDERS = new String[] { "MR", "Facebook", "Twitter", "Google", "Weibo" };

    public static String[] getProviders() {
        return PROVIDERS;
    }

    private Context m_context;
    private Activity m_activity;
    private boolean m_connecting = false;
    private Listener m_listener;

    public AuthenticationManager(Activity activity, Listener listener) {
        m_context = activity;
        m_activity = activity;
        m_listener = listener;
    }

    /**
     * MR is always offered; Facebook, Twitter and Weibo only when their key read from API is
     * non-empty, and Google when PlusClient reports it available.
     */
    public boolean isSupportedProvider(String provider) {
        switch (provider) {
        case "MR":
            return true;
        case "Facebook":
            return hasFacebook();
        case "Twitter":
            return hasTwitter();
        case "Google":
            return hasGoogle();
        case "Weibo":
            return hasWeibo();
        default:
            throw new IllegalArgumentException("Unknown provider " + provider);
        }
    }

    /**
     * Sets the connecting flag, which also starts a Stats activity session, then starts the
     * provider flow; the outcome arrives later through the Listener, and the flag stays set until
     * a notify method runs.
     */
    public void connect(String provider) {
        setConnecting(true);

        switch (provider) {
        case "MR":
            connectAccount();
            break;
        case "Facebook":
            fbConnect();
            break;
        case "Twitter":
            twitterLogin();
            break;
        case "Google":
            googleSignIn();
            break;
        case "Weibo":
            weiboLogin();
            break;
        default:
            throw new IllegalArgumentException("Unknown provider " + provider);
        }
    }

    /**
     * Ends the provider session without touching the connecting flag or notifying the listener; MR
     * has nothing to undo.
     */
    public void disconnect(String provider) {
        switch (provider) {
        case "MR":
            disconnectAccount();
            break;
        case "Facebook":
            fbDisconnect();
            break;
        case "Twitter":
            twitterLogout();
            break;
        case "Google":
            googleSignOut();
            break;
        case "Weibo":
            weiboLogout();
            break;
        default:
            throw new IllegalArgumentException("Unknown provider " + provider);
        }
    }

    /**
     * Pairs Stats.onStartActivity with Stats.onStopActivity around one sign-in: connect passes
     * true once, and each notify method passes false.
     */
    private void setConnecting(boolean connecting) {
        if (connecting) {
            Stats.onStartActivity(m_activity, false);
            m_connecting = true;
        }
        else {
            Stats.onStopActivity(m_activity);
            m_connecting = false;
        }
    }

    public boolean isConnecting() {
        return m_connecting;
    }

    /**
     * Reports success after the GET_ACCOUNTS request completes, whatever its result, with only the
     * email filled in.
     */
    private void connectAccount() {
        PermissionChecker.requestPermission(m_activity, Manifest.permission.GET_ACCOUNTS, new PermissionChecker.OnRequestPermissionResultListener() {

            @Override
            public void onRequestPermissionResult(String permission, int result) {
                String uid = null;
                String firstName = null;
                String lastName = null;
                String email = getDefaultEmail();
                String icon = null;
                notifySuccess("MR", uid, firstName, lastName, email, icon);
            }

        });
    }

    private void disconnectAccount() {
        // Nothing to do
    }

    /**
     * Returns the name of the first account of type com.google, or null when there is none or the
     * lookup throws SecurityException.
     */
    private String getDefaultEmail() {
        String email = null;

        try {
            AccountManager accountManager = AccountManager.get(m_context);
            android.accounts.Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) email = accounts[0].name;
        }
        catch (SecurityException e) {
            // Do nothing
        }

        return email;
    }

    /**
     * Field initializers run before the constructor body, so the Facebook client exists as soon as
     * the manager is built; an empty id disables the provider through hasFacebook.
     */
    private String APP_ID = API.getString("facebook");
    private FbClient m_facebook = new FbClient(APP_ID);

    private void fbConnect() {
        // Requests the /me object with the email and user_friends permissions; the answer comes
        // back to onComplete, onError or onCancel on this instance.
        m_facebook.request(m_activity, "/me", new String[] { "email", "user_friends" }, this);
    }

    private void fbDisconnect() {
        m_facebook.logout(m_context);
    }

    private boolean hasFacebook() {
        return !APP_ID.equals("");
    }

    /**
     * getString throws JSONException when a field is absent, for example when the response has no
     * email, and any such throw is sent to onError instead of reporting success.
     */
    @Override
    public void onComplete(JSONObject response) {
        try {
            String uid = response.getString("id");
            String firstName = response.getString("first_name");
            String lastName = response.getString("last_name");
            String email = response.getString("email");
            String icon = FbUtils.getProfileIconUrl(uid);
            notifySuccess("Facebook", uid, firstName, lastName, email, icon);
        }
        catch (Throwable e) {
            onError(e);
        }
    }

    /**
     * Shared error path: besides Facebook, the Twitter task, the Google permission callback and
     * onConnectionFailed all call it.
     */
    @Override
    public void onError(Throwable e) {
        notifyError(e);
    }

    @Override
    public void onCancel() {
        notifyCancel();
    }

    /**
     * Twitter credentials read from API; only the key is checked by hasTwitter.
     */
    private final String CONSUMER_KEY = API.getString("twitter_key");
    private final String CONSUMER_SECRET = API.getString("twitter_secret");
    private TwitterClient m_twitter = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);

    /**
     * After login succeeds, fetches the profile in doInBackground and hands it to onProgressUpdate
     * through publishProgress for parsing; a throw in either step goes to onError.
     */
    private void twitterLogin() {
        m_twitter.login(m_activity, new TwitterClient.LoginListener() {

            @Override
            public void onSuccess() {
                new AsyncTask<JSONObject>(m_context) {

                    @Override
                    protected void doInBackground() throws Exception {
                        try {
                            JSONObject response = m_twitter.getProfile();
                            publishProgress(response);
                        }
                        catch (Throwable e) {
                            AuthenticationManager.this.onError(e);
                        }
                    }

                    @Override
                    protected void onProgressUpdate(JSONObject response) {
                        try {
                            String firstName = null;
                            String lastName = null;
                            String uid = response.getString("id_str");
                            // The display name is split on single spaces and only the first two
                            // parts are kept: "x y z" gives first name x and last name y, and a
                            // one-word name leaves the last name null.
                            String[] name = response.getString("name").split(" ");
                            if (name.length > 0) firstName = name[0];
                            if (name.length > 1) lastName = name[1];
                            // optString with a null fallback makes the email optional, unlike the
                            // getString calls around it, which throw when their field is missing.
                            String email = response.optString("email", null);
                            String icon = response.getString("profile_image_url");
                            if (icon != null) icon = TwitterClient.getOriginalProfileImageUrl(icon);
                            notifySuccess("Twitter", uid, firstName, lastName, email, icon);
                        }
                        catch (Throwable e) {
                            AuthenticationManager.this.onError(e);
                        }
                    }

                }.execute();
            }

            @Override
            public void onFailure(IOException e) {
                notifyError(e);
            }

            @Override
            public void onCancel() {
                notifyCancel();
            }

        });
    }

    private void twitterLogout() {
        m_twitter.logout(m_context);
    }

    private boolean hasTwitter() {
        return !CONSUMER_KEY.equals("");
    }

    /**
     * Created on first sign-in and dropped on sign-out; the permission callback treats null as a
     * sign-out that happened while it waited.
     */
    private PlusClient m_plusClient;

    private void googleSignIn() {
        // Reuses an existing client; the result arrives on onConnectionSuccess, onConnectionFailed
        // or onConnectionCanceled.
        if (m_plusClient == null) m_plusClient = new PlusClient(m_activity, this);       
        m_plusClient.connect();
    }

    /**
     * Does nothing when no client exists; otherwise disconnects and clears it, so the next sign-in
     * builds a new one.
     */
    private void googleSignOut() {
        if (m_plusClient != null) {
            m_plusClient.disconnect();
            m_plusClient = null;
        }
    }

    private boolean hasGoogle() {
        return PlusClient.isAvailable(m_context);
    }

    /**
     * Reads the profile only after a GET_ACCOUNTS request completes, and signs out right after
     * reporting success, so a later connect starts again from a new client.
     */
    @Override
    public void onConnectionSuccess() {
        PermissionChecker.requestPermission(m_activity, Manifest.permission.GET_ACCOUNTS, new PermissionChecker.OnRequestPermissionResultListener() {

            @Override
            public void onRequestPermissionResult(String permission, int result) {
                if (m_plusClient == null) {
                    onError(new Exception("Google+ client has been disconnected"));
                }
                else {
                    Person me = m_plusClient.getCurrentPerson();

                    // A null current person is reported as a missing client id for this package
                    // and release certificate.
                    if (me == null) {
                        onError(new Exception("No client ID defined for package " + m_context.getPackageName() + " and release certificate"));
                    }
                    else {
                        Person.Name name = me.getName();
                        Person.Image image = me.getImage();
                        String uid = me.getId();
                        String firstName = name != null ? name.getGivenName() : null;
                        String lastName = name != null ? name.getFamilyName() : null;
                        // The email is the client's account name rather than a field of the
                        // Person.
                        String email = m_plusClient.getAccountName();
                        String photoUrl = image != null ? image.getUrl() : null;
                        notifySuccess("Google", uid, firstName, lastName, email, photoUrl);
                        googleSignOut();
                    }
                }
            }

        });
    }

    /**
     * Failure and cancel also release the client after reporting.
     */
    @Override
    public void onConnectionFailed(Exception e) {
        onError(e);
        googleSignOut();
    }

    @Override
    public void onConnectionCanceled() {
        onCancel();
        googleSignOut();
    }

    /**
     * Created lazily by login and discarded by logout; an empty APP_KEY disables the provider
     * through hasWeibo.
     */
    private WeiboClient m_weibo = null;
    private final String APP_KEY = API.getString("weibo");

    private void weiboLogin() {
        if (m_weibo == null) m_weibo = new WeiboClient(m_activity, APP_KEY);
        m_weibo.login(new WeiboClient.LoginListener() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String firstName = null;
                    String lastName = null;
                    String uid = response.getString("id");
                    // Name is split as in the Twitter flow: the first two space-separated parts
                    // become first and last name.
                    String[] name = response.getString("name").split(" ");
                    if (name.length > 0) firstName = name[0];
                    if (name.length > 1) lastName = name[1];
                    // Email comes from getDefaultEmail, not from the response, so it can be null.
                    String email = getDefaultEmail();
                    String icon = response.getString("avatar_hd");
                    notifySuccess("Weibo", uid, firstName, lastName, email, icon);
                }
                catch (JSONException e) {
                    // A missing id, name or avatar_hd field goes through this listener's own
                    // onFailure and so reaches notifyError.
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                notifyError(e);
            }

            @Override
            public void onCancel() {
                notifyCancel();
            }

        });
    }

    private void weiboLogout() {
        // Builds a client when none exists so logout can run before any login in this instance,
        // then drops it.
        if (m_weibo == null) m_weibo = new WeiboClient(m_activity, APP_KEY);
        m_weibo.logout();
        m_weibo = null;
    }

    private boolean hasWeibo() {
        return !APP_KEY.equals("");
    }

    /**
     * Clears the connecting flag on the calling thread before posting the listener call to the UI
     * thread; notifyError and notifyCancel keep the same order.
     */
    private void notifySuccess(final String provider, final String id, final String firstName, final String lastName, final String email, final String photoUrl) {
        setConnecting(false);

        m_activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                m_listener.onSuccess(provider, id, firstName, lastName, email, photoUrl);
            }

        });
    }

    private void notifyError(final Throwable e) {
        setConnecting(false);
        
        m_activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                m_listener.onError(e);
            }

        });

    }

    private void notifyCancel() {
        setConnecting(false);
        
        m_activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                m_listener.onCancel();
            }

        });
    }

}
