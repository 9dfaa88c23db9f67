package com.renleren.common.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;

/** Animators for views; the callers sequence them in an AnimatorSet, so none starts itself. */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** An animator that moves the view's layout height from {@code fromPx} to {@code toPx}. */
    public static ValueAnimator AnimateViewHeight(final View view, int fromPx, int toPx, long durationMs) {
        // ofInt gives whole pixels, which go straight into LayoutParams.height.
        ValueAnimator animator = ValueAnimator.ofInt(fromPx, toPx);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                // The view must already have layout params. They are set back each frame because
                // setLayoutParams is what asks for the new layout.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }
}
