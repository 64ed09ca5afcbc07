/*
 * Adds nothing to MapView; its only constructor takes XML attributes, so instances come from
 * layouts, not from a context alone.
 */
package com.ixrera.eber.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * The MapView that the map screens' layouts inflate. Its owners forward their lifecycle to it.
 */
public class CustomEventMapView extends MapView {

    public CustomEventMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
