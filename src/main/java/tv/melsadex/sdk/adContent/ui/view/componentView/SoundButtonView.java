/*
 * Countdown-gated sound toggle with two modes. In the default mode the image child shows a mute or
 * unmute icon, clicks are forwarded, and revealing the button adds the button selector background.
 * After changeToVumeterType, mButton is the VU meter: clicks are swallowed, revealing resumes the
 * meter, setVumeterPlayback starts or stops it, and unmuting hides the whole view.
 */
package tv.melsadex.sdk.adContent.ui.view.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import tv.melsadex.sdk.MelsadexRes;

public class SoundButtonView extends AttachedCountdownView {
    public SoundButtonView(Context context) {
        super(context);
    }

    public SoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
protected void onFinishInflate() {
    super.onFinishInflate();
    // Starts with the unmute icon; the cast expects an ImageView.
    mButton = findViewById(MelsadexRes.getResourceId(getContext(), "id", "melsadex_ic_image"));
    if (mButton != null) {
        ((ImageView) mButton).setImageResource(
                MelsadexRes.getResourceId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
    }
    mAnimationDuration = 500;
}

public void setMuted(boolean muted) {
    // In meter mode, muting does nothing and unmuting sets the whole view to GONE.
    if (mButton instanceof VuMeterView) {
        if (!muted) {
            this.setVisibility(View.GONE);
        }
    } else {
        if (muted) {
            ((ImageView) mButton).setImageResource(
                    MelsadexRes.getResourceId(getContext(), "drawable", "ic_melsadex_sdk_mute"));
        } else {
            ((ImageView) mButton).setImageResource(
                    MelsadexRes.getResourceId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
        }
    }
}

  public void changeToVumeterType() {
    // Hides the image and points mButton at the meter, so base class show and hide calls act on
    // the meter from then on. If this runs after the button was revealed, the meter is not resumed
    // until setVumeterPlayback(true).
    findViewById(MelsadexRes.getResourceId(getContext(), "id", "melsadex_ic_image")).setVisibility(GONE);
    mButton = findViewById(MelsadexRes.getResourceId(getContext(), "id", "melsadex_vumeter"));
  }

  @Override protected void showButton(int animationDuration) {
    // The base method sets visibility, the showing flag and the fade before the mode-specific
    // step.
    super.showButton(animationDuration);

    if (mButton instanceof VuMeterView) ((VuMeterView) mButton).resume(true);
    else {
      setBackgroundResource(
              MelsadexRes.getResourceId(getContext(), "drawable", "melsadex_button_selector"));
    }
  }

  @Override public void setOnClickListener(OnClickListener l) {
    // super wraps again with the base class listener, so a click is forwarded only when the button
    // is visible and is not the meter.
    super.setOnClickListener(l == null ? null : new OnClickComponentListener(l));
  }

  private class OnClickComponentListener implements OnClickListener {

    private OnClickListener clickListener;

    public OnClickComponentListener(OnClickListener l) {
      clickListener = l;
    }

    @Override public void onClick(View view) {
      if (!(mButton instanceof VuMeterView)) {
        clickListener.onClick(view);
      }
    }
  }

  public void setVumeterPlayback(boolean play) {
    // Does nothing in image mode.
    if (mButton instanceof VuMeterView) {
      if (play) ((VuMeterView) mButton).resume(true);
      else ((VuMeterView) mButton).stop(true);
    }
  }
}
