/*
 * Handles push registration and incoming push messages as a broadcast receiver. register and
 * unregister send request intents to the Play services package. The resulting REGISTRATION
 * broadcast arrives in onReceive, which stores or clears the registration id in the "gcm"
 * preferences and notifies each handler added with addHandler. RECEIVE broadcasts are forwarded to
 * NotificationService with a push action and then passed to the same handlers. The handler list is
 * static, so all receiver instances share it, and every access to it is synchronized on the list.
 */
package com.google.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.BundleUtils;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygeekchina.notifs.NotificationService;

import java.util.ArrayList;

public class PushReceiver extends BroadcastReceiver {
    public interface PushHandler {
        public void onRegistrationResult(Context context, String registrationId);

        void onMessageReceived(Context context, Intent intent);
    }

    // Constants
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_APP = "app";
    public static final String EXTRA_SENDER = "sender";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String LOG = "PushReceiver";

    // Static members
    private static final ArrayList<PushHandler> m_handlers = new ArrayList<PushHandler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts without an action are dropped before any comparison is made.
        if (action == null) return;

        if (action.equals(ACTION_REGISTRATION)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            // Only whether the unregistered extra is present matters, not its value.
            boolean unregistered = intent.getStringExtra(EXTRA_UNREGISTERED) != null;
            String error = intent.getStringExtra(EXTRA_ERROR);

            onRegistrationResult(context, registrationId, unregistered, error);
        }
        else if (action.equals(ACTION_RECEIVE)) {
            try {
                // Exceptions from the service start or from a handler are logged, so they do not
                // propagate out of onReceive.
                onMessageReceived(context, intent);
            }
            catch (Throwable e) {
                android.util.Log.e(LOG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * A null id removes the key, so getRegistrationId then returns null.
     */
    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "gcm");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registrationId", registrationId);
        editor.apply();
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "gcm");
        return prefs.getString("registrationId", null);
    }

    public static void register(Context context, String sender) {
        android.util.Log.d(LOG, "Registering push (sender=" + sender + ")");
        Intent intent = new Intent(ACTION_REGISTER);
        // The app extra is a broadcast PendingIntent that identifies the calling app to the
        // registration service.
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra(EXTRA_SENDER, sender);
        // Setting the package makes the service intent explicit and directs it to Play services.
        intent.setPackage("com.google.android.gms");
        context.startService(intent);
    }

    public static void unregister(Context context) {
        android.util.Log.d(LOG, "Unregistering push");
        Intent intent = new Intent(ACTION_UNREGISTER);
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.setPackage("com.google.android.gms");
        context.startService(intent);
    }

    private void onRegistrationResult(Context context, String registrationId, boolean unregistered, String error) {
        // Registration failed
        if (error != null) {
            android.util.Log.e(LOG, error);
        }
        else {
            // Registration succeeded
            if (!unregistered) {
                android.util.Log.d(LOG, "Registered (registration_id=" + registrationId + ")");
                setRegistrationId(context, registrationId);
            }
            else { // Unregistered
                android.util.Log.d(LOG, "Unregistered");
                setRegistrationId(context, null);
            }

            synchronized (m_handlers) {
                for (PushHandler h : m_handlers) {
                    // Handlers receive null after an unregistration, which matches the value just
                    // stored.
                    h.onRegistrationResult(context, !unregistered ? registrationId : null);
                }
            }
        }
    }

    private void onMessageReceived(Context context, Intent intent) {
        android.util.Log.d(LOG, "Received message (msg=" + BundleUtils.toString(intent.getExtras()) + ")");

        // The service receives the same extras as the push and is started before the handlers run,
        // so a failing handler does not prevent it.
        Intent push = new Intent(context, NotificationService.class);
        push.setAction("notifs.intent.action.PUSH");
        push.putExtras(intent.getExtras());
        context.startService(push);

        synchronized (m_handlers) {
            for (PushHandler h : m_handlers) {
                h.onMessageReceived(context, intent);
            }
        }
    }

    /**
     * No removal method exists in this class, so an added handler stays in the shared list while
     * the class is loaded.
     */
    public static void addHandler(PushHandler handler) {
        synchronized (m_handlers) {
            m_handlers.add(handler);
        }
    }
}
