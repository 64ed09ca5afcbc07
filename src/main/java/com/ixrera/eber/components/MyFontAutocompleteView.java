/*
 * Loads its font through FontAsset, so a missing asset only gets logged and the widget keeps its
 * default typeface.
 */
package com.ixrera.eber.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that applies fonts/avenir_medium.ttf when inflated from XML, like MyFontTextView.
 */
@SuppressLint("AppCompatCustomView")
public class MyFontAutocompleteView extends AutoCompleteTextView {

    public MyFontAutocompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Placed after super so it overrides any typeface from the XML attributes.
        FontAsset.apply(this, "fonts/avenir_medium.ttf");
    }
}
