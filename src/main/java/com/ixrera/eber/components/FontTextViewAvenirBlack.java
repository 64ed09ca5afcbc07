/*
 * Loads its font through FontAsset, so a missing asset leaves the default typeface.
 */
package com.ixrera.eber.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies fonts/avenir_black.ttf when inflated from XML, like MyFontTextView.
 */
@SuppressLint("AppCompatCustomView")
public class FontTextViewAvenirBlack extends TextView {

    public FontTextViewAvenirBlack(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has applied the XML attributes, so it replaces any typeface they set.
        FontAsset.apply(this, "fonts/avenir_black.ttf");
    }
}
