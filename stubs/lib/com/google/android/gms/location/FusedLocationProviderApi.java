// Stand-in for Google Play services' FusedLocationProviderApi: hands on to the application's LocationManager (one for the phone), fusing its GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<LocationListener, android.location.LocationListener>();

    public Location getLastLocation(GoogleApiClient client) {
        requireConnected(client);
        return lastLocation(client.getContext());
    }

    // Updates come on the main thread, no faster than the request's fastest interval.
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        requireConnected(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        LocationManager manager = (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            // Only the fastest interval is used here, as the minimum time for both the GPS and
            // network providers, and the request's interval and priority are ignored; Play
            // services' fused provider aims for the interval and picks its sources by priority.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0, forward, Looper.getMainLooper());
        }
        requests.put(listener, forward);
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            ((LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    // The newest of the providers' last known locations, or null when none has one.
    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
