/*
 * Turns horizontal drags on an activity into x offsets for an SVirtualScreenManager. When the
 * finger lifts, it animates the screen either back to the full-width offset or to 0. onTouchEvent
 * follows each gesture from DOWN through MOVE to UP using the flags mTouchDowned, mMoved and
 * mMovingStart, plus a buffer of early offsets. Most offsets are not applied on the touch thread:
 * they are queued to VirtualScreenHandler and applied one by one on a low-priority HandlerThread.
 * When the "supportRtl" extra is set and the layout is right-to-left, every comparison is mirrored
 * by using a negative width.
 */
package com.samsung.android.sdk.virtualscreen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public class SVirtualScreenTouchHandler {

    private static final String TAG = SVirtualScreenTouchHandler.class.getSimpleName();
    private boolean mSupportRtl;
    /**
     * Anchor for direction and slop checks. Before a drag starts it moves only when the finger
     * reverses, so deltas add up from that anchor.
     */
    private int mLastX;
    private int mLastY;
    /**
     * Point the drag is measured from: offset = signed width + currentX - mDownX.
     */
    private int mDownX;
    /**
     * 14 dp in pixels. A drag starts only after at least this much horizontal travel and no more
     * than this much vertical travel.
     */
    private int mTouchSlop;
    private int mWidth;
    private int mMaximumVelocity;
    private ValueAnimator mValueAnimator;
    private VelocityTracker mVelocityTracker;
    HandlerThread mThread;
    VirtualScreenHandler mHandler;

    /**
     * Bound to mThread's looper, so every queued offset is applied in order, off the touch thread.
     */
    public class VirtualScreenHandler extends Handler
    {
        public VirtualScreenHandler(Looper looper){
            super(looper);
        }

        /**
         * Drops every pending offset message so stale positions are never applied.
         */
        public synchronized void removeMsg()
        {
            removeCallbacksAndMessages(null);
        }

        public synchronized void setOffset(Bundle bundle) {
            Message msg = new Message();
            msg.what = 1;
            msg.setData(bundle);
            sendMessage(msg);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    int offsetX = msg.getData().getInt("offsetX", 0);
                    // Skips the call when the screen is already at this x, so repeated frames cost
                    // nothing.
                    if (offsetX != mVirtualScreenManager.getOffset().x) {
                        mVirtualScreenManager.setOffset(offsetX, 0);
                        try {
                            // Later queued offsets wait behind this 10 ms pause, which spaces out
                            // the applied changes.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
            }
        }
    }

    private boolean mIsRtl;
    private boolean mMoved = false;
    private boolean mTouchDowned = false;
    private boolean mMovingStart = false;
    private SVirtualScreenManager mVirtualScreenManager;
    private ArrayList<Integer> mPreOffsetList = new ArrayList<>();

    public SVirtualScreenTouchHandler(Activity activity) {
        mVirtualScreenManager = new SVirtualScreenManager(activity);
        // With no intent the extra cannot be read and RTL stays off.
        if (activity.getIntent() != null) {
            mSupportRtl = activity.getIntent().getBooleanExtra("supportRtl", false);
        }
        boolean isRtl = mSupportRtl && (activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        mIsRtl = isRtl;
        mWidth = activity.getResources().getDisplayMetrics().widthPixels;
        mValueAnimator = new ValueAnimator();
        // Example: a density of 3.0 gives a slop of 42 px.
        mTouchSlop = (int) (14.0f * activity.getResources().getDisplayMetrics().density);
        mMaximumVelocity = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();
        mMoved = false;
        mTouchDowned = false;
        mMovingStart = false;

        mThread = new HandlerThread("ZeroPageUpdateThread");
        mThread.setPriority(Thread.MIN_PRIORITY);
        // The thread must be started before getLooper is called to build the handler.
        mThread.start();
        mHandler = new VirtualScreenHandler(mThread.getLooper());

        final Activity owner = activity;
        final Application application = activity.getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    // Callbacks for other activities are ignored, and this one removes itself
                    // after quitting the thread.
                    if (a == owner) {
                        mThread.quit();
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }

    /**
     * Applies the offset synchronously on the caller's thread. Returns false when there is no
     * manager or when the manager reports failure.
     */
    public boolean setOffset(int offsetX, int offsetY) {
        return null != mVirtualScreenManager && mVirtualScreenManager.setOffset(offsetX, offsetY);
    }

    /**
     * Only x goes into the bundle, and the handler applies it with y 0.
     */
    public void setOffsetMsg(int offsetX, int offsetY) {
        Bundle bundle = new Bundle();
        bundle.putInt("offsetX", offsetX);
        mHandler.setOffset(bundle);
    }

    /**
     * Feeds one touch event through the drag state machine.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While the screen is already moving and this gesture has no drag of its own, the event is
        // consumed without being tracked.
        if (!mMoved && mVirtualScreenManager.isMoving()) {
            Log.e(TAG, "return by virtual screen isMoving");
            return true;
        }
        int velocityX;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(motionEvent);
        int currentX = (int)motionEvent.getX();
        int currentY = (int)motionEvent.getY();
        // Offsets are measured from +width in LTR and from -width in RTL.
        int widthPixels = mIsRtl ? -this.mWidth: this.mWidth;
        // Distances from the last anchor; the angle is measured from horizontal, in radians.
        int deltaX = Math.abs(currentX - this.mLastX);
        int deltaY = Math.abs(currentY - this.mLastY);
        float angle = (float) Math.atan2(deltaY, deltaX);
       
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initVariable();
                this.mTouchDowned = true;
                this.mLastX = currentX;
                this.mDownX = currentX;
                this.mLastY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                // Events with no DOWN and no drag in progress in this handler are ignored.
                if (!this.mTouchDowned && !this.mMoved) {
                    Log.e(TAG, "skipped wrong touch up event on virtual screen");
                    break;
                }
                if (this.mMoved) {
                    // A unit of 1000 gives pixels per second, capped at the system's fling
                    // maximum.
                    this.mVelocityTracker.computeCurrentVelocity(1000, this.mMaximumVelocity);
                    velocityX = (int)this.mVelocityTracker.getXVelocity();
                    // Example, LTR with width 1080: anchor 500 and finger at 300 give 1080 - 200 =
                    // 880. Going right of the anchor would exceed 1080, so the offset is clamped
                    // to 1080.
                    int offset = widthPixels + currentX - this.mDownX;
                    if (mIsRtl? offset < widthPixels : offset > widthPixels) {
                        offset = widthPixels;
                    }
                    // Nothing animates when the screen is at x 0 and the finger ended at the
                    // full-width offset.
                    if (!(mVirtualScreenManager.getOffset().x == 0 && offset == widthPixels)) {
                        if (!mMovingStart)
                            preAnimatePage();
                        boolean pageChanged;
                        if (mIsRtl) {
                            // Mirror of the LTR rule, using a negative width and opposite
                            // velocities.
                            if (velocityX <= -2200 || (velocityX < 2200 && ((float) offset) < ((float) widthPixels) * 0.72f))
                                pageChanged = false;
                            else
                                pageChanged = true;
                            animatePage(offset, 300, pageChanged);
                        } else {
                            // A fling right of at least 2200 px/s, or a slower release above 72%
                            // of the width, returns to the full width; anything else animates to
                            // 0. Example with width 1000: offset 800 at rest stays (800 > 720);
                            // offset 600 at rest goes to 0; offset 900 at -2500 px/s also goes to
                            // 0.
                            if (velocityX >= 2200 || (velocityX > -2200 && ((float) offset) > ((float) widthPixels) * 0.72f))
                                pageChanged = false;
                            else
                                pageChanged = true;
                            animatePage(offset, 300, pageChanged);
                        }
                    }
                }
                this.mLastX = currentX;
                this.mLastY = currentY;
                // This clears mMoved, so an UP always returns false.
                initVariable();
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.mTouchDowned && !this.mMoved) {
                    Log.e(TAG, "skipped wrong touch move event on virtual screen");
                    break;
                }
                if (this.mMoved) {
                    // When the finger heads back toward the start side, buffered and queued
                    // offsets are discarded so older positions cannot land after newer ones.
                    if (mIsRtl ? mLastX > currentX : mLastX < currentX) {
                        mPreOffsetList.clear();
                        mHandler.removeMsg();
                    }
                    this.mLastX = currentX;
                    this.mLastY = currentY;

                    int offset = widthPixels + currentX - this.mDownX;
                    if (mIsRtl? offset < widthPixels : offset > widthPixels) {
                        offset = widthPixels;
                    }
                    // Same full-width check as on UP.
                    if (!(mVirtualScreenManager.getOffset().x == 0 && offset == widthPixels)) {
                        if (!mMovingStart) {
                            mPreOffsetList.add(Integer.valueOf(offset));
                            // The offset is buffered, then the screen is nudged one pixel inside
                            // the width. Only if that succeeds is the buffer flushed and later
                            // offsets queued directly.
                            if (mVirtualScreenManager.setOffset(mIsRtl ? widthPixels + 1 : widthPixels - 1, 0)) {
                                preAnimatePage();
                                this.mMovingStart = true;
                            }
                        } else {
                            setOffsetMsg(offset, 0);
                        }
                    }
                } else {
                    // Reversing before a drag starts re-anchors mLastX and mLastY at this point.
                    if (mIsRtl ? mLastX > currentX : mLastX < currentX) {
                        mLastX = currentX;
                        mLastY = currentY;
                        mPreOffsetList.clear();
                        mHandler.removeMsg();
                    } else if (angle <= 1.1309735f && deltaY <= mTouchSlop && deltaX >= mTouchSlop) {
                        // A mostly horizontal drag beyond the touch slop starts moving the virtual screen
                        if (mIsRtl) {
                            // Moves the screen one pixel inside the width right away. mDownX is
                            // reset so the next offset starts from the signed width.
                            setOffset(widthPixels + 1, 0);
                        } else {
                            setOffset(widthPixels - 1, 0);
                        }
                        mMoved = true;
                        mDownX = currentX;
                    }
                }
            break;
            case MotionEvent.ACTION_CANCEL:
            // Queues offset 0 and frees the tracker; the gesture flags are left as they were.
            setOffsetMsg(0, 0);
            releaseVelocityTracker();
            break;
            default:
            break;
        }
        // True while a drag owns the gesture, telling the caller the event was consumed.
        return mMoved;
    }

    /**
     * Resets per-gesture state, rebuilding the buffer if it is null.
     */
    private void initVariable() {
        if (null == mPreOffsetList) {
            mPreOffsetList = new ArrayList<>();
        }
        mPreOffsetList.clear();

        mTouchDowned = false;
        mMoved = false;
        mMovingStart = false;
    }

    /**
     * Recycles the tracker so the next event obtains a fresh one.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            this.mVelocityTracker = null;
        }
    }

    /**
     * Queues every buffered offset in insertion order, then empties the buffer. Does nothing when
     * the buffer is empty.
     */
    private void preAnimatePage() {
        if (null == mPreOffsetList || mPreOffsetList.size() <= 0 ) {
            return;
        }
        for (Integer offset: this.mPreOffsetList) {
            setOffsetMsg(offset.intValue(), 0);
        }
        mPreOffsetList.clear();
    }

    /**
     * Animates from offset to 0 when flagSubleafSet is true, otherwise to the signed full width,
     * decelerating over duration ms. Each frame queues its value through setOffsetMsg. Calls made
     * while a run is in progress are ignored.
     */
    private void animatePage(int offset, int duration, boolean flagSubleafSet) {
        if (null == mValueAnimator) {
            mValueAnimator = new ValueAnimator();
        }
        if (!mValueAnimator.isRunning()) {
            // Clears listeners from the previous run so frames are not queued twice.
            mValueAnimator.removeAllUpdateListeners();
            mValueAnimator.removeAllListeners();

            int offset2 = mIsRtl ? -mWidth: mWidth;
           
            this.mValueAnimator.setIntValues(new int[]{offset, flagSubleafSet ? 0 : offset2});
            this.mValueAnimator.setInterpolator(new DecelerateInterpolator());
            this.mValueAnimator.setDuration((long) duration);

            this.mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    final Integer offset = (Integer) animation.getAnimatedValue();
                    setOffsetMsg(offset.intValue(), 0);
                }
            });
            mValueAnimator.start();
        }
    }
}
