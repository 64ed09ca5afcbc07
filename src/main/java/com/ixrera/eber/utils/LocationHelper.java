/*
 * Builds one GoogleApiClient with the location, places and Google sign-in APIs, and forwards its
 * connection events and fused location updates to one LocationCallback. The caller sets the
 * callback, calls connect, and after onConnected may start updates or read the last location.
 * disconnect removes updates before closing the client. Updates are requested at high accuracy
 * about every five seconds and never faster than every two. Only requestCurrentLocation checks the
 * location permission; the other calls assume it is held.
 */
package com.ixrera.eber.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Holds the screen's Google API client (location, places, Google sign-in) and passes its
 * connection events and location updates on to one callback.
 */
@SuppressLint("MissingPermission")
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Receives everything the client reports. onConnectionSuspended has an empty default, so
     * implementers may leave it out.
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);

        void onConnected(Bundle bundle);

        void onConnectionFailed(ConnectionResult connectionResult);

        default void onConnectionSuspended(int cause) {
        }
    }

    public interface PermissionCallback {
        void onFailure();
    }

    /**
     * Public, and the same client serves the location, places and sign-in calls.
     */
    public GoogleApiClient googleApiClient;
    private final Context context;
    private final LocationRequest locationRequest;
    /**
     * Must be set before connect, because each event below calls it directly.
     */
    private LocationCallback locationCallback;

    public LocationHelper(Context context) {
        this.context = context;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        // 5000 ms is the wanted interval. 2000 ms caps how often updates arrive when other
        // requests make fixes available sooner.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000)
                .setFastestInterval(2000);
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        // Updates can only be removed from a connected client, so when it is not connected only
        // disconnect runs.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    public void startLocationUpdates() {
        // Needs a connected client, so call it only after onConnected. Updates arrive through
        // onLocationChanged on this helper.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    public Location getLastLocation() {
        // Can be null when no location is known yet.
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    /**
     * With the location permission, hands the current location to the listener; without it, asks
     * for the permission under requestCode and reports the failure.
     */
    public void requestCurrentLocation(Activity activity, int requestCode, OnSuccessListener<Location> listener, PermissionCallback permissionCallback) {
        // Checks the permission against the helper's context but requests it through the activity.
        // That activity's permission result receives requestCode.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            // onFailure runs right after the request is shown, before the user answers, so the
            // caller must retry from the permission result.
            permissionCallback.onFailure();
        } else {
            // Runs synchronously: the listener is called before this method returns and may
            // receive a null location.
            listener.onSuccess(getLastLocation());
        }
    }

    public void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationCallback.onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        locationCallback.onConnectionSuspended(cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        locationCallback.onConnectionFailed(connectionResult);
    }

    @Override
    public void onLocationChanged(Location location) {
        locationCallback.onLocationChanged(location);
    }
}
