/*
 * Gives the point at a fraction of the way between two map points. Spherical follows the great
 * circle: it turns both points into unit vectors, weights them by spherical linear interpolation
 * and converts the sum back to latitude and longitude.
 */
package com.ixrera.eber.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the point at a fraction of the way from a to b, for animating a marker.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves along the great circle between the two points.
     */
    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);
            // Angle between the points, from the haversine formula.
            double angle = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((fromLat - toLat) / 2), 2)
                    + cosFromLat * cosToLat * Math.pow(Math.sin((fromLng - toLng) / 2), 2)));
            // When the points coincide or are antipodal, the sine of the angle is near zero and
            // the weights below would divide by it. In that case the start point is returned for
            // any fraction.
            double sinAngle = Math.sin(angle);
            if (sinAngle < 1E-6) {
                return from;
            }
            // Fraction 0 gives a = 1 and b = 0, the start point. Fraction 1 gives a = 0 and b = 1,
            // the end point. Fraction 0.5 weights both equally.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;
            double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
            double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            // atan2 keeps longitude within -180 to 180, so a path across the antimeridian wraps
            // instead of sweeping round the long way.
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }
    }
}
