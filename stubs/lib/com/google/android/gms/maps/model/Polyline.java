// Stand-in for Google Play services' Polyline: the points its options held when it was added, kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polylines;
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.polylines = polylines;
        points = new ArrayList<LatLng>(options.points);
        // The options' width is dropped and there is no getWidth, unlike the library's Polyline.
        color = options.color;
    }

    public void remove() {
        polylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }
}
