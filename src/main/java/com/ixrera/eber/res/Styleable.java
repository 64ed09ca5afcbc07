package com.ixrera.eber.res;

import com.ixrera.R;

/**
 * The app's declare-styleable arrays; index 0 of app is the font name attribute.
 */
public class Styleable {

    public static final int[] app = R.styleable.app;
}
