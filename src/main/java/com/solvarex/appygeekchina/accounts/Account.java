/*
 * Models one user account as a plain mutable record of profile text, settings, social lists and
 * counters, with small helpers that format the name and ranking for display. The static name
 * helpers treat null, "" and the text "null" alike as empty, so split and concat can round-trip a
 * display name. equals compares field by field, and arrays by content. writeToParcel and CREATOR
 * must handle the same fields in the same order. The status and errorMessage fields take part in
 * neither.
 */
package com.solvarex.appygeekchina.accounts;

import android.content.Context;
import android.ext.app.Application;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;

public class Account implements Parcelable {

    /**
     * Shared zero-length defaults, so a new Account starts with non-null array fields;
     * AccountManager also uses them when no stored list exists.
     */
    public static final int[]    I_EMPTY = new int[0];
    public static final String[] S_EMPTY = new String[0];

    public String  id;
    public String  provider;
    public String  uid;           // Facebook
    public int     regionId;
    public String  firstName;
    public String  lastName;
    public String  email;
    public String  password;
    public String  description;
    public String  icon;
    public boolean newsletter;
    public boolean digest;
    public int     privacy;       // 1=public, otherwise private
    public int[]   tags        = I_EMPTY;
    public int[]   filter      = I_EMPTY;
    public int     ranking;
    /**
     * Default rank; only "expert" and "citizen" are recognised by rank() and expert().
     */
    public String  rank        = "citizen";
    public String[] followings = S_EMPTY;
    public String[] followers  = S_EMPTY;
    public int[]   expertise   = I_EMPTY;
    public int     nbActivities;
    public int     nbLike;
    /**
     * Compared and parcelled, but AccountManager does not store this field in preferences, so a
     * reloaded account has it null.
     */
    public byte[]  profileData;
    public int     nbRead;
    public int     nbRate;
    public int     nbShare;

    /**
     * status and errorMessage are left out of equals and of the parcel, so an unparcelled copy has
     * 0 and null here.
     */
    public int     status;

    public String  errorMessage;

    public Account() {
    }

    public Account(String id, String fname, String lname) {
        this.id = id;
        this.firstName = fname;
        this.lastName = lname;
    }

    /**
     * Joins the two name parts through concat, for example "Ann" and "null" give "Ann", and null
     * and "Lee" give "Lee".
     */
    public String name() {
        return concat(firstName, lastName);
    }

    /**
     * Gives the ordinal text from NumberFormat.ordinalize; when the account's region differs from
     * the API's current region, that region's code is appended in parentheses.
     */
    public String ranking() {
        String rank = NumberFormat.ordinalize(ranking);
        // Accounts in the current region show the bare ordinal; other regions get the suffix so
        // rankings from different regions can be told apart.
        if (regionId != API.getRegionId()) {
            rank += " (" + API.getRegionCode(regionId) + ")";
        }
        return rank;
    }

    /**
     * Maps the stored rank key to a localised string from the application context; any other value
     * returns null, and a null rank field throws NullPointerException from the string switch.
     */
    public String rank() {
        String rank = null;
        Context context = Application.getInstance();
        switch (this.rank) {
            case "expert":  rank = context.getString(R.string.expert);  break;
            case "citizen": rank = context.getString(R.string.citizen); break;
        }
        return rank;
    }

    public boolean expert() {
        return "expert".equals(this.rank);
    }

    /**
     * Only privacy 1 counts as public, so the default 0 and any other value mean private.
     */
    public boolean private_() {
        return privacy != 1;
    }

    /**
     * Looks up the other account's id in this account's followings array; user must be non-null.
     */
    public boolean follow(Account user) {
        return (ArrayUtils.indexOf(followings, user.id) != -1);
    }

    // names of the first 3 favorites, surveys and FAQ excluded
    public static String getDefaultDescription(ArrayList<Tag> favorites) {
        // Collects up to three favorite names, comma-separated, skipping survey and FAQ tags; e.g.
        // A, SURVEYS, B, C, D gives "A, B, C".
        StringBuffer desc = new StringBuffer();
        int count = 0;
        for (Tag tag : favorites) {
            if (tag.id == Tag.SURVEYS || tag.id == Tag.FAQ) continue;
            // Skipped tags never reach this counter; it reaches 3 after three names are appended,
            // so the fourth eligible tag breaks the loop.
            if (count++ == 3) break;
            if (desc.length() > 0) desc.append(", ");
            desc.append(tag.name);
        }
        return desc.toString();
    }

    /**
     * Returns "first last" when both are set, the single non-empty part otherwise, and "" when
     * neither is set.
     */
    public static String concat(String firstName, String lastName) {
        if (!isEmpty(firstName)) {
            if (!isEmpty(lastName)) {
                firstName = firstName + " " + lastName;
            } // else keep firstName
        } else {
            if (!isEmpty(lastName)) {
                firstName = lastName;
            } else {
                firstName = "";
            }
        }
        return firstName;
    }

