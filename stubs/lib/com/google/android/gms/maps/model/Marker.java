// Stand-in for Google Play services' Marker: a pin kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final String title;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Rotation is stored but no getter reads it, unlike the library's Marker, which has
     * getRotation.
     */
    private float rotation;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        title = options.title;
        position = options.position;
        icon = options.icon;
        rotation = options.rotation;
    }

    public void remove() {
        markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }
}
