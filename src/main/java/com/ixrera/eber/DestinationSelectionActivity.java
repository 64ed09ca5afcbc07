/*
 * Collects a ride's pickup and destination in three ways: typed autocomplete, a draggable map pin,
 * or a saved home or work address. Picking an autocomplete suggestion stores the text and sends a
 * forward-geocoding HTTP request; its reply arrives in onResponse and handleGeocodeResponse, which
 * saves coordinates and usually closes the screen. Moving the map pin instead runs a
 * reverse-geocoding task when the camera settles, and the resulting address is held as pending
 * until confirmAddress copies it to the LocalStore. The destinationMode field decides whether pin
 * results are treated as pickup or destination. Autocomplete only works after the location client
 * connects, and camera moves need both that connection and a ready map.
 */
package com.ixrera.eber;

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
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixrera.R;
import com.ixrera.eber.adapter.PlaceAutocompleteAdapter;
import com.ixrera.eber.components.CustomEventMapView;
import com.ixrera.eber.components.FavAddressDialog;
import com.ixrera.eber.components.MyFontAutocompleteView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * On this screen the rider picks a pickup and a destination by autocomplete, by dragging a pin, or
 * from saved home and work addresses. Choices are written to the LocalStore, and the screen
 * finishes with RESULT_FIRST_USER.
 */
