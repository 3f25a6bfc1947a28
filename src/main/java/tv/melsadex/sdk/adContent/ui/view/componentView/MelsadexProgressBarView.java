/*
 * Progress bar that follows a player's position on a 0–1000 scale and animates each change over
 * 500 ms on API 11 and up. Each setProgressAnimating call supplies the position and duration; a
 * position equal to the last one is skipped. When ViewRestorable.enabled is set, the last position
 * and duration are saved in a Bundle and replayed on restore; otherwise progress is zeroed before
 * saving. resetView cancels the animation, zeroes progress and hides the bar.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;

public class MelsadexProgressBarView extends ProgressBar {

  /**
   * Total length in the same unit as the positions; it is the divisor when converting a position
   * to progress.
   */
  protected float mDuration;
  /**
   * The last position after the 500 offset, used to skip repeated updates.
   */
  protected long mLastPosition;
  protected ObjectAnimator mAnimation;

  public MelsadexProgressBarView(Context context) {
    super(context);
  }

  public MelsadexProgressBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MelsadexProgressBarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public MelsadexProgressBarView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    mLastPosition = 0;
    // Starts at 1 rather than 0.
    setProgress(1);
  }

  public void setProgressAnimating(long currentPosition, float duration) {
    // A position of 3000 becomes 3500, which with a duration of 10000 gives progress 350. A
    // position of 999 is not shifted and gives 99.
    if (currentPosition >= 1000) currentPosition = currentPosition + 500;
    mDuration = duration;
    // The comparison uses the shifted value, so two raw positions that map to the same value cause
    // only one animation.
    if (mLastPosition != currentPosition) {
      mLastPosition = currentPosition;
      setProgress((float) currentPosition, duration);
    }
  }

  private void setProgress(float currentPosition, float duration) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // With one target value, ofInt animates from the current progress to that target.
      mAnimation = ObjectAnimator.ofInt(this, "progress",
          getProgressFromPlayer(currentPosition, duration));
      mAnimation.setDuration(500);
      mAnimation.setInterpolator(new LinearInterpolator());
      mAnimation.start();
    } else {
      setProgress(getProgressFromPlayer(currentPosition, duration));
    }
  }

  private int getProgressFromPlayer(float currentPosition, float duration) {
    // Float division then truncation: 3500 / 10000 * 1000 = 350. A duration of 0 gives Infinity,
    // which becomes Integer.MAX_VALUE, or NaN for a position of 0, which becomes 0.
    return (int) (currentPosition / duration * 1000);
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mLastPosition = bundle.getLong("mLastPosition");
      mDuration = bundle.getFloat("mDuration");

      // Restoring replays the saved position as a fresh 500 ms animation.
      setProgress((float) mLastPosition, mDuration);
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);
  }

  @SuppressLint("MissingSuperCall")
  @Override public Parcelable onSaveInstanceState() {
    if (ViewRestorable.enabled) {
      Bundle bundle = getSaveInstanteStateBundle();
      return bundle;
    } else {
      // Progress is zeroed before super captures its state, so the framework-saved state holds 0.
      setProgress(0);
      setSecondaryProgress(0);
      return super.onSaveInstanceState();
    }
  }

  protected Bundle getSaveInstanteStateBundle() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putLong("mLastPosition", mLastPosition);
    bundle.putFloat("mDuration", mDuration);
    return bundle;
  }

  /**
   * Cancels the animator first so that it cannot push progress back up after it is zeroed.
   */
  public void resetView() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mAnimation != null) {
      mAnimation.cancel();
    }
    setProgress(0);
    // A bar that is GONE stays GONE; any other bar becomes INVISIBLE.
    if (getVisibility() != GONE) {
      setVisibility(INVISIBLE);
    }
  }
}
