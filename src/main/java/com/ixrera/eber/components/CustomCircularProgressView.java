/*
 * Adds nothing to ProgressBar; its only constructor takes XML attributes, so it can't be built
 * from a context alone.
 */
package com.ixrera.eber.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Circular, indeterminate progress spinner of the profile screen.
 */
public class CustomCircularProgressView extends ProgressBar {

    public CustomCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
