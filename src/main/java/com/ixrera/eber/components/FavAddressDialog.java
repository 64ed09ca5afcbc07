/*
 * Lets the user pick a home or work address, either by panning a map or by choosing an
 * autocomplete suggestion, and posts it to the server. The map and the location client start
 * separately; each readiness callback tries to centre the camera, and only the later one succeeds.
 * A settled camera is reverse-geocoded into the text field. A suggestion is forward-geocoded and
 * saved at once, while the confirm button saves the current point. A successful reply copies the
 * address and coordinates into LocalStore and reports the display text through onAddressSaved.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ixrera.R;
import com.ixrera.eber.adapter.PlaceAutocompleteAdapter;
import com.ixrera.eber.models.LocalStore;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog which will be displayed
 * for user to input his home
 * or work address
 */

public abstract class FavAddressDialog extends Dialog implements View.OnClickListener, com.google.android.gms.maps.OnMapReadyCallback, ApiCallback, LocationHelper.LocationCallback {
    /**
     * Address chosen by the user
     */
    private String rawAddress;
    /**
     * Display text for the chosen address, passed through DialogUtils.trimAddress; rawAddress
     * keeps the unformatted text, which is what gets sent to the server.
     */
    private String formattedAddress;
    /**
     * Chooses the home or work keys both in the request and in LocalStore.
     */
    private boolean isHome;

    /**
     * Point to save: set by a settled camera or a geocoded suggestion, and null until either has
     * happened.
     */
    private LatLng latLng;
    private Context context;
    private MyFontButton confirmButton;
    private LocalStore settings;
    private AppPreferences userSession;
    private ImageView backButton;
    private ImageView clearButton;
    private ImageView locationButton;
    private MyFontAutocompleteView addressField;
    private PlaceAutocompleteAdapter adapter;
    private CustomEventMapView mapView;
    private FrameLayout mapFrame;
    /**
     * Static, so the flag is shared by every instance of this dialog.
     */
    private static boolean mapTouched = false;
    private LocationHelper locationClient;
    private Location lastLocation;
    private CameraPosition cameraPosition;
    private com.google.android.gms.maps.GoogleMap map;

    /**
     * The window is widened to match the parent in both directions here, before onCreate runs.
     */
    public FavAddressDialog(Context context, boolean isHome) {

        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_fav_address);
        this.context = context;
        this.isHome = isHome;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = LocalStore.getInstance();
        userSession = AppPreferences.getInstance(context);

