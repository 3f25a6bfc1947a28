// Stand-in for the swipetoloadlayout library's OnRefreshListener: told when a pull down on a SwipeToLoadLayout refreshes.
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {

	void onRefresh();
}
