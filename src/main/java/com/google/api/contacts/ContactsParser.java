/*
 * Turns a contacts feed XML stream into Contact objects using a pull parser. A stack of the
 * recognized open tags tells onText which field the current text belongs to: title text becomes
 * the name and phoneNumber text becomes the phone. The email comes from the address attribute
 * instead. Fields are reset at each entry start, and a contact is added at each entry end only if
 * it has both a name and an email.
 */
package com.google.api.contacts;

import android.ext.contacts.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactsParser {
    // Inner types
    private enum Tag {
        ENTRY("entry"),
        TITLE("title"),
        EMAIL("email"),
        PHONE("phoneNumber");

        private final String m_tagName;

        private Tag(String tagName) {
            m_tagName = tagName;
        }

        public String getName() {
            return m_tagName;
        }

        /**
         * Returns null for names that are not listed, such as "feed" or "id", so those tags are
         * never pushed.
         */
        public static Tag get(String tagName) {
            Tag result = null;

            for (Tag tag : values()) {
                if (tagName.equals(tag.getName())) {
                    result = tag;
                }
            }

            return result;
        }
    }

    // Members
    private final Stack<Tag> m_currentState = new Stack<Tag>();

    // Parsed data
    private String m_fullName;
    /**
     * Holds the current entry's values; they keep their contents until the next entry start resets
     * them.
     */
    private String m_email;
    private String m_phone;

    public ArrayList<Contact> parseContacts(InputStream inputStream) throws XmlPullParserException, IOException {
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(inputStream, "UTF-8");

        // Clearing the stack lets one parser instance be reused for another stream.
        m_currentState.clear();

        // Events are handled in document order until END_DOCUMENT; other event types, such as
        // comments, fall through the switch.
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    onTagStart(xpp);
                    break;

                case XmlPullParser.TEXT:
                    onText(xpp);
                    break;

                case XmlPullParser.END_TAG:
                    onTagEnd(xpp, contacts);
                    break;
            }
        }

        return contacts;
    }

    private void onTagStart(XmlPullParser xpp) {
        String tagName = xpp.getName();

        // Beginning of a new contact data
        if (Tag.ENTRY.getName().equals(tagName)) {
            resetFields();
        }

        if (Tag.EMAIL.getName().equals(tagName)) {
            // The address is read from an attribute, not from the element's text content.
            m_email = xpp.getAttributeValue(null, "address");
        }
        else {
            Tag tag = Tag.get(tagName);

            if (tag != null) {
                m_currentState.push(tag);
            }
        }
    }

    private void onText(XmlPullParser xpp) {
        // Text outside any tracked tag, such as whitespace between top-level elements, is ignored.
        if (m_currentState.empty()) {
            return;
        }

        // Only the innermost tracked tag counts, so text directly inside an entry matches no case
        // and is dropped.
        switch (m_currentState.peek()) {
            case TITLE:
                m_fullName = xpp.getText();
                break;

            case PHONE:
                m_phone = xpp.getText();
                break;
        }
    }

    private void onTagEnd(XmlPullParser xpp, ArrayList<Contact> contacts) {
        String tagName = xpp.getName();

        // End of the current contact data
        if (Tag.ENTRY.getName().equals(tagName)) {
            addContact(contacts);
        }

        if (!m_currentState.empty()) {
            Tag tag = Tag.get(tagName);

            if (tag != null) {
                m_currentState.pop();
            }
        }
    }

    private void addContact(ArrayList<Contact> contacts) {
        // Filter out entries with incomplete data
        if (m_fullName != null && m_email != null) {
            // m_phone may still be null here when the entry had no phone number; only the name and
            // email are required.
            Contact contact = new Contact(m_fullName, null, m_email, m_phone);
            contacts.add(contact);
        }
    }

    private void resetFields() {
        m_fullName = null;
        m_email = null;
        m_phone = null;
    }
}
