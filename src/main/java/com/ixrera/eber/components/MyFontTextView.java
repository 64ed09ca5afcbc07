/*
 * A TextView that uses the bundled avenir_medium font asset as its typeface when created from XML.
 * The two constructors that take attributes, which layout inflation uses, call applyAttributes.
 * That method reads the app styleable and then calls loadTypeface. The code-only constructor skips
 * this and keeps the default typeface. If loading the font throws, the exception goes to
 * Logger.handleException and the view keeps its inherited typeface.
 */
package com.ixrera.eber.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixrera.R;
import com.ixrera.eber.utils.Logger;

@SuppressLint("AppCompatCustomView")
public class MyFontTextView extends TextView {

    private Typeface fontTypeface;

    public MyFontTextView(Context context) {
        super(context);
    }

    public MyFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MyFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // getString(0) reads the first attribute of R.styleable.app and returns null when the XML
        // omits it. The array is recycled only after that read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.app);
        String fontName = typedArray.getString(0);
        loadTypeface(context, fontName);
        typedArray.recycle();
    }

    private boolean loadTypeface(Context context, String attributeFontName) {
        try {
            // The cache is per view instance, so each new view reads the asset once and later
            // calls on the same view reuse it.
            if (fontTypeface == null) {
                fontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir_medium.ttf");
            }
        } catch (Exception e) {
            Logger.handleException("MyFontTextView", e);
            // Returning here skips setTypeface, so the inherited typeface stays in place.
            return false;
        }
        this.setTypeface(fontTypeface);
        return true;
    }

}
