// Stand-in for the HTC BlinkFeed SDK's FilterProvider: the filters (topics) a plugin offers the host.
package com.htc.blinkfeed.provider;

import android.accounts.Account;

import com.htc.blinkfeed.data.FilterType;

import java.util.List;

public interface FilterProvider {
	List<FilterType> listFilters(Account account);
	boolean clearUnsubscribedData();
}
