// Stand-in for Google Play services' GoogleMap: draws nothing, but keeps the markers, lines and camera that the app sets, so that they can be read back.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    private static final int ANIMATION_MS = 250;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final Handler handler = new Handler(Looper.getMainLooper());
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private CancelableCallback animationCallback;
    private boolean animating;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    private final Runnable animationEnd = new Runnable() {
        @Override
        public void run() {
            animating = false;
            CancelableCallback callback = animationCallback;
            animationCallback = null;
            if (callback != null) {
                callback.onFinish();
            }
            cameraIdle.run();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Play services' GoogleMap has no such read-back; these copies let callers inspect what the
     * app added without changing the map's own lists.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = cameraFor(update);
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, ANIMATION_MS, null);
    }

    // The camera is at its end position at once; the callback and the idle listener hear of it when the time is over.
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        camera = cameraFor(update);
        animationCallback = callback;
        animating = true;
        handler.postDelayed(animationEnd, durationMs);
    }

    private void stopAnimation() {
        if (animating) {
            animating = false;
            handler.removeCallbacks(animationEnd);
            CancelableCallback callback = animationCallback;
            animationCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    // Bounds are fitted into the given size, or else into the map view less its padding, at the largest zoom that shows them.
    private CameraPosition cameraFor(CameraUpdate update) {
        if (update.bounds == null) {
            return update.position;
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = update.width;
        int height = update.height;
        // When the view has no size yet, the screen size is used instead, unlike Play services,
        // which throws for a bounds update without a size before the map view is laid out.
        if (width == 0) {
            width = (view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) - padding[0] - padding[2];
            height = (view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) - padding[1] - padding[3];
        }
        width -= 2 * update.padding;
        height -= 2 * update.padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        LatLng southwest = update.bounds.southwest;
        LatLng northeast = update.bounds.northeast;
        double tile = 256 * metrics.density;
        double lngFraction = (northeast.longitude - southwest.longitude) / 360;
        double latFraction = (mercator(northeast.latitude) - mercator(southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(width / tile / lngFraction), log2(height / tile / latFraction));
        return new CameraPosition(update.bounds.getCenter(), (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
