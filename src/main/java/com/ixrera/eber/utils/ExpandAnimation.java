/*
 * Animates a view's layout height from startHeight to targetHeight. Each frame sets the height and
 * requests layout so the parent re-measures. The constructor takes the target before the start.
 */
package com.ixrera.eber.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view's height from startHeight to targetHeight; a smaller target collapses it.
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final int targetHeight;
    private final int startHeight;

    public ExpandAnimation(View view, int targetHeight, int startHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With start 0, target 200 and interpolated time 0.25, the height is 0 + 200 × 0.25 = 50.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
