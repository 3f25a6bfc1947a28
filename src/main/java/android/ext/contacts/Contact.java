/*
 * Holds one address-book entry as four public, mutable strings: first and last name, email and
 * phone number, all set by the constructor.
 */
package android.ext.contacts;

/**
 * A person from an address book.
 */
public class Contact {

	public String firstName;
	public String lastName;
	public String email;
	public String phoneNumber;

	public Contact(String firstName, String lastName, String email, String phoneNumber) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phoneNumber = phoneNumber;
	}

}
