/*
 * drawRoute builds a Directions URL from two points and the stored server key and sends it through
 * ApiRequest with this object as the callback. onResponse passes any non-empty reply to a
 * RouteParserTask, which collects the points off the main thread and hands a red PolylineOptions,
 * or null, to the listener back on the main thread. decodePolyline turns each encoded string into
 * LatLng points. A failed request arrives as "" and leads to no listener call at all.
 */
package com.ixrera.eber.route;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrera.R;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches or takes a Directions API reply and hands its route, as polyline options, to the listener.
 */
public class RouteDrawer implements ApiCallback {

    public interface RouteListener {
        void onRouteReady(PolylineOptions options);
    }

    private final Context context;
    private final RouteListener listener;

    public RouteDrawer(Context context, RouteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * When path drawing is on, asks the Directions API for the road route from one point to the other.
     */
    public void drawRoute(LatLng from, LatLng to, boolean pathDrawEnabled) {
        // With drawing off nothing is sent and the listener is never called.
        if (pathDrawEnabled) {
            String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + from.latitude + "," + from.longitude
                    + "&destination=" + to.latitude + "," + to.longitude
                    + "&key=" + AppPreferences.getInstance(context).getGoogleServerKey();
            // Request code 0 and no body; onResponse ignores the code.
            new ApiRequest(context, url, null, 0, this, "GET");
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (!TextUtils.isEmpty(response)) {
            new RouteParserTask().execute(response);
        }
    }

    /**
     * Parses a Directions reply off the main thread: the points of every step of the first route,
     * or its overview line when it has no steps. A reply without a route gives null.
     */
    public class RouteParserTask extends AsyncTask<String, Void, PolylineOptions> {

        @Override
        protected PolylineOptions doInBackground(String... replies) {
            try {
                // Only the first route is used; an empty or missing routes array throws
                // JSONException, which is caught below and gives null.
                JSONObject route = new JSONObject(replies[0]).getJSONArray("routes").getJSONObject(0);
                List<LatLng> points = new ArrayList<>();
                JSONArray legs = route.optJSONArray("legs");
                // When legs is missing the loop never runs, the list stays empty and the overview
                // line is used instead.
                for (int i = 0; legs != null && i < legs.length(); i++) {
                    JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
                    for (int j = 0; j < steps.length(); j++) {
                        points.addAll(decodePolyline(steps.getJSONObject(j).getJSONObject("polyline").getString("points")));
                    }
                }
                if (points.isEmpty()) {
                    points.addAll(decodePolyline(route.getJSONObject("overview_polyline").getString("points")));
                }
                return new PolylineOptions().addAll(points).width(15)
                        .color(ContextCompat.getColor(context, R.color.color_app_red_path));
            } catch (JSONException e) {
                Logger.handleException("RouteDrawer", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(PolylineOptions options) {
            // Runs on the main thread and passes null through, so the listener must accept null
            // options.
            listener.onRouteReady(options);
        }
    }

    /**
     * Decodes Google's encoded polyline format: per point, latitude then longitude deltas in 1e-5
     * degrees, each zigzag-signed and written in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        // Start at zero for every string, since each encoded line gives its first point as a delta
        // from 0,0.
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int chunk;
                do {
                    // Each char minus 63 is one chunk; bit 0x20 set means more chunks follow for
                    // this value, and the low 5 bits are placed at shifts rising by 5.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Undoes the zigzag sign: an odd result is negative, e.g. result 3 gives ~1 = -2,
                // while result 4 gives 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Running sums are integers in 1e-5 degrees, so dividing by 1E5 gives degrees, e.g.
            // lat 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
