/*
 * Shared by the font views so that each one loads its font the same way.
 */
package com.ixrera.eber.components;

import android.graphics.Typeface;
import android.widget.TextView;

import com.ixrera.eber.utils.Logger;

/**
 * Sets a view's typeface from a font in the app's assets, as the font views do when inflated from
 * XML. When the asset can't be loaded, the failure is logged and the view keeps its typeface.
 */
final class FontAsset {

    private FontAsset() {
    }

    static void apply(TextView view, String asset) {
        try {
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), asset));
        } catch (Exception e) {
            // Any exception is caught, logged under the view's class name, such as MyFontButton,
            // and not rethrown, so inflation carries on.
            Logger.handleException(view.getClass().getSimpleName(), e);
        }
    }
}