public class DestinationSelectionActivity extends BaseActivity
        implements OnMapReadyCallback, LocationHelper.LocationCallback {

    // Set when the pickup was picked from autocomplete; the next geocode result is then stored as pickup
    private boolean autocompleteSelected = false;
    /**
     * The two autocomplete fields share one suggestion adapter, which is created only in
     * onConnected.
     */
    private MyFontAutocompleteView pickupInput, destinationInput;
    private PlaceAutocompleteAdapter placeAdapter;
    private ImageView clearPickupButton, clearDestinationButton, currentLocationButton;
    private MyFontTextView pickupAddressView, destinationAddressView, homeAddressView, workAddressView;
    private ImageView dragPinView;
    /**
     * True while the map pin edits the destination and false while it edits the pickup;
     * onCameraIdle and switchPinMode both branch on it.
     */
    private boolean destinationMode;
    private LinearLayout mainLayout, homeLayout, workLayout, setLocationLayout, destinationLaterLayout;
    private MyFontButton confirmButton;
    private FrameLayout dragLocationFrame;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    /**
     * Last position set by moveCamera or moveToCurrentLocation, always at zoom 17.
     */
    private CameraPosition cameraPosition;
    private LocationHelper locationClient;
    /**
     * Coordinates of the pin's latest settled position for each mode; confirmAddress copies them
     * to the LocalStore together with the pending address text.
     */
    private LatLng pickupLatLng, destinationLatLng;
    private String defaultCountryCode = "MY";
    /**
     * Filled by applyAddress from a reverse-geocoded pickup and saved by confirmAddress when a
     * pending pickup is committed.
     */
    private String countryName, cityName, districtName;
    /**
     * Static, so every instance of this screen shares the flag; it is set while a finger moves
     * across the drag frame and read when the camera goes idle.
     */
    private static boolean mapDragging = false;
    /**
     * Taken from the location client in onConnected; null until then, which makes
     * moveToCurrentLocation do nothing.
     */
    private Location lastLocation;
    /**
     * Addresses from the map pin that are shown on screen but not yet stored; an empty string
     * means nothing is pending.
     */
    private String pendingDestinationAddress = "", pendingPickupAddress = "";
    /**
     * Held so a second tap does not open another dialog while one is showing.
     */
    private FavAddressDialog addressDialog;
    /**
     * True only for the first PickupGeocodeTask started from populateFields. That one result is
     * saved straight to the LocalStore instead of being left pending, and the task then clears
     * the flag.
     */
    private boolean saveInitialPickup;

    /**
     * Binds the layout views and routes their clicks to onClick; it must run before populateFields
     * and setupDragTouchListener, which use these fields.
     */
    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.llMain);

        mapView = (CustomEventMapView) findViewById(R.id.destinationMapView);

        destinationInput = (MyFontAutocompleteView) findViewById(R.id.acDestinationLocation);
        pickupInput = (MyFontAutocompleteView) findViewById(R.id.acPickupLocation);
        clearPickupButton = (ImageView) findViewById(R.id.ivClearPickUpTextMap);
        clearDestinationButton = (ImageView) findViewById(R.id.ivClearTextDestMap);
        currentLocationButton = (ImageView) findViewById(R.id.ivCurrentLocation);

        dragLocationFrame = (FrameLayout) findViewById(R.id.frameDragLocation);
        setLocationLayout = (LinearLayout) findViewById(R.id.llSetLocation);
        destinationLaterLayout = (LinearLayout) findViewById(R.id.llDestinationLater);
        pickupAddressView = (MyFontTextView) findViewById(R.id.tvPickupAddress);
        destinationAddressView = (MyFontTextView) findViewById(R.id.tvDestinationAddress);
        dragPinView = (ImageView) findViewById(R.id.ivDragPin);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmAddress);
        homeLayout = (LinearLayout) findViewById(R.id.llHome);
        workLayout = (LinearLayout) findViewById(R.id.llWork);
        homeAddressView = (MyFontTextView) findViewById(R.id.tvHomeAddress);
        workAddressView = (MyFontTextView) findViewById(R.id.tvWorkAddress);

        clearPickupButton.setOnClickListener(this);
        clearDestinationButton.setOnClickListener(this);
        currentLocationButton.setOnClickListener(this);
        setLocationLayout.setOnClickListener(this);
        destinationLaterLayout.setOnClickListener(this);
        pickupAddressView.setOnClickListener(this);
        destinationAddressView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        workLayout.setOnClickListener(this);

    }

    /**
     * Fills both address rows and both inputs from the LocalStore, plus the home and work labels
     * when a saved address exists.
     */
    private void populateFields() {
        pickupInput.setText(localStore.getPickupShortAddress());
        pickupAddressView.setText(localStore.getPickupShortAddress());

        destinationAddressView.setText(localStore.getDestinationShortAddress());
        destinationInput.setText(localStore.getDestinationShortAddress());

        // The destination input's own watcher is attached only in onConnected, so the clear button
        // is shown here directly.
        if (!TextUtils.isEmpty(localStore.getDestinationShortAddress())) {
            clearDestinationButton.setVisibility(View.VISIBLE);
        }

        // Pickup location

        if (TextUtils.isEmpty(pickupInput.getText().toString())) {

            saveInitialPickup = true;
            // The tasks run one at a time on AsyncTask's serial executor, so their results arrive
            // in the order they were started.
            new PickupGeocodeTask().executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR,
                    localStore.getCurrentLatLng()
            );
        }

        // Otherwise the label keeps its layout text, which onClick compares with the add-home
        // string to decide whether to open the save dialog.
        if (!TextUtils.isEmpty(localStore.getHomeAddress())) {
            homeAddressView.setText(localStore.getHomeShortAddress());
        }

        if (!TextUtils.isEmpty(localStore.getWorkAddress())) {
            workAddressView.setText(localStore.getWorkShortAddress());
        }

    }

    /**
     * Attaches the shared adapter and handlers to the pickup field; it is called from onConnected
     * once the adapter exists.
     */
    private void setupPickupInput() {
        pickupInput.setAdapter(placeAdapter);
        pickupInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                hideKeyboard();
                // Stores the chosen text first, so the LocalStore already has the pickup when the
                // geocode reply comes back.
                setPickupAddress(pickupInput.getText().toString());
                // Marks the coming geocode reply as a pickup; without it handleGeocodeResponse
                // would treat the reply as a destination.
                autocompleteSelected = true;
                DialogUtils.showProgressDialog(DestinationSelectionActivity.this, "", false, null);
                geocodeAddress(DialogUtils.encodeUrl(pickupInput.getText().toString()));
            }
        });

        pickupInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is shown only while the field has text, so it appears and
                // disappears as the user types.
                if (s.length() != 0) {
                    clearPickupButton.setVisibility(View.VISIBLE);
                } else {
                    clearPickupButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Same wiring as the pickup field, except that autocompleteSelected is left false, so the
     * geocode reply is handled as a destination and closes the screen.
     */
    private void setupDestinationInput() {
        destinationInput.setAdapter(placeAdapter);
        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                hideKeyboard();
                DialogUtils.showProgressDialog(DestinationSelectionActivity.this, "", false, null);
                setDestinationAddress(destinationInput.getText().toString());
                geocodeAddress(DialogUtils.encodeUrl(destinationInput.getText().toString()));
            }
        });

        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() != 0) {
                    clearDestinationButton.setVisibility(View.VISIBLE);
                } else {
                    clearDestinationButton.setVisibility(View.INVISIBLE);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets up map options and the camera-idle handler that turns each settled pin position into a
     * reverse-geocoding task.
     */
    private void setupMap() {

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean isShown = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true tells the map the click is handled, so its default camera
                // centering and info window are skipped.
                return isShown;
            }
        });



        // Runs after every camera move, including those from moveCamera in switchPinMode, so
        // switching modes also reverse geocodes the new target.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {


                // While the drag flag is still set the settled position is not geocoded.
                if (!mapDragging) {

                    // Pin results go to the destination or the pickup depending on the current
                    // mode.
                    if (DestinationSelectionActivity.this.destinationMode) {
                        // Handle as destination
                        DestinationSelectionActivity.this.destinationLatLng = DestinationSelectionActivity.this.googleMap.getCameraPosition().target;
                        new DestinationGeocodeTask().executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR,
                                destinationLatLng
                        );

                    } else {
                        // Handle as pickup
                        pickupLatLng = DestinationSelectionActivity.this.googleMap.getCameraPosition().target;
                        Logger.log("pickUpLatLng", "" + String.valueOf(pickupLatLng));
                        new PickupGeocodeTask().executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR,
                                DestinationSelectionActivity.this.pickupLatLng
                        );
                    }
                }
                // Cleared after every idle event, so one skipped event does not block the next
                // settle.
                DestinationSelectionActivity.setMapDragging(false);
            }
        });
    }

    /**
     * Forces the soft keyboard open; onCreate calls it so typing can start at once.
     */
    private void showKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Uses the destination field's window token, which belongs to the whole activity window and so
     * hides the keyboard for either field.
     */
    private void hideKeyboard() {
        ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                this.destinationInput.getWindowToken(), 0);
    }

    /**
     * Needs both a known location and a ready map; onConnected and onMapReady both call it because
     * either may happen first.
     */
    private void moveToCurrentLocation() {
        if (lastLocation != null && googleMap != null) {
            LatLng currentLatLng = new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            cameraPosition = new CameraPosition.Builder().target(currentLatLng)
                    .zoom(17.0F).build();
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Commits pending pin results. It finishes only when both address rows have text; otherwise it
     * commits whichever side is pending and returns to the input layout. For example, with only a
     * pickup shown, a pending pickup is saved with pickupLatLng and the city details, and the map
     * is hidden.
     */
    private void confirmAddress() {

        if (!TextUtils.isEmpty(destinationAddressView.getText().toString().trim())
                && !TextUtils.isEmpty(pickupAddressView.getText().toString().trim())) {

            // An empty pending value means the row already shows stored data, so nothing is
            // written again.
            if (!TextUtils.isEmpty(pendingPickupAddress)) {
                setPickupAddress(pendingPickupAddress);
                localStore.setPickupLatLng(pickupLatLng);
                // Saves the city, country and district that applyAddress derived from the same
                // reverse-geocoding result.
                saveLocationDetails(cityName, countryName, districtName);
                pendingPickupAddress = "";
            }

            if (!TextUtils.isEmpty(pendingDestinationAddress)) {
                setDestinationAddress(pendingDestinationAddress);
                localStore.setDestinationLatLng(destinationLatLng);
                pendingDestinationAddress = "";
            }

            finishWithResult(RESULT_FIRST_USER);

        } else if (!TextUtils.isEmpty(pickupAddressView.getText().toString().trim())) {

            if (!TextUtils.isEmpty(pendingPickupAddress)) {
                setPickupAddress(pendingPickupAddress);
                localStore.setPickupLatLng(pickupLatLng);
                saveLocationDetails(cityName, countryName, districtName);
                pendingPickupAddress = "";
            }

            showMapView(false);
        } else if (!TextUtils.isEmpty(destinationAddressView.getText().toString().trim())) {

            if (!TextUtils.isEmpty(pendingDestinationAddress)) {
                setDestinationAddress(pendingDestinationAddress);
                localStore.setDestinationLatLng(destinationLatLng);
                pendingDestinationAddress = "";
            }

            showMapView(false);

        } else {
            showMapView(false);
        }
    }

    /**
     * The reference is cleared so the next showSaveAddressDialog call creates a new dialog.
     */
    private void dismissAddressDialog() {
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.dismiss();
            addressDialog = null;
        }
    }

    /**
     * Derives the place names for a pin pickup. The city falls back from locality to sub-admin
     * area, then admin area, then country; the district falls back from sub-admin area to admin
     * area. For example, locality null, sub-admin area "A" and admin area "B" give city "A" and
     * district "A".
     */
    private void applyAddress(Address address) {

        if (address != null) {
            Logger.log("VALID_ADDRESS", address.toString());
            districtName = address.getSubAdminArea();
            countryName = address.getCountryName();

            if (address.getLocality() != null) {
                cityName = address.getLocality();
            } else if (address.getSubAdminArea() != null) {
                cityName = address.getSubAdminArea();
            } else if (address.getAdminArea() != null) {
                cityName = address.getAdminArea();
            } else {
                cityName = countryName;
            }

            if (districtName == null) {
                districtName = address.getAdminArea();
            }

            Logger.log("MapFragment", "countryName= " + countryName);
            Logger.log("MapFragment", "cityName= " + cityName);
        }


    }

    /**
     * The resulting idle event triggers a reverse geocode of this position unless the drag flag is
     * set.
     */
    private void moveCamera(LatLng latLng) {
        cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(17.0F).build();
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Also narrows the autocomplete adapter to the new city and country; the adapter may still be
     * null before onConnected.
     */
    private void saveLocationDetails(String cityName, String country, String adminArea) {
        Logger.log("COUNTRY", country);
        localStore.setCity(cityName);
        localStore.setCountry(country);
        localStore.setAdminArea(adminArea);
        if (placeAdapter != null) placeAdapter.setRestrictions(cityName, country, "");
    }

    /**
     * Stores the full and the shortened address, then shows the short one in the row and the full
     * one in the input.
     */
    private void setPickupAddress(String address) {
        localStore.setPickupAddress(address);
        localStore.setPickupShortAddress(DialogUtils.trimAddress(address));
        pickupAddressView.setText(localStore.getPickupShortAddress());
        // The input is made unfocusable while its text is replaced and made focusable again
        // afterwards.
        pickupInput.setFocusable(false);
        pickupInput.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The false argument sets the text without filtering, so the suggestion list is not
            // reopened for the new text.
            pickupInput.setText(address, false);
        } else {
            pickupInput.setText(address);
        }
        pickupInput.setFocusable(true);
        pickupInput.setFocusableInTouchMode(true);
    }

    /**
     * Destination counterpart of setPickupAddress with the same steps and order.
     */
    private void setDestinationAddress(String address) {
        localStore.setDestinationAddress(address);
        localStore.setDestinationShortAddress(DialogUtils.trimAddress(address));
        destinationAddressView.setText(localStore.getDestinationShortAddress());
        destinationInput.setFocusable(false);
        destinationInput.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationInput.setText(address, false);
        } else {
            destinationInput.setText(address);
        }
        destinationInput.setFocusable(true);
        destinationInput.setFocusableInTouchMode(true);
    }

    /**
     * encodedAddress must already be URL-encoded, which callers do with DialogUtils.encodeUrl. The
     * reply comes back through onResponse with callType 54.
     */
    private void geocodeAddress(String encodedAddress) {
        String url = "https://maps.googleapis.com/maps/api/geocode/json?" + "address=" + encodedAddress +
                "&" + "key=" + userSession.getGoogleServerKey();
        new ApiRequest(DestinationSelectionActivity.this, url,
                null, 54, DestinationSelectionActivity.this, "GET");
    }

    /**
     * The result is set before the screen closes through onBackPressed, which also applies the
     * fade transition.
     */
    private void finishWithResult(int result) {
        hideKeyboard();
        setResult(result);
        onBackPressed();
    }

    /**
     * Handles the forward-geocode reply. Without a "lat" key nothing happens apart from removing
     * the progress dialog. A pickup result saves its coordinates and place names, and closes only
     * if a destination is already typed; any other result is saved as the destination and closes
     * the screen.
     */
    private void handleGeocodeResponse(String responseBody) {
        DialogUtils.removeProgressDialog();
        HashMap map = responseParser.parseGeocode(responseBody);
        if (map != null && map.containsKey("lat")) {
            LatLng latLng = new LatLng(Double.parseDouble(map.get("lat").toString()), Double.parseDouble(map.get("lng").toString()));
            Logger.log("AUTO_DESTINATION", latLng + "");

            if (latLng != null) {
                if (autocompleteSelected) {
                    autocompleteSelected = false;
                    localStore.setPickupLatLng(latLng);
                    String strLocality = (String) map.get("locality");
                    String strCountry = (String) map.get("country");
                    // The state name comes from level 1 and falls back to level 2 when that is
                    // empty.
                    String strAdmin = (String) map.get("administrative_area_level_1");
                    if (TextUtils.isEmpty(strAdmin)) {
                        strAdmin = (String) map.get("administrative_area_level_2");
                    }

                    saveLocationDetails(strLocality, strCountry, strAdmin);

                    if (!TextUtils.isEmpty(destinationInput.getText().toString().trim())) {
                        finishWithResult(RESULT_FIRST_USER);
                    }
                } else {
                    Logger.log("MapFragment", "dest=" + latLng.latitude + "," + latLng.longitude);
                    this.destinationLatLng = latLng;
                    localStore.setDestinationLatLng(latLng);
                    finishWithResult(RESULT_FIRST_USER);
                }
            } else {
                DialogUtils.showToast("Can't get location please drag pin to particular location.", this);
            }
        }
    }

    /**
     * Static setter for the shared drag flag, used by the touch listener and the idle handler.
     */
    private static void setMapDragging(boolean draging) {
        mapDragging = draging;
    }

    @Override
    protected boolean isInputValid() {
        return false;
    }

    /**
     * Switches between the input layout and the map frame. When showing the map, the focused field
     * picks the pin mode.
     */
    private void showMapView(boolean show) {
        if (show) {
            hideKeyboard();
            if (pickupInput.hasFocus()) {
                // Setting the flag first makes switchPinMode(false) take its switch branch, which
                // turns on pickup styling and moves the camera to the pickup.
                destinationMode = true;
                switchPinMode(false);
            } else {
                // If destination mode is already on, this call hides the map and focuses the
                // destination input, but the visibility lines below run afterwards and show the
                // map again.
                switchPinMode(true);
            }
            mainLayout.setVisibility(View.GONE);
            dragLocationFrame.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            dragLocationFrame.setVisibility(View.GONE);
        }
    }

    // Uses the saved home or work address as destination
    private void useSavedAddress(boolean isHomeAddress) {
        if (isHomeAddress) {
            // The full home address is used for the short text as well, without trimming.
            localStore.setDestinationShortAddress(localStore.getHomeAddress());
            localStore.setDestinationAddress(localStore.getHomeAddress());
            LatLng latLng = new LatLng(localStore.getHomeLatitude(), localStore.getHomeLongitude());
            localStore.setDestinationLatLng(latLng);
        } else {
            localStore.setDestinationShortAddress(localStore.getWorkAddress());
            localStore.setDestinationAddress(localStore.getWorkAddress());
            LatLng latLng = new LatLng(localStore.getWorkLatitude(), localStore.getWorkLongitude());
            localStore.setDestinationLatLng(latLng);
        }
        finishWithResult(RESULT_FIRST_USER);
    }

    /**
     * Tapping the row of the mode already active returns to the input layout with that field
     * focused. Otherwise it switches modes, highlights the active row, changes the pin image and
     * centres the camera on the stored point for that side or a fallback.
     */
    private void switchPinMode(boolean destination) {
        if (destination) {
            if (destinationMode) {
                showMapView(false);
                destinationInput.requestFocus();
            } else {
                destinationMode = true;
                // On API 23 and later the context getColor is used; older versions use the
                // Resources method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    destinationAddressView.setBackgroundColor(getColor(R.color.color_gray_lite));
                    pickupAddressView.setBackgroundColor(getColor(R.color.color_white));
                } else {
                    destinationAddressView.setBackgroundColor(getResources().getColor(R.color.color_gray_lite));
                    pickupAddressView.setBackgroundColor(getResources().getColor(R.color.color_white));
                }
                dragPinView.setImageResource(R.drawable.destination_pin);
                if (localStore.getDestinationLatLng() != null) {
                    moveCamera(localStore.getDestinationLatLng());
                } else {
                    // With no stored destination the camera starts at the pickup.
                    moveCamera(localStore.getPickupLatLng());
                }
            }
        } else {
            if (!destinationMode) {
                showMapView(false);
                pickupInput.requestFocus();
            } else {
                destinationMode = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pickupAddressView.setBackgroundColor(getColor(R.color.color_gray_lite));
                    destinationAddressView.setBackgroundColor(getColor(R.color.color_white));
                } else {
                    pickupAddressView.setBackgroundColor(getResources().getColor(R.color.color_gray_lite));
                    destinationAddressView.setBackgroundColor(getResources().getColor(R.color.color_white));
                }
                dragPinView.setImageResource(R.drawable.user_pin);
                if (localStore.getPickupLatLng() != null) {
                    moveCamera(localStore.getPickupLatLng());
                } else {
                    // With no stored pickup the camera starts at the current position.
                    moveCamera(localStore.getCurrentLatLng());
                }
            }
        }
    }

    /**
     * Opens the dialog for saving a home or work address and, once it is saved, shows the new text
     * on the label.
     */
    private void showSaveAddressDialog(boolean isHome) {
        hideKeyboard();

        // The check stops a second dialog from opening while one is already on screen.
        if (addressDialog == null || !addressDialog.isShowing()) {

            // The anonymous subclass receives the saved text through onAddressSaved, puts it on
            // the matching label and closes the dialog.
            addressDialog = new FavAddressDialog(this, isHome) {
                @Override
                public void onAddressSaved(String address) {
                    if (isHome) {
                        homeAddressView.setText(address);
                    } else {
                        workAddressView.setText(address);
                    }
                    dismissAddressDialog();
                }
            };

            addressDialog.show();
        }
    }

    /**
     * The order matters: views are bound before the map view and touch listener use them, and
     * populateFields runs after initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_selection);

        initToolbar();

        setTitle(getResources().getString(R.string.text_set_location));

        locationClient = new LocationHelper(this);
        locationClient.setLocationCallback(this);

        initViews();

        // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate;
        // the map arrives later in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        setupDragTouchListener();

        populateFields();

        showKeyboard();

    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Slides the input layout up from 1000 pixels below its place over 600 ms on each resume.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 1000, 0);
        animation.setDuration(600);
        animation.setFillAfter(false);
        mainLayout.setAnimation(animation);
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which creates the adapter and sets up autocomplete;
        // onStop disconnects it again.
        locationClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationClient.disconnect();
    }

    @Override
    public void onNavigateBack() {
        hideKeyboard();
        onBackPressed();
    }

    // Listener Methods

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Starts updates, reads the last known fix and builds the autocomplete adapter restricted to
     * the stored city and country, then wires both inputs.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationClient.startLocationUpdates();
        lastLocation = locationClient.getLastLocation();
        placeAdapter = new PlaceAutocompleteAdapter(this, locationClient.googleApiClient, null, null, localStore.getCity(),
                localStore.getCountry());
        setupPickupInput();
        setupDestinationInput();
        moveToCurrentLocation();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {

    }

    /**
     * Keeps the map, applies its settings, removes any existing map content and centres on the
     * current location if it is already known.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        Logger.log("MapFragment", "GoogleMapReady");
        setupMap();
        googleMap.clear();
        moveToCurrentLocation();
    }

    /**
     * Only geocode replies (call type 54) are handled, and empty bodies are ignored.
     */
    @Override
    public void onResponse(String responseBody, int callType) {

        if (!TextUtils.isEmpty(responseBody)) {
            switch (callType) {

                case 54:
                    Logger.log("GEOCODE_API_FOR_DESTINATION", responseBody);
                    handleGeocodeResponse(responseBody);
                    break;

            }
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onClientApproved() {
        handleAdminApproved();
    }

    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();
    }

    /**
     * Shows or hides the offline dialog as connectivity changes.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    /**
     * Shows or hides the GPS dialog as location providers are turned on or off.
     */
    @Override
    public void onLocationProvidersChanged(boolean areEnabled) {
        if (areEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    /**
     * Routes every click registered in initViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ivClearPickUpTextMap:
                pickupInput.getText().clear();
                pickupInput.requestFocus();
                break;

            case R.id.ivClearTextDestMap:
                destinationInput.getText().clear();
                destinationInput.requestFocus();
                break;

            case R.id.ivCurrentLocation:
                moveToCurrentLocation();
                break;

            case R.id.btnConfirmAddress:
                confirmAddress();
                break;

            case R.id.llHome:

                // The label still shows the placeholder when no home address is saved, so the tap
                // opens the save dialog instead.
                if (homeAddressView.getText().toString().equals(getString(R.string.text_add_home))) {
                    showSaveAddressDialog(true);
                } else {
                    useSavedAddress(true);
                }
                break;

            case R.id.llWork:

                if (workAddressView.getText().toString().equals(getString(R.string.text_add_work))) {
                    showSaveAddressDialog(false);
                } else {
                    useSavedAddress(false);
                }
                break;

            case R.id.llSetLocation:
                showMapView(true);
                break;

            case R.id.llDestinationLater:
                // Clears the stored destination, so the trip continues without one.
                localStore.clearDestination();
                finishWithResult(RESULT_FIRST_USER);
                break;
            case R.id.tvPickupAddress:
                switchPinMode(false);
                break;

            case R.id.tvDestinationAddress:
                switchPinMode(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    /**
     * Tracks finger drags on the map frame so that onCameraIdle skips geocoding while the finger
     * is moving.
     */
    public void setupDragTouchListener() {

        dragLocationFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        DestinationSelectionActivity.setMapDragging(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        DestinationSelectionActivity.setMapDragging(false);
                        break;
                }
                // Returns true, so this listener reports every touch on the frame as handled.
                return true;
            }
        });

    }

    // Async Task Method

    private class DestinationGeocodeTask extends AsyncTask<LatLng, Void, Address> {

        @Override
        protected Address doInBackground(LatLng... arg0) {
            // Reverse geocodes the pin position with US-English locale, asking for at most one
            // result.
            Geocoder geocoder = new Geocoder(
                    getBaseContext(), Locale.US);

            // Get the current location from the input parameter list
            LatLng loc;

            loc = arg0[0];

            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.latitude,
                        loc.longitude, 1);
            } catch (IOException e1) {
                // A geocoder I/O failure gives a null result, which onPostExecute ignores.
                Logger.handleException("MapFragment", e1);
                return null;
            }

            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            } else {
                return null;
            }
        }

        /**
         * Runs on the main thread. It builds a multi-line address, strips placeholder text and
         * shows it as the pending destination.
         */
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder wholeAddress = new StringBuilder();

            if (address != null) {
                Logger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    int n = address.getMaxAddressLineIndex();

                    for (int i = 0; i < n; i++) {
                        wholeAddress.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    wholeAddress.append(address.getCountryName());
                } else {
                    wholeAddress.append(address.getAddressLine(0));
                }

                // A null line or country name is appended as the text null; these passes remove it
                // along with the Unnamed label.
                String formattedAddress = wholeAddress.toString().replace(",null", "");
                formattedAddress = formattedAddress.replace("null", "");
                formattedAddress = formattedAddress.replace("Unnamed", "");

                if (!TextUtils.isEmpty(formattedAddress)) {
                    pendingDestinationAddress = formattedAddress;
                    destinationAddressView.setText(pendingDestinationAddress);
                } else {
                    // An empty result clears any older pending value, so confirmAddress does not
                    // commit a stale destination.
                    pendingDestinationAddress = "";
                }

            }


        }

    }

    /**
     * Same reverse geocoding as the destination task, but it catches every exception and sends the
     * result to the pickup fields.
     */
    private class PickupGeocodeTask extends AsyncTask<LatLng, Void, Address> {

        @Override
        protected Address doInBackground(LatLng... arg0) {
            Geocoder geocoder = new Geocoder(
                    getBaseContext(), Locale.US);

            // Get the current location from the input parameter list
            LatLng loc;

            loc = arg0[0];

            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.latitude,
                        loc.longitude, 1);
            } catch (Exception e1) {
                Logger.handleException("MapFragment", e1);
                return null;
            }

            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            } else {
                return null;
            }
        }

        /**
         * The first result after populateFields is stored at once; later results stay pending and
         * update the place names used on confirm.
         */
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder wholeAddress = new StringBuilder();

            if (address != null) {
                Logger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    int n = address.getMaxAddressLineIndex();

                    for (int i = 0; i < n; i++) {
                        wholeAddress.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    wholeAddress.append(address.getCountryName());
                } else {
                    wholeAddress.append(address.getAddressLine(0));
                }

                String formattedAddress = wholeAddress.toString().replace(",null", "");
                formattedAddress = formattedAddress.replace("null", "");
                formattedAddress = formattedAddress.replace("Unnamed", "");

                if (!TextUtils.isEmpty(formattedAddress)) {

                    if (saveInitialPickup) {

                        // Fill in the initial pickup address
                        pickupInput.setText(DialogUtils.trimAddress(formattedAddress));
                        setPickupAddress(formattedAddress); // update the LocalStore
                        saveInitialPickup = false; // reset the flag
                    } else {
                        // Unlike the destination task, an empty result here leaves the previous
                        // pending pickup in place.
                        pendingPickupAddress = formattedAddress;
                        pickupAddressView.setText(pendingPickupAddress);
                        // Records city, country and district from this same address so
                        // confirmAddress saves them alongside the pending pickup.
                        applyAddress(address);
                    }
                }

            }


        }

    }
}
