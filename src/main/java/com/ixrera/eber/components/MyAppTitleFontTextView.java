/*
 * Adds no code; the single attributes constructor passes everything to MyFontTextView, which
 * supplies all the behaviour.
 */
package com.ixrera.eber.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title TextView: fonts/avenir_medium.ttf when inflated from XML, as MyFontTextView applies it.
 */
public class MyAppTitleFontTextView extends MyFontTextView {

    public MyAppTitleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
