package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewFlipper that tells a listener which child it shows whenever that changes.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	public interface OnViewChangeListener {
		void onViewChanged(int index);
	}

	private OnViewChangeListener m_listener;

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		m_listener = listener;
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		int index = getDisplayedChild();
		// showNext(), showPrevious() and the flipping all come through here
		super.setDisplayedChild(whichChild);
		if (m_listener != null && getDisplayedChild() != index)
			m_listener.onViewChanged(getDisplayedChild());
	}

}
