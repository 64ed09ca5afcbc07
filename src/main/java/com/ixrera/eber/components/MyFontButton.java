/*
 * Loads its font through FontAsset; a failed load is logged and the button keeps its default
 * typeface.
 */
package com.ixrera.eber.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that applies fonts/avenir_medium.ttf when inflated from XML, like MyFontTextView.
 */
@SuppressLint("AppCompatCustomView")
public class MyFontButton extends Button {

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Comes after super, so it wins over any typeface from XML.
        FontAsset.apply(this, "fonts/avenir_medium.ttf");
    }
}
