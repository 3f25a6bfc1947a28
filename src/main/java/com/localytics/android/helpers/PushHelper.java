package com.localytics.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gcm.PushReceiver;
import com.localytics.android.Localytics;

/**
 * GCM receiver that forwards registration and push intents to Localytics
 * while also keeping the local registration id in sync.
 */

public class PushHelper extends PushReceiver {

    /**
     * Intents with a null action are dropped entirely; every other action is passed to the base
     * receiver after any Localytics forwarding.
     */
    private static final String LOG = "Localytics";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action != null) {
            // Only registration and receive intents are forwarded to Localytics; everything else goes to the base receiver.
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                new com.localytics.android.PushReceiver().onReceive(context, intent);
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                Localytics.handlePushNotificationReceived(intent);
            }

            super.onReceive(context, intent);
        }
    }

    public static boolean isPushEnabled(Context context) {
        String registrationId;

        try {
            registrationId = Localytics.getPushRegistrationId();
            // An empty id from Localytics counts as unregistered, so null rather than "" is stored
            // locally.
            registrationId = "".equals(registrationId) ? null : registrationId;
            PushReceiver.setRegistrationId(context, registrationId);
        } catch (Exception e) {
            Log.w(LOG, "" + e.getMessage());
            // If the Localytics lookup or the local store throws, the answer falls back to the
            // locally stored id.
            registrationId = PushReceiver.getRegistrationId(context);
        }

        return registrationId != null;
    }

    public static void registerPush(Context context, String push) {
        Localytics.setPushDisabled(false);
        Localytics.registerPush(push);
    }

}
