package android.ext.view.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing: override only the ones needed.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
