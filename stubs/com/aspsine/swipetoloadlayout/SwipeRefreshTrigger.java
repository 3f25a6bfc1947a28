// Stand-in for the swipetoloadlayout library's SwipeRefreshTrigger: the header view is told when refreshing starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeRefreshTrigger {

	void onRefresh();
}
