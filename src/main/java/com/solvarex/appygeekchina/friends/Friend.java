/*
 * Plain mutable holder for one friend as sent to the server; any field may be null, for example
 * uid and icon for address-book contacts.
 */
package com.solvarex.appygeekchina.friends;

public class Friend {
    public String uid;
	public String firstName;
	public String lastName;
	public String email;
	public String phoneNumber;
	public String icon;

	public Friend(String uid, String firstName, String lastName,
                  String email, String phoneNumber, String icon) {
		this.uid = uid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.icon = icon;
	}

    @Override
    public String toString() {
        // For example, uid 7, Ann, Lee, null, null and icon u give [7] [Ann,Lee] [null]  [null]
        // [u].
        return "[" + uid + "] [" + firstName + "," + lastName + "] [" + email + "]  [" + phoneNumber + "] [" + icon + "]";
    }
}
