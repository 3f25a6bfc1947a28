/*
 * Shows either a countdown text or a clickable button in the same frame. Subclasses must assign
 * mButtonView, mCountDownView and mAnimationDuration in onFinishInflate. The view starts in
 * countdown mode. configureClickableButton or showButton switch it to button mode and set
 * mClickable, and resetView hides both children and clears the flag. No countdown target is kept
 * here: callers write the remaining time through getCountDownView. When ViewRestorable.enabled is
 * set, the mode is saved in a Bundle and restored.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.ui.view.ViewRestorable;

public abstract class DetachedCountdownView extends FrameLayout {

  protected View mButtonView;
  protected TextView mCountDownView;
  /**
   * True while in button mode; subclasses' click wrappers read it to decide whether to forward a
   * click.
   */
  protected boolean mClickable;
  /**
   * Set only in onFinishInflate and on restore; it decides whether the countdown text is visible
   * after a non-clickable restore.
   */
  protected boolean mVisibleCountdown;

  protected int mAnimationDuration;

  public DetachedCountdownView(Context context) {
    super(context);
  }

  public DetachedCountdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachedCountdownView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    mClickable = false;
    mVisibleCountdown = true;
  }

  public void configureClickableButton(boolean isSmall) {
    mClickable = true;
    mCountDownView.setVisibility(INVISIBLE);
    setBackgroundResource(
            MelsadexRes.getResourceId(getContext(), "drawable", "melsadex_button_selector"));
    mButtonView.setVisibility(VISIBLE);
    // Visibility has already been set, so a false isSmall makes the button appear at once, while
    // true adds the fade-in.
    if (isSmall) showButton(mAnimationDuration);
  }

  public void resetView() {
    // Any running fade on this frame is cleared before both children are hidden and the background
    // is made transparent.
    clearAnimation();
    mClickable = false;
    mCountDownView.setVisibility(INVISIBLE);
    mButtonView.setVisibility(INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
  }

  @SuppressLint("MissingSuperCall")
  @Override protected Parcelable onSaveInstanceState() {
    if (ViewRestorable.enabled) {
      Bundle bundle = getSaveInstanteStateBundle();
      return bundle;
    } else {
      return super.onSaveInstanceState();
    }
  }

  @Override protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mClickable = bundle.getBoolean("mClickable");
      // The saved duration overrides the value the subclass set at inflation.
      mAnimationDuration = bundle.getInt("mAnimationDuration");
      mVisibleCountdown = bundle.getBoolean("mVisibleCountdown");

      // In the clickable branch the countdown text's visibility is left as inflated, and the
      // button appears without a fade.
      if (mClickable) {
        mButtonView.setVisibility(VISIBLE);
        setBackgroundResource(
                MelsadexRes.getResourceId(getContext(), "drawable", "melsadex_button_selector"));
      } else {
        showCountdown(mVisibleCountdown);
        mButtonView.setVisibility(INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);
      }
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);
  }

  /**
   * The keys must match those read in onRestoreInstanceState.
   */
  protected Bundle getSaveInstanteStateBundle() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putBoolean("mClickable", mClickable);
    bundle.putBoolean("mVisibleCountdown", mVisibleCountdown);
    bundle.putInt("mAnimationDuration", mAnimationDuration);
    return bundle;
  }

  /**
   * Only starts the fade; callers make the button visible first. Below API 13 it does nothing.
   */
  private void showButton(int animationDuration) {
    if (Build.VERSION.SDK_INT > 12) {
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(animationDuration);
      mButtonView.startAnimation(animation);
    }
  }

  /**
   * Callers write the countdown text through this view.
   */
  public TextView getCountDownView() {
    return mCountDownView;
  }

  private void showCountdown(boolean show) {
    if (show) {
      mCountDownView.setVisibility(VISIBLE);
    } else {
      mCountDownView.setVisibility(INVISIBLE);
    }
  }

  /**
   * Switches to button mode at once: clears any pending fade, hides the countdown and shows the
   * button.
   */
  public void showButton() {
    mClickable = true;
    mButtonView.clearAnimation();
    showCountdown(false);
    mButtonView.setVisibility(VISIBLE);
  }
}
