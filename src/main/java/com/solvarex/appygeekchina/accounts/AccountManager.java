/*
 * Keeps the signed-in account in one static field, loads it lazily from the "account" shared
 * preferences, and writes it back on every change. create, update, connect, disconnect and sync
 * each run an API call inside an AccountTask, store the result through setAccount, and then
 * deliver it through onProgressUpdate. There the account's tags and filter are pushed into a
 * BaseActivity's favorites and provider selection, and the optional Listener is notified. A
 * sentinel instance separates "already loaded, nobody connected" from "not loaded yet". The cgu
 * flag lives in the same preferences and survives disconnection.
 */
package com.solvarex.appygeekchina.accounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.ArrayUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.TutorialActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.stats.Stats;

import java.security.MessageDigest;
import java.util.ArrayList;

public final class AccountManager {

    /**
     * Sentinel for "checked and disconnected"; getAccount maps it to null, so callers never
     * receive this instance.
     */
    private static final Account DISCONNECTED = new Account();
    /**
     * null means the preferences have not been read yet; the first getAccount call fills it, after
     * which only setAccount changes it.
     */
    private static Account m_account = null;

    public static void setAccount(Context context, Account account) {
        // Writes the preferences first; passing null clears them except the cgu flag and caches
        // the sentinel.
        saveAccount(context, account);
        m_account = account != null ? account : DISCONNECTED;
    }

    /**
     * Reads the preferences at most once per process; an empty store caches the sentinel so later
     * calls do not read again.
     */
    public static Account getAccount(Context context) {
        if (m_account == null) {
            m_account = loadAccount(context);
            if (m_account == null) {
                m_account = DISCONNECTED;
            }
        }
        return m_account != DISCONNECTED ? m_account : null;
    }

    /**
     * Returns null when no account is connected.
     */
    public static String getAccountId(Context context) {
        String accountId = null;
        if (isConnected(context)) {
            accountId = getAccount(context).id;
        }
        return accountId;
    }

    public static boolean isConnected(Context context) {
        return getAccount(context) != null;
    }

