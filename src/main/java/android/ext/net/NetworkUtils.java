/*
 * Reports the current network state from a cached NetworkInfo. On the first query it fetches the
 * ConnectivityManager through the application context and registers a receiver. The receiver
 * refreshes the cache on every connectivity broadcast, so later queries read the cached value
 * instead of asking the system. States are reported as small integer codes, and getNetworkName
 * turns them into labels.
 */
package android.ext.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.ext.app.Application;
import android.ext.util.Log;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    private static ConnectivityManager m_manager = null;
    /**
     * Null when no network is active; rewritten by the receiver on every connectivity change.
     */
    private static NetworkInfo m_active = null;

    /**
     * Synchronized, with a null check, so that a single receiver is registered even when first
     * queries race. A non-null m_manager marks setup as complete.
     */
    private static synchronized ConnectivityManager getConnectivityManager(Context context) {
        if (m_manager == null) {
            m_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNetworkInfo();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Reads the current state now rather than waiting for the first broadcast.
            updateNetworkInfo();
        }
        return m_manager;
    }

    /**
     * The unlocked null check skips the lock on later calls; getConnectivityManager checks again
     * under its lock.
     */
    private static NetworkInfo getNetworkInfo() {
        if (m_manager == null)
            getConnectivityManager(Application.getInstance());
        return m_active;
    }

    /**
     * m_active must be assigned before logging, because getNetworkName reads it.
     */
    private static void updateNetworkInfo() {
        m_active = m_manager.getActiveNetworkInfo();
        Log.d("Network is " + NetworkUtils.getNetworkName(true) + " " + (m_active != null ? m_active : "[null]"));
    }

    /* Network types: 0 disconnected, 1 mobile, 2 2G, 3 3G, 4 4G, 5 wifi, 6 unknown */
    public static boolean isConnected() {
        // Unfiltered codes are used, so mobile always counts as 1 here, whatever the radio
        // generation.
        return getNetworkType(false) != 0;
    }

    public static boolean isData() {
        return getNetworkType(false) == 1;
    }

    /**
     * Code 5 also covers Ethernet, Bluetooth, VPN and WiMAX, not only Wi-Fi.
     */
    public static boolean isWifi() {
        return getNetworkType(false) == 5;
    }

    /**
     * Groups every mobile variant as 1 and every local or tunnelled link as 5; any other type is
     * 6.
     */
    private static int getType(NetworkInfo active) {
        switch (active.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_MMS:
        case ConnectivityManager.TYPE_MOBILE_DUN:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        case ConnectivityManager.TYPE_MOBILE_SUPL:
            return 1;
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_WIMAX:
        case ConnectivityManager.TYPE_BLUETOOTH:
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_VPN:
            return 5;
        default:
            return 6;
        }
    }

    /**
     * Maps the radio subtype to a generation: EDGE gives 2, HSPA gives 3, LTE gives 4, and any
     * unlisted subtype gives 6.
     */
    private static int getSubtype(NetworkInfo active) {
        switch (active.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 2;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return 3;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return 4;
        default:
            return 6;
        }
    }

    /**
     * Gives 0 when there is no active network or it is not connected.
     */
    public static int getNetworkType(boolean filter) {
        int status = 0;
        NetworkInfo active = getNetworkInfo();
        if (active != null && active.isConnected()) {
            status = getType(active);
            // Filtering refines mobile links only. On LTE, filter=true gives 4 while filter=false
            // gives 1; other types are unchanged.
            if (status == 1 && filter)
                status = getSubtype(active);
        }
        return status;
    }

    /**
     * Code 6 and any value not listed map to "Unknown".
     */
    public static String getNetworkName(boolean filter) {
        String status;
        switch (getNetworkType(filter)) {
        case 0:
            status = "Disconnected";
            break;
        case 1:
            status = "Mobile";
            break;
        case 2:
            status = "2G";
            break;
        case 3:
            status = "3G";
            break;
        case 4:
            status = "4G";
            break;
        case 5:
            status = "WIFI";
            break;
        default:
            status = "Unknown";
            break;
        }
        return status;
    }
}
