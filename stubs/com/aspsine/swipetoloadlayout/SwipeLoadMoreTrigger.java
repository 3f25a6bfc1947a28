// Stand-in for the swipetoloadlayout library's SwipeLoadMoreTrigger: the footer view is told when loading more starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeLoadMoreTrigger {

	void onLoadMore();
}
