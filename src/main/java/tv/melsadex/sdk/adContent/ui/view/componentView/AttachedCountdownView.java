/*
 * Keeps a child button hidden until a countdown runs out, then fades it in and marks it as
 * showing. initCountdown sets the target and hides the button. Each updateCountdown call compares
 * a progress value with that target and reveals the button once it is reached, and resetView hides
 * it again. Subclasses must assign mButton and mAnimationDuration in onFinishInflate after calling
 * super, because most methods here dereference mButton. When ViewRestorable.enabled is set, the
 * target and the showing flag go into a Bundle and come back without animation.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;

public class AttachedCountdownView extends FrameLayout {

  /**
   * Assigned by subclasses from their inflated layout; the base class never looks it up itself.
   */
  protected View mButton;
  protected boolean mIsShowing;
  protected long mCountdown;

  protected int mAnimationDuration;

  public AttachedCountdownView(Context context) {
    super(context);
  }

  public AttachedCountdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AttachedCountdownView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AttachedCountdownView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    mIsShowing = false;
  }

  public void updateCountdown(long progress) {
    // With mCountdown 5000, progress 4999 leaves 1 and nothing happens, while progress 5000 leaves
    // 0 and shows the button. The mIsShowing check stops the fade from restarting on each later
    // tick.
    if (!mIsShowing && mCountdown - progress <= 0) {
      showButton(mAnimationDuration);
    }
  }

  public void initCountdown(long duration) {
    // A button that is already revealed and visible stays as it is, so re-arming with a new
    // duration cannot hide it.
    if (mIsShowing && mButton.getVisibility() == VISIBLE) {
      return;
    }
    mCountdown = duration;
    mIsShowing = false;
    mButton.setVisibility(INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
  }

  public void resetView() {
    mIsShowing = false;
    mButton.setVisibility(INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
    clearAnimation();
  }

  @Override public void setOnClickListener(OnClickListener l) {
    // The wrapper drops clicks while the button is not visible; passing null removes the listener
    // instead of wrapping it.
    super.setOnClickListener(l == null ? null : new OnClickComponentListener(l));
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mIsShowing = bundle.getBoolean("mIsShowing");
      mCountdown = bundle.getLong("mCountdown");
      // A restored visible button appears at once through the no-argument showButton, without the
      // fade.
      if (mIsShowing) showButton();
      else {
        mButton.setVisibility(INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
      }
      // The framework's own state is unpacked from the Bundle before it goes to super; a state
      // that is not a Bundle goes to super unchanged.
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);
  }

  @SuppressLint("MissingSuperCall")
  @Override protected Parcelable onSaveInstanceState() {
    // The Bundle replaces super's return value but carries it under "instanceState", so super
    // still receives its own state on restore.
    if (ViewRestorable.enabled) {
      Bundle bundle = getSaveInstanteStateBundle();
      return bundle;
    } else {
      return super.onSaveInstanceState();
    }
  }

  /**
   * The keys written here must match the ones read in onRestoreInstanceState.
   */
  public Bundle getSaveInstanteStateBundle() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putLong("mCountdown", mCountdown);
    bundle.putBoolean("mIsShowing", mIsShowing);
    return bundle;
  }

  protected void showButton(int animationDuration) {
    mButton.setVisibility(VISIBLE);
    mIsShowing = true;
    // Below API 13 the button becomes visible without a fade.
    if (Build.VERSION.SDK_INT > 12) {
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(animationDuration);
      mButton.startAnimation(animation);
    }
  }

  /**
   * Shows the button at once and clears any fade that is still running.
   */
  public void showButton() {
    mButton.clearAnimation();
    mButton.setVisibility(VISIBLE);
    mIsShowing = true;
  }

  private class OnClickComponentListener implements OnClickListener {

    private OnClickListener clickListener;

    public OnClickComponentListener(OnClickListener l) {
      clickListener = l;
    }

    @Override public void onClick(View view) {
      if (mButton.getVisibility() == VISIBLE) {
        clickListener.onClick(view);
      }
    }
  }
}
