/*
 * Shows a delayed tooltip popup for an anchor view while a pointer hovers over it. A hover enter
 * schedules the popup 300 ms later through a private handler, hover moves re-aim a pointer
 * triangle, and hover exit cancels pending messages and closes the popup. On show, the popup
 * window and its content view are created once and reused, the text and theme colors are applied,
 * and a position is computed from the anchor, gravity and offsets, then kept inside the visible
 * frame. If the popup does not overlap the anchor vertically, the content is wrapped in a padded
 * container that draws a triangle toward the hover point. A shown popup dismisses itself 5 seconds
 * after it appears.
 */
package com.samsung.spensdk.tools;

import android.content.Context;
import android.ext.support.ViewCompat;
import android.ext.view.PointerIcon;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;

public class HoverPopupWindow implements ViewCompat.OnHoverListener {

	private Context mContext;
	private View mParentView;
	/**
	 * Created lazily by getHandler, so it binds to the looper of the thread that first calls show
	 * or dismiss.
	 */
	private HoverPopupHandler mHandler;

	private PopupWindow mPopup;
	private View mContentView;
	private HoverPopupContainer mContentContainer;

	/**
	 * Raw screen coordinates of the last hover enter or move, used for the guide-line apex and for
	 * the hover-centered gravity case.
	 */
	private int mHoverRingPosX;
	private int mHoverRingPosY;
	/**
	 * Final popup origin passed to showAtLocation or update, written at the end of
	 * computePopupPosition and read by onHover to localize the guide-line end point.
	 */
	private int mPopupPosX;
	private int mPopupPosY;
	/**
	 * Screen-minus-window offset of the anchor, zero when the anchor sits in another window;
	 * subtracted from raw hover coordinates to move them into the popup's coordinate space.
	 */
	private int mWindowGapX;
	private int mWindowGapY;

	/**
	 * Traced through computePopupPosition: 12337 & 0x0f0f is 1, the case centered on the anchor,
	 * and 12337 & 0xf0f0 is 12336, the "Popup above" case.
	 */
	private int mPopupGravity = 12337;
	/**
	 * Used as the base position for NO_GRAVITY, and added after the gravity-based position
	 * otherwise.
	 */
	private int mPopupOfsX;
	private int mPopupOfsY;

	private CharSequence mContentText;
	private int mAnimationStyle;
	/**
	 * True selects the light colors; the background is applied only when the content is first
	 * inflated and the guide-line paint only when the container is built, while text color is
	 * reapplied on every show.
	 */
	private boolean mTheme;

