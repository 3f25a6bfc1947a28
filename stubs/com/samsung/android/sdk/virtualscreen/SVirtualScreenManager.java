// Stand-in for Samsung's virtual-screen manager: without a virtual screen, the offset stays at 0,0 and can't move.
package com.samsung.android.sdk.virtualscreen;

import android.app.Activity;
import android.graphics.Point;

public class SVirtualScreenManager {

	public SVirtualScreenManager(Activity activity) {
	}

	public Point getOffset() {
		return new Point(0, 0);
	}

	public boolean setOffset(int offsetX, int offsetY) {
		return false;
	}

	public boolean isMoving() {
		return false;
	}
}
