// Stand-in for the HTC BlinkFeed SDK's IdentityProvider: the account a plugin shows in the host.
package com.htc.blinkfeed.provider;

import android.accounts.Account;

public interface IdentityProvider {
	Account getAccount();
	String getAuthenticationIntentURI();
	String getDescription();
}