    /**
     * Hashes the UTF-8 bytes of msg and returns 32 lowercase hex characters; any failure is
     * rethrown as an unchecked RuntimeException.
     */
    private static String MD5(String msg) {
        String sEncMsg = null;
        try {
            MessageDigest DIGEST = MessageDigest.getInstance("MD5");
            sEncMsg = HEXA(DIGEST.digest(msg.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException("MD5 not supported");
        }
        return sEncMsg;
    }

    private static String HEXA(byte[] bytes) {
        StringBuffer hash = new StringBuffer();
        for (byte b : bytes) {
            // Formatter prints a negative byte as its unsigned value, so every byte yields exactly
            // two digits, e.g. -1 gives "ff" and 10 gives "0a".
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }

    public static String getAccountKey(String accountId, String userId) {
        // Reverses the account id, then appends the user id before hashing, e.g. "abc" and "42"
        // hash the text "cba42".
        return MD5(new StringBuffer(accountId).reverse().append(userId).toString());
    }

    public static void create(final Context context, final Account account, final Listener listener) {
        // Passing a listener also creates the progress dialog; the new account reported by the API
        // replaces the cached one before the listener sees it.
        AccountTask task = new AccountTask(context, R.string.account_connecting, listener) {
            protected Object run() throws Exception {
                Account result = API.createAccount(context, account);
                AccountManager.setAccount(context, result);
                Stats.onSyncAccount(result, true);
                return result;
            }
        };
        task.execute();
    }

    public static void update(final Context context, final Account account, final Listener listener) {
        AccountTask task = new AccountTask(context, R.string.account_updating, listener) {
            protected Object run() throws Exception {
                // Unlike create and connect, the passed account itself is stored, not a value
                // returned by the API, and a failing API call leaves the stored account unchanged.
                API.updateAccount(context, account);
                AccountManager.setAccount(context, account);
                return account;
            }
        };
        task.execute();
    }

    public static void connect(final Context context, final Account account, final Listener listener) {
        AccountTask task = new AccountTask(context, R.string.account_connecting, listener) {
            protected Object run() throws Exception {
                Account result = API.connectAccount(context, account);
                AccountManager.setAccount(context, result);
                Stats.onSyncAccount(result, true);
                return result;
            }
        };
        task.execute();
    }

    public static void disconnect(final Context context, final Listener listener) {
        // When nothing is connected, no API call is made and the listener still gets
        // onSuccess(null).
        AccountTask task = new AccountTask(context, R.string.account_disconnecting, listener) {
            protected Object run() throws Exception {
                if (AccountManager.isConnected(context)) {
                    Account account = AccountManager.getAccount(context);
                    API.disconnectAccount(context, account);
                    AccountManager.setAccount(context, null);
                }
                return null;
            }
        };
        task.execute();
    }

    public static void sync(final Context context) {
        // No listener is given, so no progress dialog is shown and any failure is only logged by
        // AccountTask.
        AccountTask task = new AccountTask(context, 0, null) {
            protected Object run() throws Exception {
                Account account = null;
                if (AccountManager.isConnected(context)) {
                    account = AccountManager.getAccount(context);
                    try {
                        // An AccountException from sync triggers one reconnect with the stored
                        // account; if that also fails, the exception reaches AccountTask.
                        account = API.syncAccount(context, account);
                    } catch (AccountException e) {
                        Log.w(e.getMessage() + ", reconnecting account...", e);
                        account = API.connectAccount(context, account);
                    }
                    // Store the synced account before the privacy check so that a failed update
                    // below does not lose the sync.
                    AccountManager.setAccount(context, account);
                    Stats.onSyncAccount(account, false);
                    // auto-validate CGU
                    if (account.privacy == 0 && AccountManager.isCguValidated(context)) {
                        // Mutates the cached instance, then starts a separate update task that
                        // sends it and saves it again; this sync task does not wait for it.
                        account.privacy = 1;
                        AccountManager.update(context, account, null);
                    }
                }
                return account;
            }
        };
        task.execute();
    }

    private static boolean contains(int[] array, int value) {
        // IntArray.indexOf is compared against -1, the not-found result.
        return IntArray.indexOf(array, value) != -1;
    }

    private static boolean contains(ArrayList<Tag> favorites, int value) {
        boolean found = false;
        for (Tag tag : favorites) {
            if (tag.id == value) {
                 found = true;
                 break;
            }
        }
        return found;
    }

    /**
     * Needs its own name because ArrayList<Provider> and ArrayList<Tag> erase to the same type, so
     * an overload would clash with the method above.
     */
    private static boolean _contains(ArrayList<Provider> selected, int value) {
        boolean found = false;
        for (Provider provider : selected) {
            if (provider.id == value) {
                 found = true;
                 break;
            }
        }
        return found;
    }

    private static void syncAccount(Context context, Account account) {
        // An account with no tags leaves both favorites and the provider filter untouched, and
        // non-activity contexts are skipped entirely.
        if (account.tags.length > 0 && context instanceof BaseActivity) {
            syncFavorites((BaseActivity)context, account.tags);
            syncFilter((BaseActivity)context, account.filter);
        }
    }

    private static void syncFavorites(final BaseActivity activity, int[] tags) {
        // Loops over a copy so that removeFavorite calls cannot change the list being iterated;
        // the copy still holds the removed tags for the "add new" check.
        ArrayList<Tag> favorites = (ArrayList<Tag>)activity.getFavorites(true).clone();
        // remove unwanted
        for (Tag tag : favorites) {
            if (!contains(tags, tag.id)) {
                activity.removeFavorite(tag);
            }
        }
        final ArrayList<Tag> added = new ArrayList<Tag>();
        // add new
        for (int tagId : tags) {
            if (!contains(favorites, tagId)) {
                // Placeholder tag with an empty name; its real name is filled in by
                // API.getTagNames before it is added.
                Tag tag = Tag.makeTag(activity, tagId, "", 0, null);
                added.add(tag);
            }
        }
        if (added.size() != 0) {
            // call API
            new AsyncTask<Void>(activity) {
                // If the name lookup fails, the exception is swallowed and none of the new tags
                // are added, so they stay missing until a later sync.
                protected void doInBackground() throws Exception {
                    try {
                        API.getTagNames(activity, added);
                        // Handing over through publishProgress lets onProgressUpdate add the
                        // favorites instead of this background method; e.g. favorites {1, 2} and
                        // tags {2, 3} remove 1 here and add 3 after the lookup.
                        publishProgress((Void)null);
                    } catch (Exception e) {
                        // ignored
                    }
                }
                protected void onProgressUpdate(Void nothing) {
                    for (Tag tag : added) {
                        activity.addFavorite(tag);
                    }
                }
            }.execute();
        }
    }

    private static void syncFilter(BaseActivity activity, int[] filter) {
        // Copied for the same reason as in syncFavorites, because selectProvider and
        // unselectProvider may change the activity's filter list.
        ArrayList<Provider> selected = (ArrayList<Provider>)activity.getFilter().clone();

        for (Provider provider : selected) {
            // The local flag is brought in line with the account's filter array: an id in the
            // array is unselected, and a flagged provider missing from the array is selected.
            if (!provider.filter && contains(filter, provider.id)) {
                activity.unselectProvider(provider);
            }
            if (provider.filter && !contains(filter, provider.id)) {
                activity.selectProvider(provider);
            }
        }
        for (int providerId : filter) {
            // Filter ids that the activity does not know yet are still recorded as unselected
            // through a provider with an empty name.
            if (!_contains(selected, providerId)) {
                // incomplete provider with no name
                Provider provider = Provider.makeProvider(providerId, "");
                activity.unselectProvider(provider);
            }
        }
    }

    private static int[] getIntArray(String s) {
        // Parses the comma-joined form written by toString; a missing key gives the shared empty
        // array, e.g. "4,7" gives {4, 7}.
        return (s != null ? IntArray.parse(s, ",") : Account.I_EMPTY);
    }

    private static String[] getStringArray(String s) {
        return (s != null ? s.split(",") : Account.S_EMPTY);
    }

    private static String toString(int[] a) {
        // An empty array is stored as null, which getIntArray reads back as the empty array rather
        // than parsing "".
        return (a.length > 0 ? IntArray.toString(a, ",") : null);
    }

    private static String toString(String[] a) {
        return (a.length > 0 ? ArrayUtils.toString(a, ",") : null);
    }

    /**
     * A store with no "id" key means no account was saved, so null is returned and getAccount
     * caches the sentinel.
     */
    private static Account loadAccount(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "account");
        Account account;
        if (!prefs.contains("id")) {
            account = null;
        } else {
            account = new Account();
            account.id = prefs.getString("id", null);
            account.provider = prefs.getString("provider", null);
            account.uid = prefs.getString("uid", null);
            // A missing region defaults to the API's current region, so ranking() shows no region
            // suffix.
            account.regionId = prefs.getInt("region", API.getRegionId());
            account.firstName = prefs.getString("firstName", null);
            account.lastName = prefs.getString("lastName", null);
            account.email = prefs.getString("email", null);
            account.password = prefs.getString("password", null);
            account.description = prefs.getString("description", null);
            account.icon = prefs.getString("icon", null);
            account.newsletter = prefs.getBoolean("newsletter", false);
            account.digest = prefs.getBoolean("digest", false);
            // tags, filter, profileData and the read, rate and share counters are not stored, so a
            // reloaded account has empty tags and filter and zero counters.
            account.privacy = prefs.getInt("privacy", 0);
            account.ranking = prefs.getInt("ranking", 0);
            account.rank = prefs.getString("rank", "citizen");
            account.followings = getStringArray(prefs.getString("followings", null));
            account.followers = getStringArray(prefs.getString("followers", null));
            account.expertise = getIntArray(prefs.getString("expertise", null));
            account.nbActivities = prefs.getInt("activities", 0);
            account.nbLike = prefs.getInt("likes", 0);
            // Older stores may lack a provider; it is derived from whether uid is set.
            if (account.provider == null) {
                account.provider = (account.uid != null ? "Facebook" : "MR");
            }
            // Without a stored description, one is built from the first three favorites in the
            // local database.
            if (account.description == null) {
                ArrayList<Tag> favorites = Database.loadFavorites(context);
                account.description = Account.getDefaultDescription(favorites);
            }
            // The text "null" saved as an icon is turned back into a real null.
            if ("null".equals(account.icon)) {
                account.icon = null;
            }
        }
        return account;
    }

    private static void saveAccount(Context context, Account account) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
        // Saves the same subset of fields that loadAccount reads; the list-valued fields go
        // through the comma-joined toString helpers.
        if (account != null) {
            editor.putString("id", account.id);
            editor.putString("provider", account.provider);
            editor.putString("uid", account.uid);
            editor.putInt("region", account.regionId);
            editor.putString("firstName", account.firstName);
            editor.putString("lastName", account.lastName);
            editor.putString("email", account.email);
            editor.putString("password", account.password);
            editor.putString("description", account.description);
            editor.putString("icon", account.icon);
            editor.putBoolean("newsletter", account.newsletter);
            editor.putBoolean("digest", account.digest);
            editor.putInt("privacy", account.privacy);
            editor.putInt("ranking", account.ranking);
            editor.putString("rank", account.rank);
            editor.putString("followings", toString(account.followings));
            editor.putString("followers", toString(account.followers));
            editor.putString("expertise", toString(account.expertise));
            editor.putInt("activities", account.nbActivities);
            editor.putInt("likes", account.nbLike);
        } else {
            // backup validated CGU
            boolean cgu = isCguValidated(context);
            editor.clear();
            editor.putBoolean("cgu", cgu);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // loadAccount in the same process sees the change.
        editor.apply();
    }

    public static void setCguValidated(Context context, boolean validated) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
        editor.putBoolean("cgu", validated);
        editor.apply();
    }

    public static boolean isCguValidated(Context context) {
        SharedPreferences prefs = Preferences.getSharedPreferences(context, "account");
        return prefs.getBoolean("cgu", false);
    }

    public static void showValidateCgu(BaseActivity context) {
        context.startActivity(TutorialActivity.class, Integer.valueOf(7));
    }

    /**
     * Runs run() from doInBackground and hands its result or its exception to onProgressUpdate
     * through publishProgress; the progress dialog exists only when a listener was given.
     */
    private static abstract class AccountTask extends AsyncTask<Object> {

        private Listener m_listener;
        private ProgressDialog m_progress;

        // Constructor

        private AccountTask(Context context, int message, Listener listener) {
            super(context);
            if (listener != null) {
                m_progress = BaseActivity.makeProgress(context, context.getString(message));
            }
            m_listener = listener;
        }

        // AsyncTask Implementation

        protected void onPreExecute() {
            if (m_progress != null) {
                m_progress.show();
            }
        }

        protected void doInBackground() throws Exception {
            try {
                publishProgress(run());
            } catch (Exception e) {
                // Any exception is published rather than rethrown, so it is handled in
                // onProgressUpdate like a result.
                publishProgress(e);
            }
        }

        protected void onProgressUpdate(Object result) {
            if (result instanceof Exception) {
                Exception e = (Exception)result;
                if (m_listener != null) {
                    if (e instanceof AccountException) {
                        m_listener.onFailure((AccountException)e);
                    } else {
                        // Other exceptions are wrapped with status 0 and their own message, so
                        // listeners always receive an AccountException.
                        m_listener.onFailure(new AccountException(0, e.getMessage()));
                    }
                } else {
                    Log.e(e);
                }
            } else {
                Account account = (Account)result;
                // A null result, as from disconnect, skips the activity sync but is still reported
                // through onSuccess.
                if (account != null) {
                    AccountManager.syncAccount(getContext(), account);
                }
                if (m_listener != null) {
                    m_listener.onSuccess(account);
                }
            }
        }

        protected void onPostExecute() {
            if (m_progress != null) {
                m_progress.dismiss();
            }
        }

        // To implement
        protected abstract Object run() throws Exception;
    }

    /**
     * Each task reports once, through onSuccess with the resulting account, possibly null, or
     * through onFailure with an AccountException whose status may be 0.
     */
    public interface Listener {
        public void onSuccess(Account result);
        public void onFailure(AccountException e);
    }

}
