// Stand-in for the swipetoloadlayout library's OnLoadMoreListener: told when a pull up on a SwipeToLoadLayout loads more.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {

	void onLoadMore();
}
