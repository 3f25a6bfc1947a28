// Stand-in for the swipetoloadlayout library's SwipeTrigger: the header or footer view follows a swipe through these
// calls (prepare, move by y pixels, release, complete, reset).
package com.aspsine.swipetoloadlayout;

public interface SwipeTrigger {

	void onPrepare();

	void onMove(int y, boolean isComplete, boolean automatic);

	void onRelease();

	void onComplete();

	void onReset();
}