        backButton = (ImageView) findViewById(R.id.ivDialogBack);
        mapFrame = (FrameLayout) findViewById(R.id.frameMap);
        mapView = (CustomEventMapView) findViewById(R.id.favAddressMapView);
        addressField = (MyFontAutocompleteView) findViewById(R.id.acFavAddress);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmFavAddress);
        clearButton = (ImageView) findViewById(R.id.ivClearAddress);
        locationButton = (ImageView) findViewById(R.id.ivDialogLocation);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        // The location client connects in onStart, and its onConnected callback builds the
        // autocomplete adapter.
        locationClient = new LocationHelper(context);
        locationClient.setLocationCallback(this);
        // The MapView must get onCreate before getMapAsync; onMapReady then arrives
        // asynchronously.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setupTouchListener();
    }

    /**
     * Marks a drag on the map frame so the camera idle listener skips the lookup while the finger
     * is down; lifting clears the mark.
     */
    public void setupTouchListener() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Every event is reported as handled, including those not listed.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        setMapTouched(true);
                        return true;

                    case MotionEvent.ACTION_UP:
                        setMapTouched(false);
                        return true;
                }

                return true;
            }
        });

    }

    @Override
    protected void onStart() {
        // MapView resume and start calls are forwarded here, and the location client connects
        // after them.
        mapView.onResume();
        super.onStart();

        mapView.onStart();
        locationClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationClient.disconnect();
    }

    /**
     * Destroying the MapView here ties its teardown to the dialog leaving the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationClient.startLocationUpdates();
        lastLocation = locationClient.getLastLocation();
        // Needs the connected client's API handle and the saved country and city, so it can only
        // be built once connection succeeds.
        adapter = new PlaceAutocompleteAdapter(context, locationClient.googleApiClient,
                null, null, settings.getCountry(), settings.getCity());

        setupAutocomplete();
        moveCameraToLocation();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * The map is cleared before the first camera move, so it starts with no markers or shapes.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        this.map = googleMap;
        Logger.log("MapFragment", "GoogleMapReady");
        initMapListeners();
        map.clear();
        moveCameraToLocation();

    }

    /**
     * Receives the trimmed display text once the server confirms the save.
     */
    public abstract void onAddressSaved(String address);

    private void handleSaveResponse(String response) {
        // The progress dialog is removed first, so it goes away even when the reply says failure
        // or cannot be parsed.
        DialogUtils.removeProgressDialog();
        try {
            JSONObject responseObj = new JSONObject(response);
            // A missing success key throws JSONException and is logged; a false value stores
            // nothing and skips the callback.
            if (responseObj.getBoolean("success")) {

                if (isHome) {
                    settings.setHomeAddress(rawAddress);
                    settings.setHomeShortAddress(formattedAddress);
                    settings.setHomeLatitude(latLng.latitude);
                    settings.setHomeLongitude(latLng.longitude);

                } else {
                    settings.setWorkAddress(rawAddress);
                    settings.setWorkShortAddress(formattedAddress);
                    settings.setWorkLatitude(latLng.latitude);
                    settings.setWorkLongitude(latLng.longitude);
                }

                // LocalStore is updated before the callback, so the implementation reads the new
                // values.
                onAddressSaved(formattedAddress);

            }
        } catch (JSONException jsonException) {
            Logger.handleException("favAddressDialog", jsonException);
        }
    }

    @Override
    public void onResponse(String response, int requestType) {
        switch (requestType) {
            // 57 is the request type that saveAddress passes to ApiRequest; other types are
            // ignored.
            case 57:
                Logger.log("SET_HOME_ADDRESS", response);
                handleSaveResponse(response);
                break;
        }
    }

    public void onError(int request) {

    }

    private static void setMapTouched(boolean mapTouched) {
        FavAddressDialog.mapTouched = mapTouched;
    }

    private void initMapListeners() {
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        // Returning true consumes marker taps, which stops the map's default behaviour of centring
        // on the marker and opening its info window.
        map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            boolean consumeMarkerClick = true;

            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

                return consumeMarkerClick;
            }
        });
        map.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // When the camera settles after code moves it or a drag ends, latLng takes the new
                // centre at once, while the address text follows when the lookup returns.
                if (!mapTouched) {
                    latLng = map.getCameraPosition().target;
                    ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask();
                    // Lookups run one after another on AsyncTask's serial executor, so the last
                    // move's address is the one that lands last.
                    reverseGeocodeTask.execute(latLng);

                }
                // Reset on every idle so a later programmatic move is looked up again.
                setMapTouched(false);
            }
        });
    }

    /**
     * Turns a point into at most one US-locale address on a worker thread, returning null on no
     * match or IOException.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            LatLng latLng = latLngs[0];
            try {
                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && !addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    return address;
                }
            } catch (IOException e) {
                Logger.handleException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder addressString = new StringBuilder();
            if (address != null) {
                Logger.log("ADDRESS", address.toString());
                int maxLines = address.getMaxAddressLineIndex();
                if (maxLines > 0) {
                    for (int i = 0; i < maxLines; i++) {
                        addressString.append(address.getAddressLine(i))
                                .append(",")
                                .append("\n");
                    }
                    addressString.append(address.getCountryName());
                } else {
                    addressString.append(address.getAddressLine(0));
                }
                String formattedAddress = addressString.toString();
                // Appending a null String writes the text "null"; these replacements strip it and
                // the placeholder "Unnamed", with ",null" first so a comma right before it goes
                // too.
                formattedAddress = formattedAddress.replace(",null", "");
                formattedAddress = formattedAddress.replace("null", "");
                formattedAddress = formattedAddress.replace("Unnamed", "");
                formattedAddress = formattedAddress.replace("\n", "");
                // An empty result leaves the field and rawAddress unchanged.
                if (!TextUtils.isEmpty(formattedAddress)) {
                    showAddress(formattedAddress);
                }
            }

        }
    }

    /**
     * Sets rawAddress to the full text and shows the trimmed form, making the field unfocusable
     * only while its text is replaced.
     */
    private void showAddress(String address) {

        addressField.setFocusable(false);
        rawAddress = address;
        addressField.setFocusableInTouchMode(false);
        formattedAddress = DialogUtils.trimAddress(address);
        // From API 17 the two-argument setText with filter false replaces the text without running
        // the autocomplete filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addressField.setText(formattedAddress, false);
        } else {
            addressField.setText(formattedAddress);
        }
        addressField.setFocusable(true);
        addressField.setFocusableInTouchMode(true);

    }


    private void setupAutocomplete() {
        addressField.setAdapter(adapter);
        // A picked suggestion sets both address strings from the field, then GeocodeTask saves it
        // once coordinates are found.
        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
                rawAddress = addressField.getText().toString();
                formattedAddress = DialogUtils.trimAddress(addressField.getText().toString());
                new GeocodeTask().execute(addressField.getText().toString());
            }
        });
        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the clear button but keeps its space in the layout.
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Turns typed text into at most one US-locale address; if no geocoder is present, nothing
     * matches or an IOException occurs, the result is null and nothing is saved.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... strings) {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(context, Locale.US);
                try {
                    List<Address> addressList = geocoder.getFromLocationName(strings[0], 1);
                    if (addressList != null && addressList.size() > 0) {
                        Logger.log("ADDRESSLIST", addressList.toString());
                        Address address = addressList.get(0);
                        return address;
                    }

                } catch (IOException e) {
                    Logger.handleException("MapFragment", e);
                }

            }
            return null;

        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (address != null) {

                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                Logger.log("AUTO_PICKUP", latLng + "");
                FavAddressDialog.this.latLng = latLng;
                // Saves straight away, without waiting for the confirm button.
                saveAddress();


            }
        }

    }

    /**
     * Centres the camera at zoom 17 on the last location known when the client connected.
     */
    private void moveCameraToLocation() {
        // The location may arrive before the map is ready
        if (lastLocation != null && map != null) {
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // The position is kept in the field as well as used for the move.
            cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(17.f)
                    .build();

            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(addressField, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirmFavAddress:
                // Until the map settles or a place is picked there is no point to save.
                if (latLng != null) {
                    saveAddress();
                }
                break;
            case R.id.ivClearAddress:
                // Clearing the text hides the clear button through the text watcher; the field
                // then takes focus and the keyboard opens for typing.
                addressField.getText().clear();
                addressField.requestFocus();
                showKeyboard();
                break;
            case R.id.ivDialogBack:
                hideKeyboard();
                dismiss();
                break;
            // Goes back to the location stored at connection time, not a new fix.
            case R.id.ivDialogLocation:
                moveCameraToLocation();
                break;
        }
    }

    /**
     * Builds the request from the session's user id and token plus the address keys for home or
     * work. accumulate on a fresh object stores each key once, and a JSONException is only logged.
     */
    private void saveAddress() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", userSession.getUserId());
            params.accumulate("token", userSession.getSessionToken());

            if (isHome) {
                params.accumulate("home_address", rawAddress);
                params.accumulate("home_latitude", latLng.latitude);
                params.accumulate("home_longitude", latLng.longitude);
            } else {
                params.accumulate("work_address", rawAddress);
                params.accumulate("work_latitude", latLng.latitude);
                params.accumulate("work_longitude", latLng.longitude);
            }
            // The reply is handled in onResponse under request type 57, which removes this
            // progress dialog.
            DialogUtils.showProgressDialog(context, "", false, null);
            new ApiRequest(context, "https://rides.example/set_home_address", params, 57, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("DialogFavAddress", e);
        }
    }

}
