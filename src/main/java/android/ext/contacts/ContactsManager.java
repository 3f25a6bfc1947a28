/*
 * Reads contacts from the platform contacts provider in three passes that share one map keyed by
 * contact ID. The name pass creates a Contact for each ID that has a given or family name. The
 * email and phone passes query only those IDs and fill in fields; rows for other IDs are ignored.
 * When a contact has several emails or numbers, the last non-null row read wins. The returned list
 * follows HashMap iteration order, not the queries' sort order.
 */
package android.ext.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.ext.util.ArrayUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContactsManager {
	public static ArrayList<Contact> getContacts(Context context) {
		// The name pass must run first because it defines the set of IDs the later queries are
		// restricted to.
		HashMap<String, Contact> contacts = getContactWithoutEmails(context);
		addEmailToContacts(context, contacts);
		addPhoneNumberToContacts(context, contacts);
		ArrayList<Contact> values = new ArrayList<Contact>();
		for (Contact contact : contacts.values()) {
		   values.add(contact);
		}
		return values;
	}

	private static HashMap<String, Contact> getContactWithoutEmails(Context context) {
		HashMap<String, Contact> contacts = new HashMap<String, Contact>();
		Cursor cursor = queryContactWithStructuredNames(context);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Column indexes follow the projection order: ID, family name, given name.
					String id = cursor.getString(0);
					String familyName = cursor.getString(1);
					String givenName = cursor.getString(2);
					addContactIfValid(contacts, id, familyName, givenName);
				}
			} finally {
				cursor.close();
			}
		}
		return contacts;
	}

	private static Cursor queryContactWithStructuredNames(Context context) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[]{ ContactsContract.Data.CONTACT_ID, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME };
		// Yields mimetype = '<structured-name item type>', which keeps only structured-name rows.
		String selection = String.format("%s = '%s'", ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		String sortOrder = ContactsContract.Data.CONTACT_ID;
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(uri, projection, selection, null, sortOrder);
	}

	private static void addContactIfValid(HashMap<String, Contact> contacts, String id, String familyName, String givenName) {
		// A contact with neither name is skipped. A second name row for the same ID replaces the
		// earlier Contact, dropping nothing else, since emails and numbers are added later.
		if (givenName != null || familyName != null) {
			// Email and phone number start null and are filled by the later passes.
			Contact contact = new Contact(givenName, familyName, null, null);
			contacts.put(id, contact);
		}
	}

	private static void addEmailToContacts(Context context, HashMap<String, Contact> contacts) {
		Cursor cursor = queryContactWithEmails(context, contacts);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					String email = cursor.getString(1);
					addEmailToContact(contacts, id, email);
				}
			} finally {
				cursor.close();
			}
		}
	}

	private static Cursor queryContactWithEmails(Context context, HashMap<String, Contact> contacts) {
		Uri uri = CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[]{ CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA1 };
		// For ids 12 and 40 the selection becomes contact_id IN (12,40); the IDs are inserted into
		// the SQL text, not passed as arguments.
		String selection = String.format("%s IN (%s)", CommonDataKinds.Email.CONTACT_ID, getContactIds(contacts));
		String sortOrder = CommonDataKinds.Email.CONTACT_ID;
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(uri, projection, selection, null, sortOrder);
	}

	private static void addEmailToContact(HashMap<String, Contact> contacts, String id, String email) {
		// A null email is ignored, so an earlier non-null value for the same contact stays.
		if (email != null) {
			Contact contact = contacts.get(id);
			if (contact != null)
				contact.email = email;
		}
	}

	private static void addPhoneNumberToContacts(Context context, HashMap<String, Contact> contacts) {
		Cursor cursor = queryContactWithPhoneNumbers(context, contacts);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					String phoneNumber = cursor.getString(1);
					addPhoneNumberToContact(contacts, id, phoneNumber);
				}
			} finally {
				cursor.close();
			}
		}
	}

	private static Cursor queryContactWithPhoneNumbers(Context context, HashMap<String, Contact> contacts) {
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[]{ CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER };
		String selection = String.format("%s IN (%s)", CommonDataKinds.Phone.CONTACT_ID, getContactIds(contacts));
		String sortOrder = CommonDataKinds.Phone.CONTACT_ID;
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(uri, projection, selection, null, sortOrder);
	}

	private static void addPhoneNumberToContact(HashMap<String, Contact> contacts, String id, String phoneNumber) {
		// As with emails, a null number leaves any earlier value in place, and rows for IDs not in
		// the map are dropped.
		if (phoneNumber != null) {
			Contact contact = contacts.get(id);
			if (contact != null)
				contact.phoneNumber = phoneNumber;
		}
	}

	private static String getContactIds(HashMap<String, Contact> contacts) {
		// The array is sized from the map, so one slot is filled per key in iteration order.
		String[] ids = new String[contacts.size()];
		int i = 0;
		for (String id : contacts.keySet()) {
			ids[i++] = id;
		}
		// Joins the IDs with ',' as the separator to form the contents of the IN list.
		return ArrayUtils.toString(ids, ",");
	}
	
}
