/*
 * Shows and hides views with the app's animation resources, pairing each visibility change with
 * its animation. Every method checks the current visibility first, so showing an already visible
 * view or hiding a non-visible one does nothing. reveal uses a circular reveal on API 21 and up
 * and falls back to the fades below that.
 */
package android.ext.view.animation;

import android.animation.Animator;
import android.content.Context;
import android.ext.util.Config;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;

import com.solvarex.appygeekchina.R;

public final class AnimationUtils {

    public static Animation loadAnimation(Context context, int id) {
        return android.view.animation.AnimationUtils.loadAnimation(context, id);
    }

    public static void fadeIn(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // Visibility is set before the animation starts so the view is drawn while it fades
            // in.
            view.setVisibility(View.VISIBLE);
            Context context = view.getContext();
            Animation anim = loadAnimation(context, R.anim.fade_in);
            view.startAnimation(anim);
        }
    }

    public static void fadeOut(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            Context context = view.getContext();
            Animation anim = loadAnimation(context, R.anim.fade_out);
            // A running view animation keeps its parent drawing the view through the fade even
            // though GONE is set on the next line.
            view.startAnimation(anim);
            view.setVisibility(View.GONE);
        }
    }

    public static void show(final View view, boolean up) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Context context = view.getContext();
            // up picks show_up and otherwise show_down; hide mirrors this with hide_up and
            // hide_down.
            Animation anim = loadAnimation(context, up ? R.anim.show_up : R.anim.show_down);
            view.startAnimation(anim);
        }
    }

    public static void hide(final View view, boolean up) {
        if (view.getVisibility() == View.VISIBLE) {
            Context context = view.getContext();
            Animation anim = loadAnimation(context, up ? R.anim.hide_up : R.anim.hide_down);
            view.startAnimation(anim);
            view.setVisibility(View.GONE);
        }
    }

    public static void reveal(final View view, final boolean in, int fromEdge) {
        // createCircularReveal only exists from API 21, so older levels use the fade animations
        // instead.
        if (Config.API_LEVEL < 21) {
            if (in) {
                fadeIn(view);
            } else {
                fadeOut(view);
            }
        } else {
            // Runs only when the current visibility differs from the requested state.
            if ((view.getVisibility() == View.VISIBLE) != in) {
                int width = view.getWidth();
                int height = view.getHeight();
                // The diagonal is the farthest distance from a corner, so a circle of this radius
                // around any corner covers the whole view; 300x400 gives 500.
                final float radius = (float) Math.hypot(width, height);

                // RIGHT gravity puts the centre on the right edge and anything else on the left;
                // BOTTOM likewise chooses the bottom edge, otherwise the top.
                int cx = (fromEdge & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? width : 0;
                int cy = (fromEdge & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height : 0;
                float startRadius = in ? 0 : radius;
                float endRadius = in ? radius : 0;

                // The view is made visible even when hiding so the shrinking circle is drawn; the
                // listener sets the final visibility when it ends.
                view.setVisibility(View.VISIBLE);
                Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
                anim.addListener(new SimpleAnimatorListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(in ? View.VISIBLE : View.GONE);
                    }

                });
                anim.start();
            }
        }
    }

}
