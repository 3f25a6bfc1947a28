/*
 * Checks that the device's contacts are uploaded once a user creates an account from the account
 * screen. A small ContentProvider, registered under the contacts authority, keeps contact data
 * rows in an in-memory SQLite table filled through add(). The test grants the contacts and
 * accounts permissions and opens AccountActivity. It checks that the social-network buttons leave
 * that screen in place, then fills the sign-up dialog and accepts twice. Last, it checks the
 * toast, the SetContacts request in the server log, and the app's log line with the count 1.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.ext.content.IntentUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Finding friends: the device contacts reach the server once an account is made; the other providers' stand-ins are not available. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/** The device's contacts: one data table, as the contacts provider keeps them. */
	public static class Contacts extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) opens a memory-backed database, so the rows last only as
		 * long as this provider instance.
		 */
		private final SQLiteDatabase m_db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// One table holds every kind of row, as the contacts provider's data table does: data1
			// to data3 take the kind-specific values, such as an email address or a name's given
			// and family parts.
			m_db.execSQL("CREATE TABLE data (contact_id TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI's last segment picks the filter: "emails" gives the email item type,
			// "phones" the phone type, and any other URI, such as Data.CONTENT_URI, none.
			String type = uri.getLastPathSegment().equals("emails") ? CommonDataKinds.Email.CONTENT_ITEM_TYPE : uri.getLastPathSegment().equals("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE : null;
			// With a type, the where clause becomes "mimetype = '<type>' AND " followed by the
			// caller's selection, so a query on the phones URI sees only phone rows.
			return m_db.query("data", projection, (type != null ? "mimetype = '" + type + "' AND " : "") + selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert lands in the one table whatever the URI, and the given URI is returned
			// as is.
			m_db.insert("data", null, values);
			return uri;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * The values fill data1, data2 and data3 in order, so (null, "Mei", "Lin") leaves data1 null
	 * and puts the name parts in data2 and data3.
	 */
	private static void add(AppStart run, String id, String type, String... data) {
		ContentValues values = new ContentValues();
		values.put("contact_id", id);
		values.put("mimetype", type);
		for (int i = 0; i < data.length; i++) {
			values.put("data" + (i + 1), data[i]);
		}
		run.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private static void type(AppStart run, int id, String text) {
		((EditText) run.dialog().findViewById(id)).setText(text);
	}

	@Test
	public void contactsAreSentOnceAnAccountIsMade() throws Exception {
		AppStart run = AppStart.home();
		// Registered before any row is added, because add() writes through the app's content
		// resolver.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		add(run, "1", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "Mei", "Lin");
		add(run, "1", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "mei.lin@example.com");
		// Contact 1 gets a name, an email and a phone; contact 2 only a name.
		add(run, "1", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+86 10 5555 0101");
		add(run, "2", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, "Tao", "Zhou");
		shadowOf(run.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);

		Intent follow = new Intent(run.app, AccountActivity.class);
		// AccountActivity's launch arguments travel as the extras arg0 and arg1, set through
		// IntentUtils.
		IntentUtils.putExtra(follow, "arg0", 3);
		IntentUtils.putExtra(follow, "arg1", 2);
		run.launch(follow);
		assertTrue(run.texts().toString(), run.texts().contains("Connect to Contacts"));
		// the social networks' sign-in stand-ins report cancel: the app stays on its screen
		run.click("Connect to Facebook");
		run.click("Connect to Weibo");
		assertTrue(run.activity instanceof AccountActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Connect to Contacts"));

		run.click("Connect to Contacts");
		type(run, R.id.firstname, "Xiao");
		type(run, R.id.lastname, "Ming");
		type(run, R.id.email, "xiao.ming@example.com");
		type(run, R.id.password, "secret1");
		// The first accept submits the sign-up dialog; the second dismisses the welcome message
		// that follows it.
		run.accept();
		assertTrue(run.texts().toString(), run.texts().contains("Welcome to AppyGeek China!"));
		run.accept();
		// After sign-up the button loses its "Connect to" label, but a "Contacts" text stays on
		// screen.
		assertTrue(run.texts().toString(), run.texts().contains("Contacts") && !run.texts().contains("Connect to Contacts"));
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
		assertTrue(run.server.getLog().toString().contains("/Account/SetContacts?"));
		// The app's log line under tag APPY reports the count of contacts sent, here 1.
		assertTrue(ShadowLog.getLogsForTag("APPY").stream().anyMatch(log -> log.msg.equals("Sending 1 MR contacts")));
		run.close();
	}
}