	public HoverPopupWindow(View anchor) {
		this.mContext = anchor.getContext();
		this.mParentView = anchor;
		ViewCompat.setOnHoverListener(mParentView, this);
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			mHoverRingPosX = (int) event.getRawX();
			mHoverRingPosY = (int) event.getRawY();
			PointerIcon.setPointerIcon(10);
			show();
		} else if (action == MotionEvent.ACTION_HOVER_MOVE) {
			mHoverRingPosX = (int) event.getRawX();
			mHoverRingPosY = (int) event.getRawY();
			// The end point is made local to the container by subtracting the popup origin and
			// window gap, e.g. hover x 500, popup x 300, gap 0 gives 200. The instanceof check
			// skips this when the bare content view is shown.
			if(isShowing()) {
    			View popupView = mPopup.getContentView();
    			if(popupView instanceof HoverPopupContainer) {
    			    ((HoverPopupContainer)popupView).setGuideLineEndPoint(mHoverRingPosX - mPopupPosX - mWindowGapX, mHoverRingPosY - mPopupPosY - mWindowGapY);
    			    ((HoverPopupContainer)popupView).invalidate();
    			}
			}

        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            PointerIcon.setPointerIcon(1);
            dismiss();
		}
		// Consumes every hover event on the anchor.
		return true;
	}

	public void setPopupGravity(int gravity) {
		mPopupGravity = gravity;
	}

	public void setPopupOffset(int x, int y) {
		mPopupOfsX = x;
		mPopupOfsY = y;
	}

	public void setContentText(CharSequence text) {
		mContentText = text;
	}

	public void setAnimationStyle(int aniStyle) {
		mAnimationStyle = aniStyle;
	}

	public void setTheme(boolean theme) {
	    mTheme = theme;
	}

	private boolean isShowing() {
		return (mPopup != null) ? mPopup.isShowing() : false;
	}

	public void show() {
		// The pending-message check keeps repeated enter events from stacking several delayed
		// shows.
		if (!isShowing() && !getHandler().hasMessages(1))
			getHandler().sendEmptyMessageDelayed(1, 300);
	}

	/**
	 * The earlier popup is dismissed first, so updateHoverPopup takes the showAtLocation path; the
	 * window and content must exist before positioning, which measures the content and sizes the
	 * window.
	 */
	private void showPopup() {
		if (mPopup != null) {
			try {
				mPopup.dismiss();
			} catch (Exception e) {
			}
		}
		createPopupWindow();
		setPopupContent();
		updateHoverPopup();
	}

	public void dismiss() {
		dismissPopup();
	}

	/**
	 * Removing both messages cancels a pending show and the 5-second auto-dismiss; exceptions from
	 * dismiss are ignored.
	 */
	private void dismissPopup() {
		getHandler().removeMessages(1);
		getHandler().removeMessages(2);
		if (mPopup != null) {
			try {
				mPopup.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private PopupWindow createPopupWindow() {
		if (mPopup == null) {
			mPopup = new PopupWindow(mParentView.getContext());
			mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Not touchable, so the popup does not take touch events; clipping is disabled so it
			// may be placed partly off-screen.
			mPopup.setTouchable(false);
			mPopup.setClippingEnabled(false);
			mPopup.setBackgroundDrawable(null);
		}
		return mPopup;
	}

	private void setPopupContent() {
		// Inflated once and reused; the text is set on each show only if the inflated root is a
		// TextView.
		if (mContentView == null) {
			mContentView = LayoutInflater.from(mContext).inflate(
					R.layout.hover_popup, null);
			mContentView.setBackgroundColor(mTheme ? 0xFFFFFFFF : 0xCC000000);
		}
		if (mContentView instanceof TextView) {
			((TextView) mContentView).setText(mContentText);
			((TextView) mContentView).setTextColor(mTheme ? 0xFF303030 : 0xFFFFFFFF);
		}
	}

	private void computePopupPosition(View anchor, int gravity, int xoff,
			int yoff) {

		// Without content nothing is measured and the previous position fields stay in place.
		if (mContentView == null)
			return;
		View target = anchor != null ? anchor : mParentView;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		int [] anchorScreen = new int[2];
		int [] anchorWindow = new int[2];
		target.getLocationOnScreen(anchorScreen);
		target.getLocationInWindow(anchorWindow);

		Rect windowRect = new Rect();
		target.getWindowVisibleDisplayFrame(windowRect);

		Rect anchorRect;
		// When the anchor's window is not the application window, screen coordinates and the full
		// display are used as the frame and the gap is zero; otherwise window coordinates are used
		// and the gap is recorded.
		if (!target.getApplicationWindowToken().equals(
				target.getWindowToken())) {
			mWindowGapX = 0;
			mWindowGapY = 0;
			anchorRect = new Rect(anchorScreen[0], anchorScreen[1], anchorScreen[0] + target.getWidth(), anchorScreen[1] + target.getHeight());
			windowRect.left = 0;
			windowRect.right = metrics.widthPixels;
			windowRect.top = 0;
			windowRect.bottom = metrics.heightPixels;
		} else {
			mWindowGapX = anchorScreen[0] - anchorWindow[0];
			mWindowGapY = anchorScreen[1] - anchorWindow[1];
			anchorRect = new Rect(anchorWindow[0], anchorWindow[1], anchorWindow[0] + target.getWidth(), anchorWindow[1] + target.getHeight());
		}

		windowRect.left = Math.max( 0               , windowRect.left);
		windowRect.right = Math.min( metrics.widthPixels, windowRect.right);
		windowRect.top = Math.max( 0               , windowRect.top);
		windowRect.bottom = Math.min( metrics.heightPixels, windowRect.bottom);

		// AT_MOST with the display size lets wrap-content layouts grow up to the full display.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels,
				View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				metrics.heightPixels, View.MeasureSpec.AT_MOST);
		mContentView.measure(widthMeasureSpec, heightMeasureSpec);

		int contentW = mContentView.getMeasuredWidth();
		int contentH = mContentView.getMeasuredHeight();

		mPopup.setWidth(contentW);
		mPopup.setHeight(contentH);

		// Each switch matches the whole masked value, so any unlisted bit combination falls to the
		// default and uses the offset as an absolute coordinate.
		int hGravity = gravity & 0x0f0f;
		int vGravity = gravity & 0xf0f0;
		int offX = xoff;
		int offY = yoff;
		int anchorResX = 0;
		int anchorResY = 0;
		if(gravity == Gravity.NO_GRAVITY) {
			anchorResX = offX;
			anchorResY = offY;
		} else {
			switch (hGravity) {
			case 1285: // Popup right of anchor
				anchorResX = anchorRect.right;
				break;
			case 771: // Popup left of anchor
				anchorResX = anchorRect.left - contentW;
				break;
			case 3: // Popup, left aligned
				anchorResX = anchorRect.left;
				break;
			case 5: // Popup, right aligned
				anchorResX = anchorRect.right - contentW;
				break;
			case 259: // Popup, right edge at anchor center
			    anchorResX = anchorRect.centerX() - contentW;
				break;
			case 261: // Popup, left edge at anchor center
				anchorResX = anchorRect.centerX();
				break;
			case 257: // Popup, horizontally centered in display frame
				anchorResX = windowRect.centerX() - contentW / 2;
				break;
			case 1 : // Popup, horizontally center aligned (anchor view)
			    anchorResX = anchorRect.centerX() - contentW / 2;
			    break;
			case 513 : // Popup, horizontally(center_x of contents) center aligned with Hover
                // Centers on the hover x, converted from screen to window space by the gap.
                anchorResX = mHoverRingPosX - contentW / 2 - mWindowGapX;
                break;
			default:
				anchorResX = offX;
				break;
			}
			anchorResX += mPopupOfsX;
			switch (vGravity) {
			case 12336 : // Popup above
			    anchorResY = anchorRect.top - contentH;
				break;
			case 20560 : // Popup below
			    anchorResY = anchorRect.bottom;
				break;
			case 16 : // Popup, vertically center aligned (anchor view)
				anchorResY = anchorRect.centerY() - contentH / 2;
				break;
			case 48 : // Popup, top aligned
			    anchorResY = anchorRect.top;
			    break;
			case 80 : // Popup, bottom aligned
			    anchorResY = anchorRect.bottom - contentH;
			    break;
			default:
				anchorResY = offY;
				break;
			}
			anchorResY += mPopupOfsY;
		}

		// Right edge is clamped to the frame first and then x to at least 0, e.g. frame right
		// 1080, width 300, x 900 becomes 780; content wider than the frame ends at 0.
		anchorResX = Math.min(anchorResX, windowRect.right - contentW);
		anchorResX = Math.max(0         , anchorResX);
		// An "above" popup that does not fit flips below the anchor and a "below" popup that
		// overflows flips above, with the offset subtracted; other gravities are clamped. The
		// flipped value is not clamped again.
		if (anchorResY < windowRect.top) {
		    if(vGravity == 12336) {// Popup Above
		        anchorResY = anchorRect.bottom;
		        anchorResY -= mPopupOfsY;
		    } else {
		        anchorResY = Math.max(windowRect.top, anchorResY);
		    }
        } else if (anchorResY + contentH > windowRect.bottom) {
            if(vGravity == 20560) {// Popup Below
                anchorResY = anchorRect.top - contentH;
                anchorResY -= mPopupOfsY;
            } else {
                anchorResY = Math.min(windowRect.bottom - contentH, anchorResY);
            }
		}

		// True when the popup's vertical span overlaps the anchor's, e.g. anchor top 100 and
		// bottom 200 with height 50 overlaps for y strictly between 50 and 200; then the bare
		// content is shown and the container is discarded.
		boolean reachable = (anchorResY > anchorRect.top - contentH && anchorResY < anchorRect.bottom);
		boolean aboveAnchor = true;
		if(reachable) {
		    if(mContentContainer != null)
		        mContentContainer.removeView(mContentView);
		    mContentContainer = null;
		} else { // popup & anchor view are not overlapped.

		    // The container spans the horizontal union of popup and anchor, limited to the frame.
		    int containerLeftonWindow = Math.max(Math.min(anchorResX, anchorRect.left), windowRect.left );
		    int containerRightonWindow = Math.min(Math.max(anchorResX + contentW, anchorRect.right), windowRect.right);

		    if( anchorResY > anchorRect.centerY()) {	//Popup Below
		        aboveAnchor = false;
		    } else { //Popup Above
		        aboveAnchor = true;
		    }

		    if(mContentContainer == null)
		        mContentContainer = new HoverPopupContainer(mContext);
		    // Fixes the content at its measured size so container padding does not resize it.
		    ViewGroup.LayoutParams contentLP = mContentView.getLayoutParams();
		    if(contentLP == null)
		        mContentView.setLayoutParams(new FrameLayout.LayoutParams(contentW, contentH));
		    else {
		        contentLP.width = contentW;
		        contentLP.height = contentH;
		    }

		    // The content is added only once; later passes reuse the same container child.
		    if(mContentContainer.getChildCount() == 0)
	            mContentContainer.addView(mContentView);

	        // The window wraps the container, so its size becomes content plus padding.
	        mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	        mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	        int containerPaddingLeft = Math.abs(containerLeftonWindow - anchorResX);
	        int containerPaddingRight = Math.abs(containerRightonWindow - (anchorResX + contentW) );
	        if(aboveAnchor) {
	            // The container keeps the popup's top and pads down to the anchor's bottom, e.g.
	            // anchor bottom 400, y 250, height 100 gives 50; the triangle base sits at the
	            // content's bottom center.
	            int containerPaddingBottom = anchorRect.bottom - (anchorResY + contentH);
	            mContentContainer.setPadding( containerPaddingLeft, 0, containerPaddingRight, containerPaddingBottom );
	            anchorResX = containerLeftonWindow;
	            int hoverPointXonContainer = mHoverRingPosX - anchorResX - mWindowGapX;
	            int hoverPointYonContainer = mHoverRingPosY - anchorResY - mWindowGapY;
	            mContentContainer.setGuideLine(contentW / 2 + containerPaddingLeft , contentH, hoverPointXonContainer , hoverPointYonContainer);
	        } else {
                // The container starts at the anchor's top with top padding down to the content,
                // so y moves up by that padding and the triangle base lies on the content's top
                // edge.
                int containerPaddingTop = anchorResY - anchorRect.top;
                mContentContainer.setPadding( containerPaddingLeft, containerPaddingTop, containerPaddingRight, 0 );
                anchorResX = containerLeftonWindow;
                anchorResY = anchorResY - containerPaddingTop;
                int hoverPointXonContainer = mHoverRingPosX - anchorResX - mWindowGapX;
                int hoverPointYonContainer = mHoverRingPosY - anchorResY - mWindowGapY;
                mContentContainer.setGuideLine(contentW / 2 + containerPaddingLeft, containerPaddingTop, hoverPointXonContainer , hoverPointYonContainer);
            }
		}

		mPopupPosX = anchorResX;
		mPopupPosY = anchorResY;
	}

	private void updateHoverPopup() {
		updateHoverPopup(mParentView, mPopupGravity, mPopupOfsX, mPopupOfsY);
	}

	private void updateHoverPopup(View anchor, int gravity, int mOffsetX,
			int mOffsetY) {
		if (mPopup == null)
			return;
		computePopupPosition(anchor, gravity, mOffsetX, mOffsetY);
		// The container is used only when the non-overlapping case built one.
		if (mContentContainer != null)
			mPopup.setContentView(mContentContainer);
		else
			mPopup.setContentView(mContentView);
		if (mPopup.getContentView() != null) {
			mPopup.setAnimationStyle(mAnimationStyle);
			// A showing popup is moved in place with its size unchanged; otherwise it is shown
			// with NO_GRAVITY, so the coordinates measure from the top-left of the anchor's
			// window.
			if (mPopup.isShowing()) {
				mPopup.update(mPopupPosX, mPopupPosY, -1, -1);
			} else {
				mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, mPopupPosX, mPopupPosY);
			}
		}
	}

	/**
	 * Frame that pads around the content and draws a filled triangle from the content edge to the
	 * hover point.
	 */
	private class HoverPopupContainer extends FrameLayout {

	    private Paint mLinePaint;
	    private Path mPath;
	    private int mLineStartX , mLineStartY;
	    private int mLineEndX, mLineEndY;
	    private int mLineBaseWidth;

        public HoverPopupContainer(Context context) {
	        super(context);
	        // Triangle base of 20 density-independent pixels converted to pixels.
	        mLineBaseWidth = (int)(context.getResources().getDisplayMetrics().density * 20);
	        mLinePaint = new Paint();
	        mLinePaint.setStyle(Paint.Style.FILL);
	        mLinePaint.setColor(mTheme? 0xFFFFFFFF : 0xCC000000);
	        mLinePaint.setAntiAlias(true);
	        mPath = new Path();
	    }

	    public void setGuideLine(int lineStartX , int lineStartY, int lineEndX, int lineEndY) {
	        mLineStartX = lineStartX;
	        mLineStartY = lineStartY;
	        mLineEndX = lineEndX;
	        mLineEndY = lineEndY;
	    }

	    public void setGuideLineEndPoint(int lineEndX, int lineEndY) {
	        mLineEndX = lineEndX;
	        mLineEndY = lineEndY;
	    }

	    @Override
	    public void dispatchDraw(Canvas canvas) {
	        // Children are drawn first so the triangle paints over them; with no child nothing
	        // extra is drawn.
	        super.dispatchDraw(canvas);
	        if(getChildCount() == 0) return;
	        mPath.reset();
	        // The base is centered on the start point and the apex is the end point.
	        mPath.moveTo(mLineStartX - mLineBaseWidth / 2, mLineStartY);
            mPath.lineTo(mLineStartX + mLineBaseWidth / 2, mLineStartY);
            mPath.lineTo(mLineEndX, mLineEndY);
            mPath.close();
            canvas.drawPath(mPath, mLinePaint);
	    }
    }

	private class HoverPopupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the popup, then schedules the automatic dismissal 5 seconds later.
			case 1:
				showPopup();
				sendEmptyMessageDelayed(2, 5000);
				break;
			case 2:
				dismissPopup();
				break;
			}
		}
	}

	private Handler getHandler() {
		if (mHandler == null)
			mHandler = new HoverPopupHandler();
		return mHandler;
	}

}
