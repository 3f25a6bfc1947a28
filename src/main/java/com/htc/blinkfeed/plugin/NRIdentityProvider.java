/*
 * Gives BlinkFeed one fixed account, an account-page URI from Utils.getUri, and a description from
 * string resources, using a context set through @Inject.
 */
package com.htc.blinkfeed.plugin;

import android.accounts.Account;
import android.content.Context;

import com.htc.blinkfeed.Blinkfeed;
import com.htc.blinkfeed.R;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.provider.IdentityProvider;

public class NRIdentityProvider implements IdentityProvider {

    /**
     * The account name is a single space; the type is the app's package string. The same instance
     * is returned on every call.
     */
    public static final Account ACCOUNT = new Account(" ", "com.solvarex.appygeekchina");

    @Inject(name = "context")
    public Context m_context;

    public Account getAccount() {
        Blinkfeed.debug("IdentityProvider.getAccount()");
        return ACCOUNT;
    }

    public String getAuthenticationIntentURI() {
        Blinkfeed.debug("IdentityProvider.getAuthenticationIntentURI()");
        return Utils.getUri(m_context, "account");
    }

    public String getDescription() {
        Blinkfeed.debug("IdentityProvider.getDescription()");
        return m_context.getString(R.string.app_description);
    }
}
