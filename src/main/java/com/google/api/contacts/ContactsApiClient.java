/*
 * Reads the user's Google contacts and keeps the account name and token in the "contacts_api"
 * shared preferences between calls. getContacts reloads that session, then does one of three
 * things: it requests the feed directly, it fails when silent and no session exists, or it runs
 * the interactive authorize flow of GoogleApiClient and saves the new session first.
 * requestContacts fetches the contacts feed and parses it with ContactsParser. On a 401 it wipes
 * the session and, when not silent, calls getContacts again so the user is asked to authorize.
 */
package com.google.api.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.contacts.Contact;
import android.ext.net.HttpError;
import android.ext.preference.Preferences;

import com.google.api.client.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ContactsApiClient {
    public interface ContactListener {
        public void onSuccess(ArrayList<Contact> contacts);

        public void onFailure(Throwable error);

        public void onCancel();
    }

    // Members
    private String m_accountName;
    private String m_token;
    private Activity m_activity;
    private GoogleApiClient m_apiClient;

    public ContactsApiClient(Activity activity) {
        m_activity = activity;
        m_apiClient = new GoogleApiClient(activity);
    }

    public static boolean isAvailable(Context context) {
        return GoogleApiClient.isAvailable(context);
    }

    /**
     * Both values must be present; loadSession sets either one to null when its preference key is
     * missing.
     */
    private boolean isAuthorized() {
        return m_token != null && m_accountName != null;
    }

    public void getContacts(final int maxResults, final boolean silent, final ContactListener listener) {
        // Reloading on each call picks up a session saved or cleared by an earlier call, including
        // one wiped after a 401.
        loadSession();

        if (isAuthorized()) {
            requestContacts(maxResults, silent, listener);
        }
        else if (silent) {
            listener.onFailure(new IOException("Not authorized"));
        }
        else {
            m_apiClient.authorize("https://www.googleapis.com/auth/contacts.readonly", new GoogleApiClient.AuthListener() {
                @Override
                public void onSuccess(String accountName, String token) {
                    m_accountName = accountName;
                    m_token = token;
                    saveSession();

                    // Passing silent as true means a 401 right after a fresh authorization is
                    // reported as a failure instead of prompting the user again.
                    requestContacts(maxResults, true, listener);
                }

                @Override
                public void onFailure(Throwable e) {
                    listener.onFailure(e);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    private void requestContacts(final int maxResults, final boolean silent, final ContactListener listener) {
        String url = String.format("https://www.google.com/m8/feeds/contacts/%s/full?max-results=%d", m_accountName, maxResults);

        m_apiClient.send(url, m_token, new GoogleApiClient.RequestListener<ArrayList<Contact>>() {
            @Override
            public ArrayList<Contact> handleStream(InputStream inputStream) throws IOException {
                try {
                    ContactsParser parser = new ContactsParser();
                    return parser.parseContacts(inputStream);
                }
                catch (XmlPullParserException e) {
                    // Parse errors are wrapped in an IOException because that is the only checked
                    // exception handleStream declares.
                    throw new IOException("Error parsing contacts: " + e.getMessage());
                }
            }

            @Override
            public void onSuccess(ArrayList<Contact> contacts) {
                listener.onSuccess(contacts);
            }

            @Override
            public void onFailure(Throwable e) {
                if (e instanceof HttpError && ((HttpError) e).getErrorCode() == 401) { // Authentication failed
                    m_accountName = null;
                    m_token = null;
                    saveSession();

                    // On the retry, loadSession finds no session, so when not silent the account
                    // picker opens; the original listener receives the final outcome.
                    if (!silent) {
                        getContacts(maxResults, silent, listener);
                        return;
                    }
                }

                listener.onFailure(e);
            }
        });
    }

    /**
     * putString with a null value removes the key, so a cleared session is later read back by
     * loadSession as null.
     */
    private void saveSession() {
        SharedPreferences prefs = Preferences.getSharedPreferences(m_activity, "contacts_api");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_name", m_accountName);
        editor.putString("token", m_token);
        editor.apply();
    }

    private void loadSession() {
        SharedPreferences prefs = Preferences.getSharedPreferences(m_activity, "contacts_api");
        m_accountName = prefs.getString("account_name", null);
        m_token = prefs.getString("token", null);
    }
}