    // always return an array of 2 ("null" if any)
    public static String[] split(String name) {
        // Splits at the first space only, so "Ann Lee Smith" gives "Ann" and "Lee Smith"; name
        // must be non-null.
        int i = name.indexOf(' ');
        if (i != -1) {
            String firstName = name.substring(0, i);
            String lastName = name.substring(i + 1);
            // A leading or trailing space leaves one side empty, so " Ann" falls through and
            // returns " Ann" with "null" as last name.
            if (!isEmpty(firstName) && !isEmpty(lastName)) {
                return new String[] { firstName, lastName };
            }
        }
        return new String[] { name, "null" };
    }

    /**
     * The literal text "null" counts as empty, matching the placeholder that split puts in the
     * last name.
     */
    static boolean isEmpty(String s) {
        return s == null || s.equals("") || s.equals("null");
    }

    /**
     * Compares every field except status and errorMessage, using the null-tolerant helpers below;
     * two nulls match, and a null never matches a non-null.
     */
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof Account) {
            Account account = (Account)o;
            if (equals(id, account.id) &&
                equals(provider, account.provider) &&
                equals(uid, account.uid) &&
                equals(regionId, account.regionId) &&
                equals(firstName, account.firstName) &&
                equals(lastName, account.lastName) &&
                equals(email, account.email) &&
                equals(password, account.password) &&
                equals(description, account.description) &&
                equals(icon, account.icon) &&
                equals(newsletter, account.newsletter) &&
                equals(digest, account.digest) &&
                equals(privacy, account.privacy) &&
                equals(tags, account.tags) &&
                equals(filter, account.filter) &&
                equals(ranking, account.ranking) &&
                equals(rank, account.rank) &&
                equals(followings, account.followings) &&
                equals(followers, account.followers) &&
                equals(expertise, account.expertise) &&
                equals(nbActivities, account.nbActivities) &&
                equals(nbLike, account.nbLike) &&
                equals(profileData, account.profileData) &&
                equals(nbRead, account.nbRead) &&
                equals(nbRate, account.nbRate) &&
                equals(nbShare, account.nbShare)) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Each overload treats two nulls as equal, and the array versions compare element by element.
     */
    private final static boolean equals(String s1, String s2) {
        return (s1 != null ? s1.equals(s2) : s2 == null);
    }

    private final static boolean equals(String[] a1, String[] a2) {
        return (a1 != null ? Arrays.equals(a1, a2) : a2 == null);
    }

    private final static boolean equals(boolean b1, boolean b2) {
        return (b1 == b2);
    }

    private final static boolean equals(int i1, int i2) {
        return (i1 == i2);
    }

    private final static boolean equals(int[] a1, int[] a2) {
        return (a1 != null ? Arrays.equals(a1, a2) : a2 == null);
    }

    private final static boolean equals(byte[] b1, byte[] b2) {
        return (b1 != null ? Arrays.equals(b1, b2) : b2 == null);
    }

    // Parcelable

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format and must stay identical to createFromParcel in CREATOR;
     * adding a field needs the same change in both places.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(provider);
        out.writeString(uid);
        out.writeInt(regionId);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(password);
        out.writeString(description);
        out.writeString(icon);
        // Booleans travel as 1 or 0 and are read back as any non-zero value meaning true.
        out.writeInt(newsletter ? 1 : 0);
        out.writeInt(digest ? 1 : 0);
        out.writeInt(privacy);
        out.writeIntArray(tags);
        out.writeIntArray(filter);
        out.writeInt(ranking);
        out.writeString(rank);
        out.writeStringArray(followings);
        out.writeStringArray(followers);
        out.writeIntArray(expertise);
        out.writeInt(nbActivities);
        out.writeInt(nbLike);
        out.writeByteArray(profileData);
        out.writeInt(nbRead);
        out.writeInt(nbRate);
        out.writeInt(nbShare);
    }

    /**
     * Rebuilds an account by reading the fields in exactly the order writeToParcel wrote them;
     * arrays come back as new arrays.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            Account account = new Account();
            account.id = in.readString();
            account.provider = in.readString();
            account.uid = in.readString();
            account.regionId = in.readInt();
            account.firstName = in.readString();
            account.lastName = in.readString();
            account.email = in.readString();
            account.password = in.readString();
            account.description = in.readString();
            account.icon = in.readString();
            account.newsletter = (in.readInt() != 0);
            account.digest = (in.readInt() != 0);
            account.privacy = in.readInt();
            account.tags = in.createIntArray();
            account.filter = in.createIntArray();
            account.ranking = in.readInt();
            account.rank = in.readString();
            account.followings = in.createStringArray();
            account.followers = in.createStringArray();
            account.expertise = in.createIntArray();
            account.nbActivities = in.readInt();
            account.nbLike = in.readInt();
            account.profileData = in.createByteArray();
            account.nbRead = in.readInt();
            account.nbRate = in.readInt();
            account.nbShare = in.readInt();
            return account;
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * Displays the joined name, or "" when both name parts are empty.
     */
    public String toString() {
        return name();
    }

}
