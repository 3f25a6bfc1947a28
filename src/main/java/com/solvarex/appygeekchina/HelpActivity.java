/*
 * Provides the help settings screen and static helpers that set up the Helpshift support library.
 * initialize must run with the Application before showFAQs or showConversation: it installs the
 * library, registers a metadata callback, and routes push registration and messages to it. Each
 * showFAQs or showConversation call builds a config whose custom metadata describes the device,
 * the account, the region and whatever opened support (an origin, an advert or a reported
 * account), plus tags derived from these. The screen removes store-related entries when the store
 * isn't supported and opens the FAQs when its faq entry is clicked.
 */
package com.solvarex.appygeekchina;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.content.pm.PackageUtils;
import android.ext.location.LocationManager;
import android.ext.net.HttpUtils;
import android.ext.support.DisplayCompat;
import android.ext.util.Log;
import android.ext.util.RootTools;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.DisplayMetrics;

import com.google.gcm.PushReceiver;
import com.google.market.Market;
import com.helpshift.Helpshift;
import com.helpshift.support.HSCallable;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.HashMap;

public class HelpActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.settings_help);

        Preference faq = findPreference("faq");
        faq.setOnPreferenceClickListener(this);
        // The share entry is always removed.
        removePreference("share");

        // The rate and apps entries get store URIs only when the store is supported; otherwise
        // they are removed.
        if (BaseActivity.isMarketSupported(this)) {
            Preference rate = findPreference("rate");
            rate.getIntent().setData(Uri.parse(Market.getDetailsUri(this)));
        } else {
            removePreference("rate");
        }
        Preference feedback = findPreference("feedback");
        feedback.getIntent().setData(Uri.parse(API.getUrl("feedback")));
        if (BaseActivity.isMarketSupported(this)) {
            Preference apps = findPreference("apps");
            apps.getIntent().setData(Uri.parse(Market.getAppsUri(this)));
        } else {
            removePreference("apps");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Stats.onOpenSettings("help");
    }

    /*
     * Help Shift
     */
    public static void initialize(Application app) {
        final Context context = app.getApplicationContext();
        // Raw maps are used because the Helpshift calls take HashMap values.
        HashMap config = new HashMap();
        config.put("enableDialogUIForTablets", true);
        config.put("notificationIcon", Integer.valueOf(R.drawable.notif_icon));
        config.put("notificationSound", Integer.valueOf(R.raw.notif));
        Helpshift.install(app,
                          context.getString(R.string.helpshift_api_key),
                          context.getString(R.string.helpshift_domain),
                          context.getString(R.string.helpshift_app_id),
                          config);
        // Metadata requested by the library itself carries no origin or param.
        Helpshift.setMetadataCallback(new HSCallable() {
            public HashMap call() {
                return getMetadata(context, null, null);
            }
        });
        registerPush(context);
    }

    /**
     * Before returning the config, this also sets the user's name and email when an account
     * exists, sets the user id, and forwards any stored crash report to the library's log.
     */
    private static HashMap getConfig(Context context, String origin, Object param) {
        HashMap config = new HashMap();
        config.put("showSearchOnNewConversation", true);
        config.put("showConversationResolutionQuestion", true);
        config.put("hs-custom-metadata", getMetadata(context, origin, param));
        Account account = AccountManager.getAccount(context);
        if (account != null) {
            Helpshift.setNameAndEmail(account.name(), account.email);
        }
        Helpshift.setUserIdentifier(API.getUserId());
        String crash = Log.getCrashReport();
        if (crash != null) {
            com.helpshift.support.Log.e("ERROR", crash);
        }
        return config;
    }

    private static HashMap getMetadata(Context context, String origin, Object param) {
        HashMap metadata = new HashMap();
        Account account = AccountManager.getAccount(context);
        DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
        // The VM is labelled by the first character of java.vm.version: below '2' means dalvik,
        // e.g. "1.6.0", while "2.1.0" means ART; the default "1.0" gives dalvik.
        String version = System.getProperty("java.vm.version", "1.0");
        // Reported in megabytes, dividing by 1048576, e.g. 268435456 bytes becomes 256.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        metadata.put("packageId", API.getPackageId());
        metadata.put("regionId", API.getRegionId());
        metadata.put("accountId", (account != null ? account.id : null));
        metadata.put("pushId", PushReceiver.getRegistrationId(context));
        metadata.put("layout", (Config.isTablet(context) ? "tablet" : "smartphone"));
        metadata.put("screenSize", metrics.widthPixels + "x" + metrics.heightPixels);
        metadata.put("density", metrics.density);
        metadata.put("vm", (version.charAt(0) < '2' ? "dalvik" : "ART"));
        metadata.put("maxMemory", maxMemory / 1048576);
        // The boolean flags are stored as strings by appending "".
        metadata.put("premium", BaseActivity.isSubscribed(context) + "");
        metadata.put("adblock", HttpUtils.isBlackListed("a.admob.com") + "");
        metadata.put("root", RootTools.isRootAvailable() + "");
        metadata.put("preload", Config.isPreload(context) + "");

        Location location = LocationManager.getLocation(context);
        if (location != null) {
            metadata.put("latitude", location.getLatitude());
            metadata.put("longitude", location.getLongitude());
        }

        if (origin != null) {
            metadata.put("origin", origin);
        }
        // param may be an Advert or an Account, and each adds its own keys. The account variable
        // is reused here for the reported account, not the signed-in one.
        Advert advert = (param instanceof Advert ? (Advert) param : null);
        if (advert != null) {
            metadata.put("advertiserId", advert.id);
            metadata.put("info1", advert.info1);
            metadata.put("info2", advert.info2);
        }
        account = (param instanceof Account ? (Account) param : null);
        if (account != null) {
            metadata.put("reportedAccountId", account.id);
            metadata.put("reportedAccountName", account.name());
        }
        String[] tags = getTags(context, origin, param);
        metadata.put("hs-tags", tags);
        return metadata;
    }

    private static String[] getTags(Context context, String origin, Object param) {
        ArrayList<String> tags = new ArrayList<String>();
        if (param instanceof Advert) {
            tags.add("advertising");
        }
        if (param instanceof Account) {
            tags.add("report-user");
        }
        if (API.getRegionCode() != null) {
            tags.add("#edition-" + API.getRegionCode().toLowerCase());
        }
        // Tags users installed less than a week ago: 24*7*3600000 = 604800000 ms.
        if (System.currentTimeMillis() - getInstallTime(context) < (24 * 7 * 3600000L)) {
            tags.add("#new-user");
        }
        return tags.toArray(new String[tags.size()]);
    }

    private static long getInstallTime(Context context) {
        return PackageUtils.getPackageInfo(context).firstInstallTime;
    }

    private static void registerPush(final Context context) {
        // Registers the current registration id right away and again whenever a new non-null id
        // arrives.
        Helpshift.registerDeviceToken(context, PushReceiver.getRegistrationId(context));
        PushReceiver.addHandler(new PushReceiver.PushHandler() {
            @Override
            public void onRegistrationResult(Context context, String registrationId) {
                if (registrationId != null) {
                    Helpshift.registerDeviceToken(context, registrationId);
                }
            }

            @Override
            public void onMessageReceived(Context context, Intent data) {
                // Only pushes whose "origin" extra equals "helpshift" are passed to the library.
                if ("helpshift".equals(data.getExtras().getString("origin"))) {
                    Helpshift.handlePush(context, data);
                }
            }
        });
    }

    public static void showFAQs(Activity activity, String origin, Object param) {
        Helpshift.showFAQs(activity, getConfig(activity, origin, param));
    }

    public static void showConversation(Activity activity, String origin, Object param) {
        Helpshift.showConversation(activity, getConfig(activity, origin, param));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Only the "faq" key has an action, but the click is reported as handled for any key.
        switch (key) {
            case "faq":
                showFAQs(this, "faq", null);
        }
        return true;
    }
}
