/*
 * Defines the contract each friend source implements and stores a per-class connected flag in the
 * friends shared preferences. Callers check isAvailable, connect, then call getFriends. They use
 * the invite methods only when the matching support check returns true. Results arrive through the
 * three listener interfaces, each with success, failure and cancel.
 */
package com.solvarex.appygeekchina.friends;

import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class FriendsProvider {
    private Activity m_activity;

    public FriendsProvider(Activity activity) {
        m_activity = activity;
    }

    public Activity getActivity() {
        return m_activity;
    }

    public abstract String getIdentifier();
    public abstract String getName();
    /**
     * Defaults to the plain name; ContactsFriendsProvider overrides it with a string resource.
     */
    public String getLocalizedName() { return getName(); }

    public abstract Drawable getIcon();

    public void setConnected(boolean connected) {
        Activity activity = getActivity();
        SharedPreferences settings = Preferences.getSharedPreferences(activity, "friends");
        SharedPreferences.Editor settingsEditor = settings.edit();
        // The key comes from the runtime class name, so two providers sharing an identifier, such
        // as Gmail and Contacts, still keep separate flags; apply writes asynchronously.
        String key = getClass().getSimpleName() + ".connected";
        settingsEditor.putBoolean(key, connected);
        settingsEditor.apply();
    }

    public boolean isConnected() {
        Activity activity = getActivity();
        SharedPreferences settings = Preferences.getSharedPreferences(activity, "friends");
        String key = getClass().getSimpleName() + ".connected";
        // Defaults to false when nothing was stored.
        return settings.getBoolean(key, false);
    }

    public void disconnect() {
        // Only clears the stored flag.
        setConnected(false);
    }

    public abstract boolean isAvailable();

    public abstract void connect(ConnectListener listener);

    public boolean isAppInviteSupported() { return false; }
    public void sendAppInvite(String accountId, InviteListener listener) {
        // Throws when unsupported; when supported this base does nothing, so providers that enable
        // invites must override it.
        if (!isAppInviteSupported())
            throw new UnsupportedOperationException();
    }
    public boolean isInviteSupported() { return false; }
    public void sendInvite(String accountId, String contactId, InviteListener listener) {
        if (!isInviteSupported())
            throw new UnsupportedOperationException();
    }

    public abstract void getFriends(boolean silent, FriendsListener listener);

    public static interface ConnectListener {
        public void onSuccess(String userId);
        public void onFailure(Throwable error);
        public void onCancel();
    }

    public static interface InviteListener {
        public void onSuccess();
        public void onFailure(Throwable error);
        public void onCancel();
    }

    public static interface FriendsListener {
        public void onSuccess(ArrayList<Friend> friends);
        public void onFailure(Throwable error);
        public void onCancel();
	}

}
