/*
 * Obtains OAuth access tokens for a Google account through Play services and sends authenticated
 * GET requests with them. authorize opens an account picker, and authorizeAccount then fetches a
 * token in a background LoaderTask. If Play services reports a user-recoverable error,
 * recoverAuthException shows its screen and, on approval, calls authorizeAccount again. Both UI
 * steps register a one-shot result listener on the shared Activity before starting the activity
 * for a result, so the listener is in place when the result arrives. send runs a request with a
 * bearer token and clears the cached token when the server answers 401.
 */
package com.google.api.client;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.app.Activity.OnActivityResultListener;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpError;
import android.ext.os.LoaderTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GoogleApiClient {
    /**
     * Receives the outcome of authorize: the chosen account with its token, an error, or onCancel
     * when the account picker is dismissed.
     */
    public interface AuthListener {
        public void onSuccess(String accountName, String token);

        public void onFailure(Throwable error);

        public void onCancel();
    }

    /**
     * handleStream is called from the background step while the connection is still open, and its
     * return value is what onSuccess is later given.
     */
    public interface RequestListener<Result> {
        public Result handleStream(InputStream inputStream) throws IOException;

        public void onSuccess(Result result);

        public void onFailure(Throwable error);
    }

    // Members
    private Activity m_activity;

    public GoogleApiClient(Activity activity) {
        m_activity = activity;
    }

    public static boolean isAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public void authorize(final String scope, final AuthListener listener) {
        m_activity.addOnActivityResultListener(new OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    authorizeAccount(accountName, scope, listener);
                }
                else {
                    listener.onCancel();
                }

                // The listener removes itself after handling one result, so later activity results
                // do not rerun this flow.
                m_activity.removeOnActivityResultListener(this);
            }
        });

        // Restricts the picker to accounts of type "com.google"; the chosen name comes back in the
        // result Intent under KEY_ACCOUNT_NAME.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {
            "com.google"
        }, false, null, null, null, null);

        m_activity.startActivityForResult(intent, 0);
    }

    private void authorizeAccount(final String accountName, final String scope, final AuthListener listener) {
        new LoaderTask<String>(m_activity) {
            @Override
            protected String doInBackground() throws Exception {
                // getToken blocks, so it runs in the background step; the requested scope is
                // passed with an oauth2 prefix.
                return GoogleAuthUtil.getToken(m_activity, accountName, "oauth2: " + scope);
            }

            @Override public void onSuccess(String token) {
                listener.onSuccess(accountName, token);
            }

            @Override public void onFailure(Throwable e) {
                // A UserRecoverableAuthException carries an Intent the user can act on, such as a
                // consent screen, so the recovery flow starts instead of a plain failure.
                if (e instanceof UserRecoverableAuthException) {
                    recoverAuthException((UserRecoverableAuthException) e, accountName, scope, listener);
                }
                else {
                    listener.onFailure(e);
                }
            }
        }.execute();
    }

    private void recoverAuthException(UserRecoverableAuthException error, final String accountName, final String scope, final AuthListener listener) {
        m_activity.addOnActivityResultListener(new OnActivityResultListener() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // After the user resolves the problem, the token fetch is retried; another
                    // recoverable error leads back through the recovery screen.
                    authorizeAccount(accountName, scope, listener);
                }
                else {
                    listener.onFailure(new IOException("Authorization failed"));
                }

                m_activity.removeOnActivityResultListener(this);
            }
        });

        m_activity.startActivityForResult(error.getIntent(), 0);
    }

    public void send(final String url, final String token, final RequestListener listener) {
        new LoaderTask<Object>(m_activity) {
            @Override
            protected Object doInBackground() throws Exception {
                try {
                    Properties headers = new Properties();
                    headers.put("Authorization", "Bearer " + token);

                    HttpConnection cnx = HttpClient.doGet(getContext(), headers, url);

                    // The stream is only usable inside handleStream, because the finally block
                    // disconnects as soon as handleStream returns or throws.
                    try {
                        InputStream stream = cnx.getInputStream();
                        return listener.handleStream(stream);
                    }
                    finally {
                        cnx.disconnect();
                    }
                }
                catch (HttpError e) {
                    // A 401 means the token was rejected; clearing it from the GoogleAuthUtil
                    // cache lets the next getToken fetch a new one, and the error is still
                    // rethrown to reach onFailure.
                    if (e.getErrorCode() == 401) { // Authentication failed
                        clearToken(token);
                    }

                    throw e;
                }
            }

            @Override
            public void onSuccess(Object result) {
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable e) {
                listener.onFailure(e);
            }
        }.execute();
    }

    /**
     * Failures while clearing are ignored, so they cannot replace the HttpError that send
     * rethrows.
     */
    private void clearToken(String token) {
        try {
            GoogleAuthUtil.clearToken(m_activity, token);
        }
        catch (Throwable e) {
        }
    }
}
