package com.ixrera.eber.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixrera.eber.res.Styleable;
import com.ixrera.eber.utils.Logger;

/**
 * Title TextView that applies fonts/avenir_medium.ttf when inflated from XML, like MyFontTextView.
 */
@SuppressLint("AppCompatCustomView")
public class MyAppTitleFontTextView extends TextView {

    public MyAppTitleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.app);
        String fontName = typedArray.getString(0);
        loadTypeface(context, fontName);
        typedArray.recycle();
    }

    /**
     * When the asset can't be loaded, the failure is logged and the view keeps its typeface.
     */
    private void loadTypeface(Context context, String attributeFontName) {
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/avenir_medium.ttf"));
        } catch (Exception e) {
            Logger.handleException("MyAppTitleFontTextView", e);
        }
    }

}
