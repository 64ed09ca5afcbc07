/*
 * Runs the ride-booking map screen. It centres the map on the device location and reverse-geocodes
 * that point into a pickup address, then loads the vehicle types for the pickup's city. While
 * started, it polls every 10 seconds for nearby drivers and draws them as car markers, and it
 * collects a destination, distance, fares and a payment method before sending a booking. Requests
 * go through ApiRequest with a numeric code, and onResponse routes each reply by that code to a
 * handler; handlers often chain further requests, such as destination geocode, then distance
 * matrix, then fare estimate. State is shared through fields and through activity.localStore and
 * activity.dataManager, and onActivityCreated must build the lists, receiver and handler before
 * onStart starts the poll.
 */
package com.ixrera.eber.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixrera.R;
import com.ixrera.eber.DestinationSelectionActivity;
import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.PaymentActivity;
import com.ixrera.eber.adapter.PlaceAutocompleteAdapter;
import com.ixrera.eber.adapter.VehicleTypeAdapter;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.CustomEventMapView;
import com.ixrera.eber.components.FareEstimateDialog;
import com.ixrera.eber.components.MyFontAutocompleteView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.NoteDialog;
import com.ixrera.eber.components.PaymentMethodDialog;
import com.ixrera.eber.models.CityType;
import com.ixrera.eber.models.FareItem;
import com.ixrera.eber.models.Language;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.ExpandAnimation;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, MainDrawerActivity.LocationCallback {

    public static String serverKey = "adsahdkhajhsd";
    /**
     * Set in onCreate; it supplies the server key that the two geocode request methods append to
     * their URLs.
     */
    public AppPreferences appPreferences;

    /**
     * Guards start and stop so that at most one scheduler runs and stop is a no-op when nothing
     * was started.
     */
    private boolean nearbyProviderScheduled;

    private RecyclerView vehicleTypeList;
    private VehicleTypeAdapter vehicleTypeAdapter;
    /**
     * vehicleTypes is the list the adapter shows, usually collapsed by showVehicleDetails to the
     * one selected type; serverVehicleTypes keeps the full parsed list. Positions from a tap are
     * resolved against serverVehicleTypes, and vehicleTypes holds the same objects, so indexOf can
     * map a shown row back to its server index.
     */
    private ArrayList<CityType> vehicleTypes;
    private ArrayList<CityType> serverVehicleTypes;

    /**
     * Kept so that a second dialog is not stacked over one that is already showing; each dismiss
     * method nulls its field.
     */
    private ConfirmDialog pendingPaymentDialog;
    private PaymentMethodDialog paymentMethodDialog;

    private CameraPosition cameraPosition;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;

    /**
     * Created anew on each start, because an executor that has been shut down cannot be reused.
     */
    private ScheduledExecutorService nearbyProviderScheduler;
    private Calendar calendar;
    /**
     * Receives the poll's ticks on the thread it was created on, so the nearby-driver request and
     * its map drawing stay off the scheduler thread.
     */
    private Handler statusHandler;
    private int selectedVehiclePosition = 0;
    private ProviderStatusReceiver providerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private FareEstimateDialog fareEstimateDialog;
    /**
     * Tells handlePickupGeocode how to read the next code-54 reply: set after an autocomplete
     * pick, the point becomes the pickup and the city is saved; otherwise the point goes into
     * pendingDestination. The handler clears it after use.
     */
    private boolean fromAutocomplete = false;
    /**
     * Both start true in onCreateView, so the first address reply that finds a saved home or work
     * address plays the scale-in animation once; they flip back when the address is empty.
     */
    private boolean workHidden;
    private boolean homeHidden;
    /**
     * allMarkers is the set zoomToMarkers frames. providerMarkers holds the car markers from the
     * latest poll, and removeAll strips every copy of them from allMarkers before each redraw.
     */
    private ArrayList<Marker> allMarkers;
    private ArrayList<Marker> providerMarkers;
    private Marker destinationMarker;
    private Marker pickupMarker;

    /**
     * City whose vehicle types were last requested. It is updated when the request is sent, not
     * when the reply succeeds, so a failed reply is not retried until the city changes.
     */
    private String lastCity;

    /**
     * Distance value from the last code-23 reply, passed to the fare estimate when a vehicle is
     * selected; it is 0 until that reply and reset to 0 when the destination is cleared.
     */
    private double tripDistance;

    /**
     * Both copied from the selected server type in selectVehicle and sent with nearby-driver, fare
     * and booking requests; null before the first selection.
     */
    private String serviceTypeId;
    private String typeId;
    /**
     * True once a trip-info reply has filled fareItems; vehicle taps then also swap the shown
     * fare. Cleared when the destination is cleared.
     */
    private boolean fareLoaded = false;
    /**
     * Filled from distance-matrix replies. createTrip uses whether destinationAddresses is empty
     * to decide the destination flag of an immediate fixed-fare booking, and resetFareFields
     * empties it.
     */
    private String destinationAddresses;
    private String originAddresses;


    private boolean tripSetupDone;

    /**
     * Sent as start_time with a future booking and added as a millisecond offset to the current
     * time when testing the surge window for that booking.
     */
    private long bookingStartMillis;

    private String scheduleTime;
    /**
     * Raw duration value from the code-23 reply, kept undivided, unlike the minute figure
     * handleDistanceResponse derives from it; passed to the fare estimate on the next vehicle
     * selection.
     */
    private double tripDuration;

    /**
     * Holds the trip id the fragment last navigated to the trip screen for;
     * empty means none.
     */
    private String openedTripId = "";

    /**
     * fareItems holds every fare from the latest trip-info reply in reply order, and its indexes
     * are read as server type indexes. selectedFareItems holds the single fare shown on the
     * collapsed row.
     */
    private ArrayList<FareItem> fareItems = new ArrayList<>();
    private ArrayList<FareItem> selectedFareItems = new ArrayList<>();

    /**
     * Both stay null until the first successful trip-info reply.
     */
    private String distanceKm;
    private String durationMinutes;

    /**
     * Kept across openings so the note dialog reopens with the last saved text.
     */
    private String tripNote;
    /**
     * Taken from the last geocoded address; handleAddress falls back through several address
     * levels to fill city.
     */
    private String country;
    private String city;

    private int seatCount;

    private String currencyCode;

    /**
     * This group mirrors the selected server type and is overwritten on each selectVehicle call;
     * the fare dialog and booking requests read it.
     */
    private String vehicleCategory;
    private String waitingFee;
    private String cancelFee;
    private String minFare;
    private String tollFee;
    private String currencyPrefix;
    private double perDistanceRate;
    private String vehicleName;
    private double perTimeRate;
    private String vehicleDescription;
    private String surgeStartHour;
    private String surgeEndHour;
    private boolean surgeActive;
    private String promoDiscount;
    private String estimatedFare;
    private String defaultFare;
    private double basePrice;
    /**
     * Trip id taken from a booking reply with error code 464, sent when the pending payment is
     * retried.
     */
    private String tripId = "";

    private boolean bookingInProgress = false;

    /**
     * Set by checkTripStatus when the request view is hidden; a trip-status reply with status 2
     * then restores the saved trip once and clears it.
     */
    private boolean pendingTripCheck;

    private Dialog tripDialog;

    /**
     * Current pickup point; null until a location or stored pickup is known. The poll, trip info
     * and reverse geocoding all read it.
     */
    private LatLng pickupLatLng;

    private ImageView recyclerHeaderImage;
    private ImageView carImageView;

    /**
     * Filled by the Glide listener in loadCarImage; until then each car marker is drawn from
     * whatever drawable carImageView holds.
     */
    private BitmapDescriptor carBitmapDescriptor;

    private MyFontTextView destinationLocationText;
    private MyFontTextView pickupLocationText;
    private CardView whereToCard;

    private MyFontAutocompleteView pickupAutocomplete;
    private LinearLayout rideViewLayout;
    private LinearLayout mapAddressLayout;
    private LinearLayout vehicleTypeLayout;
    private LinearLayout favouriteAddressLayout;
    private LinearLayout requestViewLayout;
    private LinearLayout whereToGoLayout;

    private LinearLayout homeAddressLayout;
    private LinearLayout workAddressLayout;

    private MyFontAutocompleteView destinationAutocomplete;
    private PlaceAutocompleteAdapter placeAdapter;
    private boolean pickupEmpty;

    private ImageView clearDestinationButton;
    private ImageView clearPickupButton;

    private MyFontTextView pickupAddressText;
    private MyFontTextView destinationAddressText;

    private LinearLayout addPaymentLayout;
    private MyFontTextView noteText;
    private LinearLayout paymentTypeLayout;
    private LinearLayout fareEstimateLayout;
    private MyFontButton rideNowButton;
    private MyFontTextView fareEstimateText;
    private ImageView targetLocationImage;
    private ImageView paymentIcon;
    private MyFontTextView paymentTypeText;
    private MyFontTextView etaText;
    /**
     * Filled from the vehicle-type reply and emptied before each new parse.
     */
    private ArrayList<Language> paymentGateways;

    /**
     * Latest point from a geocode reply; confirming the fare dialog draws the route from
     * pickupLatLng to it.
     */
    private LatLng pendingDestination;

    /**
     * Trip type copied from the last fare-estimate reply, passed to the fare dialog and reset to 0
     * after each showing, so it applies to one showing only.
     */
    private int fixedFareDropOption = 0;
    /**
     * Read from the fare-estimate reply only when success is true; null until then.
     */
    private Double fixedPrice;

    // Surge window may wrap past midnight when the start hour is not before the end hour
    private int isSurgeHourFuture(String startHour, String endHour, long startTime) {
        // Returns 1 inside the surge window and 0 outside it or when the selected type has no
        // surge; both hours are inclusive.
        if (surgeActive) {
            Calendar calendar = Calendar.getInstance();
            // startTime is a millisecond offset from now, not a clock time; with startTime 0 this
            // tests the current hour.
            calendar.setTimeInMillis(System.currentTimeMillis() + startTime);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            Logger.log("SERVER_HOUR_FUTURE", currentHour + "");
            // When start equals end this branch is taken and every hour passes, since each hour is
            // either at least start or at most end. With start 22 and end 6, hours 22, 23 and 0 to
            // 6 give 1, and hour 12 gives 0. Integer.valueOf throws NumberFormatException on a
            // non-numeric hour, and nothing here catches it.
            if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)) {
                if (Integer.valueOf(startHour) <= currentHour || Integer.valueOf(endHour) >= currentHour) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                // Plain window: with start 8 and end 10, hours 8, 9 and 10 give 1 and hour 11
                // gives 0.
                if (Integer.valueOf(startHour) <= currentHour && currentHour <= Integer.valueOf(endHour)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Same window test as isSurgeHourFuture, but the hour is the server time shifted into
     * dataManager's time zone. A ParseException is logged and gives 0; other exceptions pass to
     * the caller.
     */
    private int isSurgeHourForZone(String startHour, String endHour, String serverStartTime) {
        try {
            if (surgeActive) {
                SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Logger.log("SERVER_ZONE", activity.dataManager.getTimeZone());
                // The shared formatter must be set to UTC before parsing, because the server time
                // is read as UTC. It is then switched to the zone and left there for later users
                // of utcDateTimeFormat.
                activity.responseParser.utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dateObj = activity.responseParser.utcDateTimeFormat.parse(serverStartTime);
                activity.responseParser.utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone(activity.dataManager.getTimeZone()));
                // Formatting in the zone and parsing back with a zone-less pattern in the device's
                // default zone gives a Date whose wall-clock fields are the zone's local time, so
                // the Calendar below reads the zone hour. Example: 18:30 UTC with a UTC+8 zone
                // gives hour 2. This only parses if utcDateTimeFormat prints in the same
                // yyyy-MM-dd'T'HH:mm:ss.SSS'Z' layout.
                Date convertedDate = requiredFormat.parse(activity.responseParser.utcDateTimeFormat.format(dateObj));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(convertedDate.getTime());
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 24 hour format
                Logger.log("SERVER_HOUR", currentHour + "");
                // Same inclusive window test as isSurgeHourFuture, wrapping past midnight when
                // start is not before end.
                if (Integer.valueOf(startHour) >= Integer.valueOf(endHour)) {
                    if (Integer.valueOf(startHour) <= currentHour || Integer.valueOf(endHour) >= currentHour) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (Integer.valueOf(startHour) <= currentHour && currentHour <= Integer.valueOf(endHour)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            } else {
                return 0;
            }
        } catch (ParseException e) {
            Logger.handleException("MapFragment", e);
        }
        return 0;
    }

    /**
     * Rotation is the bearing from the poll reply. Until the car image has loaded, each call
     * converts carImageView's current drawable into a new bitmap, so markers drawn before and
     * after the load can look different.
     */
    private Marker addNearbyProviderMarker(LatLng latLng, float rotation) {
        if (carBitmapDescriptor != null) {
            return googleMap.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .icon(carBitmapDescriptor)
                            .rotation(rotation));
        } else {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(carImageView.getDrawable()));
            return googleMap.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .icon(icon)
                            .rotation(rotation));
        }
    }

    /**
     * The reply comes back under code 26 and fills the fare label. The surge flag uses the server
     * time in the zone. A stored pickup or destination that is null throws inside the try, and the
     * broad catch logs it, so nothing is sent.
     */
    private void requestFareEstimate(double distance, double tripTime, String serviceTypeId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            jsonObject.accumulate("distance", distance);
            jsonObject.accumulate("time", tripTime);
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("is_surge_hours", isSurgeHourForZone(surgeStartHour, surgeEndHour, activity.dataManager.getServerTime()));
            jsonObject.accumulate("pickup_latitude", String.valueOf(activity.localStore.getPickupLatLng().latitude));
            jsonObject.accumulate("pickup_longitude", String.valueOf(activity.localStore.getPickupLatLng().longitude));
            jsonObject.accumulate("destination_latitude", String.valueOf(activity.localStore.getDestinationLatLng().latitude));
            jsonObject.accumulate("destination_longitude", String.valueOf(activity.localStore.getDestinationLatLng().longitude));
            new ApiRequest(activity, "https://api.example/getfareestimate", jsonObject, 26, this, "POST");
        } catch (Exception e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * A null address is ignored. With shouldLoadCity the city falls back from locality to
     * sub-admin area to admin area to country, so an address with only a country name uses it as
     * the city; the city and country are stored and restrict place suggestions. Without it only
     * the two fields are set, city from the sub-admin area alone.
     */
    private void handleAddress(Address address, boolean shouldLoadCity) {
        if (address != null) {
            Logger.log("VALID_ADDRESS", address.toString());

            if (shouldLoadCity) {
                String subAdminArea = address.getSubAdminArea();
                country = address.getCountryName();
                String countryCode = address.getCountryCode();
                if (address.getLocality() != null) {
                    city = address.getLocality();
                } else if (address.getSubAdminArea() != null) {
                    city = address.getSubAdminArea();
                } else if (address.getAdminArea() != null) {
                    city = address.getAdminArea();
                } else {
                    city = country;
                }
                activity.localStore.setCity(city);
                activity.localStore.setCountry(country);
                activity.placeAdapter.setRestrictions(city, country, countryCode);
                // The request's subAdminCity value falls back to the admin area when the sub-admin
                // area is missing.
                if (subAdminArea == null) {
                    subAdminArea = address.getAdminArea();
                }
                Logger.log("MapFragment", "countryName= " + country);
                Logger.log("MapFragment", "cityName= " + city);
                // TextUtils.equals treats two nulls as equal. The same city with types already
                // loaded only refreshes nearby drivers; a new city, or an empty list, requests the
                // types again.
                if (TextUtils.equals(lastCity, city) && vehicleTypes.size() > 0) {
                    requestNearbyProviders(pickupLatLng);
                } else {
                    Log.d("asdasdad", "ueuueue");
                    requestVehicleTypes(country, city, address.getLatitude(), address.getLongitude(), subAdminArea);
                    lastCity = city;
                }
            } else {
                country = address.getCountryName();
                city = address.getSubAdminArea();

                Logger.log("MapFragment", "countryName= " + country);
                Logger.log("MapFragment", "cityName= " + city);
            }
        }
    }

    /**
     * Uses pickupLatLng, not the stored pickup; a null pickup throws inside the try before the
     * progress dialog opens, so no dialog is left showing. The reply arrives under code 65 and
     * closes the dialog.
     */
    private void requestTripInfo(LatLng destination) {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("destination_latitude", destination.latitude);
            jsonObject.put("destination_longitude", destination.longitude);

            jsonObject.put("rider_latitude", pickupLatLng.latitude);
            jsonObject.put("rider_longitude", pickupLatLng.longitude);

            Log.d("jsontripinfosend", jsonObject.toString());
            DialogUtils.showProgressDialog(activity, "Fetching data", false, null);
            new ApiRequest(activity, "https://api.example/trips/info", jsonObject, 65, this, "POST");

        } catch (Exception e) {
            Logger.handleException("MapFragment", e);
            Log.d("jsontripinfosend", e.toString());
        }
    }

    /**
     * Nothing is sent until vehicle types have loaded, so ticks of the poll before that do
     * nothing; a null point throws inside the try and is logged. The reply arrives under code 24.
     */
    private void requestNearbyProviders(LatLng latlng) {


        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            jsonObject.accumulate("latitude", String.valueOf(latlng.latitude));
            jsonObject.accumulate("longitude", String.valueOf(latlng.longitude));
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("typeid", typeId);
            Log.d("providerdetail", latlng.latitude + "," + latlng.longitude + " " + serviceTypeId + " " + typeId);

            if (vehicleTypes.size()>0) {

                new ApiRequest(activity, "https://api.example/getnearbyprovider", jsonObject, 24, this, "POST");
            }
        } catch (Exception e) {
            Logger.handleException("MapFragment", e);
        }

    }

    /**
     * Replaces whichever of the pickup and destination markers is passed in. The destination
     * marker is drawn only while the destination field has text, and then the provider markers are
     * added to allMarkers so the zoom covers them. The camera moves only when keepCamera is false;
     * the provider poll passes true so the user's view is left alone.
     */
    private void showRouteMarkers(LatLng pickupLatLng, LatLng destinationLatLng, boolean keepCamera) {
        if (pickupLatLng != null) {
            if (pickupMarker != null)
                pickupMarker.remove();
            // Removing a marker that is not in the list leaves allMarkers unchanged.
            allMarkers.remove(pickupMarker);

            Log.d("test_debug", "lalksksjdjkajsldkj");
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.user_pin, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickupLatLng)
                    .title(activity.getResources().getString(R.string.text_pick_up))
                    .icon(icon));
            allMarkers.add(pickupMarker);


        }
        if (destinationLatLng != null) {

            Log.d("destinationaspsps", "destinationLatLng" + destinationLatLng.toString());

            if (destinationMarker != null)
                destinationMarker.remove();
            allMarkers.remove(destinationMarker);

            // With the destination field empty the old destination marker is removed and not
            // replaced, and the provider markers are not added to the zoom set.
            if (!destinationAutocomplete.getText().toString().equals("")) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.resourceToBitmap(activity, R.drawable.destination_pin));
                destinationMarker = googleMap.addMarker(new MarkerOptions().position(destinationLatLng)
                        .title(activity.getResources().getString(R.string.text_destination))
                        .icon(icon));

                allMarkers.add(destinationMarker);
                // Repeated calls add the same provider markers again; duplicates do not change the
                // bounds, and handleNearbyProvidersResponse removes every copy with removeAll.
                allMarkers.addAll(providerMarkers);
            }

            if (!keepCamera) {
                try {
                    // Building bounds from an empty marker list throws, and so can a bounds update
                    // before the map has been laid out; both are caught here and leave the camera
                    // where it was.
                    zoomToMarkers(true, allMarkers);
                } catch (Exception e) {
                    Logger.handleException("tripFragment", e);
                }
            }
        } else {
            if (destinationMarker != null)
                destinationMarker.remove();
            if (!keepCamera) {
                // This branch touches googleMap, so it also needs onMapReady to have run.
                if (googleMap != null && (pickupLatLng != null || activity.location != null)) {
                    fitMapPadding();
                    // With no pickup the camera centres on activity.location at zoom 15, one step
                    // wider than the 17 used for the current location; before the first fix it
                    // stays where it is.
                    LatLng cameraFocus = (pickupLatLng == null) ? new LatLng(activity.location.getLatitude(), activity.location.getLongitude()) : pickupLatLng;
                    cameraPosition = new CameraPosition.Builder()
                            .target(cameraFocus)
                            .zoom(15f)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }

    }

    /**
     * The list is hidden while the request is out; handleVehicleTypeResponse shows it again only
     * when the reply parses. The reply arrives under code 11.
     */
    private void requestVehicleTypes(String countryName, String cityName, double latitude, double longitude, String subAdminArea) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("country", countryName);
            jsonObject.accumulate("city", cityName);
            jsonObject.accumulate("latitude", latitude);
            jsonObject.accumulate("longitude", longitude);
            jsonObject.accumulate("subAdminCity", subAdminArea);
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());

            Log.d("vehicletype", countryName + ", " + cityName + ", " + subAdminArea + "    djdjdjdjd");
            new ApiRequest(activity, "https://api.example/typelist_selectedcountrycity", jsonObject, 11, this, "POST");
            vehicleTypeList.setVisibility(View.GONE);

        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * Padding is zeroed while the update is built and then set to the top and bottom dimensions
     * before the camera moves, so the markers are framed inside the area left between them.
     * map_bound adds a margin around the bounds. An empty list throws when the bounds are built.
     */
    private void zoomToMarkers(boolean isAnimate, ArrayList<Marker> markerData) {
        googleMap.setPadding(0, 0, 0, 0);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int size = markerData.size();
        for (int i = 0; i < size; i++) {
            builder.include(markerData.get(i).getPosition());
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                (int) activity.getResources().getDimension(R.dimen.map_bound));

        googleMap.setPadding(0, (int) activity.getResources().getDimension(R.dimen.map_padding_top), 0,
                (int) activity.getResources().getDimension(R.dimen.map_padding_bottom));
        if (isAnimate) {
            googleMap.animateCamera(cu);
        } else {
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Drops only the reference to the pickup marker, so the next updatePickupMarker adds a fresh
     * one instead of moving the old one.
     */
    private void resetMapState() {
        googleMap.setPadding(0, 0, 0, 0);
        pickupMarker = null;
        fareEstimateText.setText(getString(R.string.text_fare_est));
        setRideButtonState(false);
        activity.setToolbarIconVisible(false);
    }

    /**
     * With no stored short destination the label shows the hint text in the hint colour; otherwise
     * it shows the address in the normal text colour.
     */
    private void updatePickupLabels() {
        pickupAddressText.setText(activity.localStore.getPickupShortAddress());
        if (TextUtils.isEmpty(activity.localStore.getDestinationShortAddress())) {
            destinationAddressText.setText(getString(R.string.text_hint_destination));
            destinationAddressText.setTextColor(ContextCompat.getColor(activity, R.color.color_app_hint_autocomplete));
        } else {
            destinationAddressText.setTextColor(ContextCompat.getColor(activity, R.color.color_app_text));
            destinationAddressText.setText(activity.localStore.getDestinationShortAddress());
        }
    }

    /**
     * When the 500 ms resize ends, the vehicle list is shown, the request view is hidden, every
     * map marker is cleared and the camera recentres on the device location, which also resets the
     * pickup.
     */
    private void hideRequestView() {

        final ExpandAnimation resizeAnimation = new ExpandAnimation(requestViewLayout, 1, (int) activity.getResources().getDimension(R.dimen.dimen_request_view_height));
        requestViewLayout.setAnimation(resizeAnimation);
        resizeAnimation.setDuration(500);
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setListVisible(true);
                requestViewLayout.setVisibility(View.GONE);
                googleMap.clear();
                moveCameraToCurrent(true);
            }
        });
    }


    /**
     * Needs a stored destination and at least one vehicle type. Distance is measured from the
     * stored pickup; the reply on code 23 leads on to a fare estimate, and the trip info gives
     * each type's fare.
     */
    private void refreshFareEstimate() {
        // The label is reset first, so an old fare does not stay in view while the new requests
        // are out.
        fareEstimateText.setText(getString(R.string.text_fare_est));
        if (!TextUtils.isEmpty(activity.localStore.getDestinationAddress()) && vehicleTypes.size() > 0) {
            Logger.log("RES", "call");
            requestDistanceMatrix(activity.localStore.getPickupLatLng(), activity.localStore.getDestinationLatLng(), true);
            requestTripInfo(activity.localStore.getDestinationLatLng());
        }
    }

    /**
     * Nothing happens while a dialog is already showing. Picking a method stores it through
     * setPaymentType and closes the dialog; the dialog hides the methods the session marks
     * unavailable.
     */
    private void showPaymentTypeDialog() {
        if (paymentMethodDialog == null || !paymentMethodDialog.isShowing()) {
            paymentMethodDialog = new PaymentMethodDialog(activity) {
                @Override
                public void selectPayment(int paymentCode) {
                    setPaymentType(paymentCode);
                    dismissPaymentTypeDialog();
                }
            };
            paymentMethodDialog.updateVisibility(activity.userSession.getCardPaymentAvailable(), activity.userSession.getCashPaymentAvailable());
            paymentMethodDialog.show();
        }
    }

    private void dismissPaymentTypeDialog() {
        if (paymentMethodDialog != null && paymentMethodDialog.isShowing()) {
            paymentMethodDialog.dismiss();
            paymentMethodDialog = null;
        }
    }

    /**
     * The reply arrives under code 58 and shows or hides the home and work rows.
     */
    private void requestHomeAddress() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            new ApiRequest(activity, "https://api.example/get_home_address", jsonObject, 58, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("DestinationSelectionActivity", e);
        }
    }


    /**
     * Taps come from a GestureDetector: onSingleTapUp returns true only on a finished tap, so
     * drags and flings produce no click. onInterceptTouchEvent always returns false, so the list
     * keeps scrolling and its rows still get the events.
     */
    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ItemClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Picking a suggestion saves the text as the pickup, sets fromAutocomplete so the code-54
     * geocode reply is stored as the pickup point, and opens a progress dialog that
     * handlePickupGeocode closes. placeAdapter must be set before this runs.
     */
    private void setupPickupAutocomplete() {
        pickupAutocomplete.setAdapter(placeAdapter);
        pickupAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hideKeyboard();
                savePickupText(pickupAutocomplete.getText().toString());
                fromAutocomplete = true;
                DialogUtils.showProgressDialog(activity, "", false, null);
                requestGeocodeForPickup(DialogUtils.encodeUrl(pickupAutocomplete.getText().toString()));

            }
        });

        pickupAutocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The destination field's window token serves for the pickup field too, since both sit in the
     * same window.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destinationAutocomplete.getWindowToken(), 0);
    }

    /**
     * Copies the stored short addresses into both pairs of field and label; pickupEmpty is set
     * when the pickup comes out empty and is never reset here.
     */
    private void updateAddressFields() {
        pickupAutocomplete.setText(activity.localStore.getPickupShortAddress());
        pickupLocationText.setText(activity.localStore.getPickupShortAddress());
        destinationAutocomplete.setText(activity.localStore.getDestinationShortAddress());
        destinationLocationText.setText(activity.localStore.getDestinationShortAddress());
        if (TextUtils.isEmpty(pickupAutocomplete.getText().toString())) {
            pickupEmpty = true;
        }
    }

    /**
     * Moves the camera without animation and, unlike moveCameraToCurrent, leaves the pickup,
     * markers and address lookup alone; nothing happens before the first location fix.
     */
    private void moveCameraToCurrentLocation() {
        if (activity.location != null) {
            LatLng latLng = new LatLng(activity.location.getLatitude(), activity.location.getLongitude());
            cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(17f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Registers this fragment for location updates. The flag icon starts the distance and
     * trip-info requests and then opens the fare dialog at once, so the dialog shows values from
     * earlier replies until the new ones arrive.
     */
    private void setupToolbar() {
        activity.hideToolbarButtons();
        activity.showToolbar();
        activity.setLocationCallback(this);
        activity.setToolbarAlpha(255);
        activity.setTitle(getResources().getString(R.string.text_book_your_ride));

        activity.showToolbarIcon(activity.getResources().getDrawable(R.drawable.ic_icon_flag), new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (!destinationAutocomplete.getText().toString().equals("")) {

                    refreshFareEstimate();
                    fareEstimateLayout.performClick();
                } else {

                    DialogUtils.showToast(activity.getResources().getString(R.string.msg_add_destination_first), activity);
                }
            }
        });
        activity.enableDrawerToggle();
        // placeAdapter must be taken from the activity before setupPickupAutocomplete attaches it
        // to the pickup field.
        placeAdapter = activity.placeAdapter;
        setupPickupAutocomplete();
    }

    /**
     * The marker listener always returns true, so taps on markers are consumed. The pickup marker
     * is drawn at the stored current position without moving the camera further, because
     * showRouteMarkers gets no destination.
     */
    private void setupMapSettings() {
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean clickable = true;

            // Returning true consumes the marker click
            @Override
            public boolean onMarkerClick(Marker marker) {
                return clickable;
            }
        });
        moveCameraToCurrent(true);
        showRouteMarkers(activity.localStore.getCurrentLatLng(), null, false);
    }

    /**
     * Only view lookups and the listeners of the clear buttons, destination field and address
     * labels are set here; the remaining listeners are set in onActivityCreated once the activity
     * is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = (CustomEventMapView) view.findViewById(R.id.mapView);

        targetLocationImage = (ImageView) view.findViewById(R.id.ivTargetLocation);
        vehicleTypeList = (RecyclerView) view.findViewById(R.id.rcvMapVehicleType);
        carImageView = (ImageView) view.findViewById(R.id.ivMapCar);
        requestViewLayout = (LinearLayout) view.findViewById(R.id.llRequestView);
        whereToCard = (CardView) view.findViewById(R.id.cardWhereTo);
        vehicleTypeLayout = (LinearLayout) view.findViewById(R.id.llVehicleTypeList);
        mapAddressLayout = (LinearLayout) view.findViewById(R.id.llMapAddress);

        pickupAddressText = (MyFontTextView) view.findViewById(R.id.tvMapPickupAddress);
        destinationAddressText = (MyFontTextView) view.findViewById(R.id.tvMapDestinationAddress);
        clearDestinationButton = (ImageView) view.findViewById(R.id.ivClearTextDestMap);
        clearPickupButton = (ImageView) view.findViewById(R.id.ivClearTextPickupMap);
        clearDestinationButton.setOnClickListener(this);
        clearPickupButton.setOnClickListener(this);
        destinationAutocomplete = (MyFontAutocompleteView) view.findViewById(R.id.acDestinationLocation2);
        destinationAutocomplete.setOnClickListener(this);
        destinationLocationText = (MyFontTextView) view.findViewById(R.id.tvDestinationLocation2);
        destinationLocationText.setOnClickListener(this);
        pickupLocationText = (MyFontTextView) view.findViewById(R.id.tvPickupLocation2);
        pickupLocationText.setOnClickListener(this);
        pickupAutocomplete = (MyFontAutocompleteView) view.findViewById(R.id.acPickupLocation2);
        whereToGoLayout = (LinearLayout) view.findViewById(R.id.llWhereToGo);
        rideNowButton = (MyFontButton) view.findViewById(R.id.btnRideNow);

        fareEstimateLayout = (LinearLayout) view.findViewById(R.id.llFareEstimate);
        addPaymentLayout = (LinearLayout) view.findViewById(R.id.llAddPayment);
        paymentTypeLayout = (LinearLayout) view.findViewById(R.id.llPaymentType);
        fareEstimateText = (MyFontTextView) view.findViewById(R.id.tvFareEst);
        rideViewLayout = (LinearLayout) view.findViewById(R.id.llRideView);
        paymentIcon = (ImageView) view.findViewById(R.id.ivPaymentIcon);
        paymentTypeText = (MyFontTextView) view.findViewById(R.id.tvPaymentType);
        etaText = (MyFontTextView) view.findViewById(R.id.tvMapEta);
        favouriteAddressLayout = (LinearLayout) view.findViewById(R.id.llFavouriteAddress);
        homeAddressLayout = (LinearLayout) view.findViewById(R.id.llHomeAddress);
        workAddressLayout = (LinearLayout) view.findViewById(R.id.llWorkAddress);
        noteText = (MyFontTextView) view.findViewById(R.id.tvNote);
        homeHidden = true;
        workHidden = true;
        recyclerHeaderImage = (ImageView) view.findViewById(R.id.ivRecyclerHeader);

        // Fields are filled from addresses already stored, so a pickup chosen earlier shows before
        // any location fix.
        updateAddressFields();
        Log.d("baseurladsasd", "https://api.example/");
        return view;
    }

    /**
     * Code 1001 retries the pending payment whatever the payment screen returned. Code 1002
     * rebuilds the trip setup only on RESULT_FIRST_USER. Code 64 with RESULT_OK takes the picked
     * place as the destination.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                retryPendingPayment();
                break;
            case 1002:
                if (resultCode == Activity.RESULT_FIRST_USER)
                    refreshTripSetup();
                break;
            case 64:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(activity, data);


                    destinationAutocomplete.setText(place.getAddress());
                    destinationLocationText.setText(place.getAddress());
                    // Trip info is asked for the picked place, with pickupLatLng as the rider
                    // point.
                    requestTripInfo(place.getLatLng());
                    Log.d("destinationaspsps", "placeLatLng" + place.getLatLng());

                    requestNearbyProviders(pickupLatLng);
                    if (destinationMarker != null)
                        destinationMarker.remove();

                    DialogUtils.showProgressDialog(getContext(), "", false, null);
                    // The destination text is stored before showRouteMarkers runs, so the field is
                    // not empty and the destination marker is drawn; passing a null pickup leaves
                    // the pickup marker as it is.
                    setDestinationText(destinationAutocomplete.getText().toString());
                    showRouteMarkers(null, place.getLatLng(), false);
                    // The place's point is stored before the destination geocode is sent, so the
                    // distance request that handleDestinationGeocode makes uses this point rather
                    // than the geocoded one.
                    activity.localStore.setDestinationLatLng(place.getLatLng());
                    requestGeocodeForDestination(DialogUtils.encodeUrl(destinationAutocomplete.getText().toString()));

                }
                break;
            default:
                break;
        }
    }

    /**
     * Collapses the list to the one tapped type. Fares are swapped to the tapped type's only when
     * updateFare is true, which callers pass as fareLoaded. This assumes fareItems and
     * serverVehicleTypes share indexes.
     */
    public void showVehicleDetails(int position, boolean updateFare) {
        // The shown list is cleared and refilled with the chosen server type, and a new adapter
        // replaces the old one.
        vehicleTypes.clear();
        vehicleTypes.add(serverVehicleTypes.get(position));
        if (updateFare)
        {
            // Without updateFare the previous selectedFareItems stay, so the row keeps showing
            // whatever fare it had.
            selectedFareItems.clear();
            selectedFareItems.add(fareItems.get(position));
        }
        Log.d("kashdlasd",serverVehicleTypes.size()+"");
        vehicleTypeAdapter = new VehicleTypeAdapter(activity, vehicleTypes);
        vehicleTypeAdapter.setEstimates(selectedFareItems, surgeActive, currencyCode);
        vehicleTypeAdapter.notifyDataSetChanged();
        vehicleTypeList.setAdapter(vehicleTypeAdapter);
    }

    /**
     * Only stores the fix; the camera and pickup do not follow it until something calls
     * moveCameraToCurrent.
     */
    @Override
    public void onLocationUpdate(Location location) {
        activity.location = location;

    }

    /**
     * appPreferences is ready before any geocode request can read the server key from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = AppPreferences.getInstance(getContext());
    }

    /**
     * Runs after getMapAsync in onActivityCreated; googleMap is null before this, and every method
     * that draws on the map depends on it.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        Logger.log("MapFragment", "GoogleMapReady");
        googleMap.clear();
        setupMapSettings();
        // moveCameraToCurrent already ran inside setupMapSettings; the instant move that follows
        // ends at the same target and zoom as the animations started before it.
        moveCameraToCurrent(true);
        moveCameraToCurrentLocation();
        // moveCameraToCurrent has just set pickupLatLng from the same location, which
        // ReverseGeocodeTask reads in onPreExecute; without a fix there is nothing to look up.
        if (activity.location != null) {
            new ReverseGeocodeTask().execute(new String[0]);
        }
    }

    /**
     * An empty response is dropped before dispatch, so no handler runs and flags such as
     * bookingInProgress keep their values. Codes 54 and 63 are the pickup and destination
     * geocodes, and 23 and 60 are the distance-matrix requests for the fare and for the driver
     * ETA.
     */
    @Override
    public void onResponse(String response, int responseCode) {
        if (!TextUtils.isEmpty(response)) {
            switch (responseCode) {
                case 10:
                    Logger.log("CREATE_TRIP", response);
                    bookingInProgress = false;
                    handleBookingResponse(response);
                    break;
                case 11:
                    Logger.log("GET_VEHICLE_TYPE", response);
                    handleVehicleTypeResponse(response);
                    break;
                case 15:
                    Logger.log("CANCEL_TRIP", response);
                    handleCancelResponse(response);
                    break;
                case 17:
                    Logger.log("USER_GET_TRIP_STATUS", response);
                    handleTripStatusResponse(response);
                    break;
                case 21:
                    Logger.log("GET_PROVIDER_INFO", response);
                    handleProviderInfoResponse(response);
                    break;
                case 23:
                    Logger.log("DISTANCE_MATRIX", response);
                    handleDistanceResponse(response);
                    break;
                case 24:
                    Logger.log("GET_NEARBY_PROVIDER", response);
                    handleNearbyProvidersResponse(response);
                    break;
                case 26:
                    Logger.log("GET_FARE_ESTIMATE", response);
                    handleFareEstimateResponse(response);
                    break;
                case 29:
                    bookingInProgress = false;
                    Logger.log("CREATE_FUTURE_TRIP", response);
                    handleTripCreatedResponse(response);
                    break;

                case 55:
                    Logger.log("PAY_PENDING_PAYMENT", response);
                    handlePendingPaymentResponse(response);
                    break;
                case 58:
                    Logger.log("GET_HOME_ADDRESS", response);
                    handleHomeAddressResponse(response);
                    break;
                case 60:
                    Logger.log("GET_DRIVER_ETA", response);
                    handleDriverEtaResponse(response);
                    break;
                case 54:
                    Logger.log("GEOCODE_API_FOR_DESTINATION", response);
                    Log.d("GEOCODE_API_DESTINATION", response);
                    handlePickupGeocode(response);
                    break;
                case 63:
                    Logger.log("GEOCODE_API_FOR_DESTINATION_AA", response);
                    handleDestinationGeocode(response);
                    break;
                case 65:
                    Logger.log("TRIP_INFO", response);
                    handleTripInfoResponse(response);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing without a fix. Otherwise the device location becomes the current point and the
     * pickup in both fields and localStore, the pickup marker moves there, an address lookup
     * starts and the camera goes to zoom 17. Lookups run on the serial executor, so several calls
     * finish in order.
     */
    public void moveCameraToCurrent(boolean isAnimate) {
        Logger.log("currentLocation", activity.location + "");
        if (activity.location != null) {
            LatLng latLng = new LatLng(activity.location.getLatitude(), activity.location.getLongitude());
            Logger.log("MYLocation", "Lat=" + activity.location.getLatitude());
            Logger.log("MYLocation", "Lng=" + activity.location.getLongitude());
            activity.localStore.setCurrentLatLng(latLng);
            new AddressLookupTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                    new LatLng[]{latLng});
            pickupLatLng = latLng;
            activity.localStore.setPickupLatLng(latLng);
            updatePickupMarker();
            cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(17f)
                    .build();
            if (isAnimate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * distanceKm holds a number from the trip-info reply that each destination asks for. A dialog
     * already showing is refilled rather than replaced. Confirming draws the route to
     * pendingDestination.
     */
    protected void showTripInfoDialog(boolean retryFareCall, boolean showSurge) {
        // Takes the first shown type, which is the selected one when the list is collapsed;
        // onFareEstimateClicked checks the list is non-empty first. Double.valueOf throws when
        // distanceKm or cancelFee is null.
        CityType type = vehicleTypes.get(0);
        if (fareEstimateDialog != null && fareEstimateDialog.isShowing()) {
            fareEstimateDialog.showFareEstimate(vehicleCategory, minFare, type.getBasePriceDistance(), String.valueOf(perDistanceRate), String.valueOf(perTimeRate), String.valueOf(seatCount),
                    getFareForType(vehicleCategory), durationMinutes, activity.localStore.getPickupAddress(), activity.localStore.getDestinationAddress(),
                    currencyPrefix, Double.valueOf(distanceKm), type.getTax(), DialogUtils.getUnitName(activity, type.getUnit()), Double.valueOf(cancelFee),
                    type.getTypeImageUrl(), retryFareCall, type.getSurgeMultiplier(), showSurge, fixedFareDropOption, fixedPrice);
            // Reset after each showing, so a fixed-fare drop option applies once until the next
            // fare-estimate reply sets it again.
            fixedFareDropOption = 0;
        } else {
            fareEstimateDialog = new FareEstimateDialog(activity) {
                @Override
                public void onDestinationClick() {
                }

                @Override
                public void onBack() {
                    dismiss();
                }

                @Override
                public void onEstimate(boolean isConfirm) {
                    if (isConfirm) {
                        dismiss();
                        showRouteMarkers(pickupLatLng, pendingDestination, false);
                    }

                }
            };
            fareEstimateDialog.showFareEstimate(vehicleCategory, minFare, type.getBasePriceDistance(), String.valueOf(perDistanceRate), String.valueOf(perTimeRate), String.valueOf(seatCount),
                    getFareForType(vehicleCategory), durationMinutes, activity.localStore.getPickupAddress(), activity.localStore.getDestinationAddress(),
                    currencyPrefix, Double.valueOf(distanceKm), type.getTax(), DialogUtils.getUnitName(activity, type.getUnit()), Double.valueOf(cancelFee),
                    type.getTypeImageUrl(), retryFareCall, type.getSurgeMultiplier(), showSurge, fixedFareDropOption, fixedPrice);
            fareEstimateDialog.show();
            fixedFareDropOption = 0;
        }
    }

    /**
     * The first tick runs at once and each later one 10 seconds after the previous run ends. The
     * runnable only posts a message, so statusHandler must already exist; onActivityCreated
     * creates it before onStart calls this.
     */
    public void startNearbyProviderSchedule() {
        if (!nearbyProviderScheduled) {
            nearbyProviderScheduler = Executors.newSingleThreadScheduledExecutor();
            nearbyProviderScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Message message = statusHandler.obtainMessage();
                    statusHandler.sendMessage(message);
                }
            }, 0, 10, TimeUnit.SECONDS);

            Logger.log("MapFragment", "Near provider Schedule Start");

            nearbyProviderScheduled = true;
        }
    }

    /**
     * Waits up to 60 seconds, forces shutdown and waits up to 60 more, then clears the flag even
     * if the pool has not ended; onStop calls this on the main thread. An interrupt forces
     * shutdown and sets the thread's interrupt flag again.
     */
    public void stopNearbyProviderSchedule() {
        if (nearbyProviderScheduled) {

            Logger.log("MapFragment", "Near provider Schedule Stop");

            nearbyProviderScheduler.shutdown();
            try {
                if (!nearbyProviderScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    nearbyProviderScheduler.shutdownNow();
                    if (!nearbyProviderScheduler.awaitTermination(60, TimeUnit.SECONDS))
                        Logger.log("MapFragment", "Pool did not terminate");
                }
            } catch (InterruptedException e) {
                Logger.handleException("MapFragment", e);
                nearbyProviderScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            nearbyProviderScheduled = false;
        }
    }

    /**
     * Matches by car type name; the last match wins, and "0" comes back when nothing matches or no
     * fares are loaded.
     */
    public String getFareForType(String typeName) {
        // Before any type is selected vehicleCategory is null, equals(null) is false for each
        // item, and "0" is returned.
        String fare="0";
        for (int i=0;i<fareItems.size();i++)
        {
            if (fareItems.get(i).getCarType().equals(typeName))
            {
                fare = fareItems.get(i).getEstimatedFare();
            }
        }
        return fare;
    }

    /**
     * The padding is a share of the screen; on a 1080 by 1920 screen it is 108 pixels left and
     * right, 576 at the top and 192 at the bottom, so a camera target sits lower than the screen
     * centre.
     */
    public void fitMapPadding() {
        int windowwidth = getResources().getDisplayMetrics().widthPixels;
        int windowheight = getResources().getDisplayMetrics().heightPixels;
        googleMap.setPadding((int) (windowwidth * 0.1), (int) (windowheight * 0.3), (int) (windowwidth * 0.1), (int) (windowheight * 0.1));
    }


    /**
     * The dialog opens with the last saved note, and saving replaces tripNote with the new text.
     */
    public void showNoteDialog() {
        NoteDialog noteDialog = new NoteDialog(activity, tripNote) {
            @Override
            public void saveNote(String note) {
                Log.d("notefromdialog", note);
                tripNote = note;
            }
        };
        noteDialog.show();
    }

    /**
     * Order matters: the vehicle lists and marker lists are created, the receiver registered and
     * statusHandler built before onStart starts the provider poll. Location settings are opened when
     * GPS is off.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
        // MapView must get onCreate before getMapAsync, and later lifecycle calls are forwarded
        // from this fragment's own callbacks.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        targetLocationImage.setOnClickListener(this);
        setupVehicleRecycler();
        calendar = Calendar.getInstance();
        providerReceiver = new ProviderStatusReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        allMarkers = new ArrayList<>();
        providerMarkers = new ArrayList<>();
        paymentGateways = new ArrayList<>();
        registerProviderReceiver();
        createStatusHandler();
        whereToCard.setOnClickListener(this);
        rideNowButton.setOnClickListener(this);
        noteText.setOnClickListener(this);

        fareEstimateLayout.setOnClickListener(this);
        addPaymentLayout.setOnClickListener(this);
        homeAddressLayout.setOnClickListener(this);
        workAddressLayout.setOnClickListener(this);
        paymentTypeLayout.setOnClickListener(this);

        // With GPS off the location settings screen opens; the rest of setup has already run and
        // does not wait for it.
        if (!DialogUtils.isGpsEnabled(activity)) {
            activity.locationHelper.openLocationSettings(activity);
        }
        recyclerHeaderImage.setOnClickListener(this);

    }


    /**
     * The point is copied from pickupLatLng in onPreExecute on the UI thread, so pickupLatLng must
     * not be null when execute is called. The Geocoder uses Locale.US and asks for one result; an
     * IOException or an empty result gives null, which handleAddress ignores.
     */
    private class ReverseGeocodeTask extends AsyncTask {
        double latitude, longitude;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            latitude = pickupLatLng.latitude;
            longitude = pickupLatLng.longitude;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return geocode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAddressFound((android.location.Address) result);
        }

        protected android.location.Address geocode(String... params) {
            Geocoder coder = new Geocoder(activity, Locale.US);
            List<android.location.Address> results;
            try {
                results = coder.getFromLocation(latitude, longitude, 1);
                if (results != null && !results.isEmpty()) {
                    return results.get(0);
                }
            } catch (IOException e) {
                Logger.handleException("MapFragment", e);
            }
            return null;
        }

        protected void onAddressFound(android.location.Address address) {
            handleAddress(address, true);
        }
    }

    /**
     * Turns the given point into a pickup address. The lookup runs in the background and the
     * fields are filled on the UI thread after it ends; the point is passed in, so later changes
     * to pickupLatLng do not affect a lookup already running.
     */
    private class AddressLookupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return geocode(((LatLng[]) params));
        }

        @Override
        protected void onPostExecute(Object result) {
            showAddress((android.location.Address) result);
        }

        protected android.location.Address geocode(LatLng... params) {
            Geocoder coder = new Geocoder(activity, Locale.US);
            List<android.location.Address> results;
            LatLng position = params[0];
            try {
                results = coder.getFromLocation(position.latitude, position.longitude, 1);
                if (results != null && !results.isEmpty()) {
                    return results.get(0);
                }
            } catch (IOException e) {
                Logger.handleException("MapFragment", e);
            }
            return null;
        }

        protected void showAddress(android.location.Address address) {
            super.onPostExecute(address);
            StringBuilder addressText = new StringBuilder();
            if (address != null) {

                Logger.log("ADDRESS", address.toString());

                if (address.getMaxAddressLineIndex() > 0) {
                    int count = address.getMaxAddressLineIndex();
                    for (int i = 0; i < count; i++) {
                        addressText.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressText.append(address.getCountryName());
                } else {
                    addressText.append(address.getAddressLine(0));
                }

                // ",null" is removed before "null" so no stray comma stays; an address that ends
                // up empty changes nothing.
                String addressString=addressText.toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                if (!TextUtils.isEmpty(addressString)) {

                    pickupAutocomplete.setText(DialogUtils.trimAddress(addressString));
                    pickupLocationText.setText(DialogUtils.trimAddress(addressString));
                    showRouteMarkers(activity.localStore.getPickupLatLng(), null, false);
                    // The address text is geocoded. Unless fromAutocomplete is set,
                    // that code-54 reply stores its point in pendingDestination.
                    requestGeocodeForPickup(DialogUtils.encodeUrl(addressString));
                    // The full address is stored as the pickup, then handleAddress saves the city
                    // and decides whether to reload vehicle types.
                    savePickupText(addressString);
                    handleAddress(address, true);
                }

            }
        }
    }

    /**
     * Leaves trip mode, checks for an active trip on code 17, loads home and work addresses and
     * starts the provider poll; onStop stops the poll again.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.tripMode = false;
        activity.stopStatusPolling();
        checkTripStatus();
        requestHomeAddress();
        startNearbyProviderSchedule();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // MapView needs its lifecycle calls forwarded; onResume, onPause and onDestroy below do
        // the same.
        mapView.onSaveInstanceState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopNearbyProviderSchedule();
    }

    /**
     * Unregisters the receiver registered in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        localBroadcastManager.unregisterReceiver(providerReceiver);
        super.onDestroyView();
    }

    /**
     * Unlike handleAddress, this passes an empty country code to the place restrictions and also
     * stores the admin area.
     */
    private void saveCountryCity(String cityName, String countryName, String state) {
        Logger.log("COUNTRY", countryName);
        Log.d("COUNTRYsss", countryName);
        activity.localStore.setCity(cityName);
        activity.localStore.setCountry(countryName);
        activity.localStore.setAdminArea(state);
        placeAdapter.setRestrictions(cityName, countryName, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns under code 1002; only RESULT_FIRST_USER rebuilds the trip setup.
            case R.id.tvPickupLocation2:
                startActivityForResult(new Intent(activity, DestinationSelectionActivity.class), 1002);
                break;
            case R.id.btnRideNow:

                // Booking needs text in the destination field; createTripRequest then picks the
                // fixed-fare or immediate path.
                if (!destinationAutocomplete.getText().toString().equals("")) {
                    createTripRequest();
                } else {

                    DialogUtils.showToast(activity.getResources().getString(R.string.msg_add_destination_first), activity);
                }
                break;
            // The header toggles between the collapsed row and the full list.
            case R.id.ivRecyclerHeader:
                Log.d("ivRecyclerHeader", "clicked");
                refreshVehicleList();
                break;
            case R.id.acDestinationLocation2:
                openPlaceAutocomplete();
                break;
            case R.id.tvDestinationLocation2:
                openPlaceAutocomplete();
                break;
            // The field and the label are checked separately; each non-empty one clears the trip
            // distance and both fare lists and recentres. New lists replace the old ones, so the
            // adapter is given empty estimates. The stored destination and the estimate go too.
            case R.id.ivClearTextDestMap:
                if (!destinationAutocomplete.getText().toString().equals("")) {
                    destinationAutocomplete.setText("");
                    tripDistance = 0.0;
                    selectedFareItems = new ArrayList<>();
                    fareItems = new ArrayList<>();
                    vehicleTypeAdapter.setEstimates(fareItems, surgeActive, currencyCode);
                    vehicleTypeAdapter.notifyDataSetChanged();
                    vehicleTypeList.setAdapter(vehicleTypeAdapter);
                    moveCameraToCurrent(true);


                } if (!destinationLocationText.getText().toString().equals("")) {
                    destinationLocationText.setText("");
                    tripDistance = 0.0;
                    selectedFareItems = new ArrayList<>();
                    fareItems = new ArrayList<>();
                    vehicleTypeAdapter.setEstimates(fareItems, surgeActive, currencyCode);
                    vehicleTypeAdapter.notifyDataSetChanged();
                    vehicleTypeList.setAdapter(vehicleTypeAdapter);
                    moveCameraToCurrent(true);

                }
                // Runs whether or not either field had text, so the stored destination and the
                // fare label are cleared on every tap.
                fareLoaded = false;
                fareEstimateText.setText(getString(R.string.text_fare_est));
                activity.localStore.clearDestination();
                break;
            // Clearing the pickup recentres on the device location, which makes that the pickup
            // again and starts a lookup that refills both fields.
            case R.id.ivClearTextPickupMap:
                if (!pickupAutocomplete.getText().toString().equals("")) {
                    pickupAutocomplete.setText("");
                    moveCameraToCurrent(true);


                } if (!pickupLocationText.getText().toString().equals("")) {
                    pickupLocationText.setText("");
                    moveCameraToCurrent(true);
                }
                break;
            case R.id.cardWhereTo:
                // Request code 32 is handed to the location helper. Both outcomes recentre; on
                // failure the last known activity.location is used, and with none the camera
                // stays.
                activity.locationHelper.requestCurrentLocation(activity, 32, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        resetWhereTo();
                        moveCameraToCurrent(true);
                    }
                }, new LocationHelper.PermissionCallback() {
                    @Override
                    public void onFailure() {
                        moveCameraToCurrent(true);
                    }
                });
                break;
            case R.id.tvNote:
                showNoteDialog();
                break;
            case R.id.llFareEstimate:
                onFareEstimateClicked();
                break;
            case R.id.ivTargetLocation:
                activity.locationHelper.requestCurrentLocation(activity, 32, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {

                        moveCameraToCurrent(true);
                    }
                }, new LocationHelper.PermissionCallback() {
                    @Override
                    public void onFailure() {
                        moveCameraToCurrent(true);
                    }
                });

                break;
            case R.id.llHomeAddress:
                useHomeOrWorkAddress(true);
                break;
            case R.id.llPaymentType:
                // The dialog opens only if at least one payment method is available.
                if (activity.userSession.getCardPaymentAvailable() != 0 || activity.userSession.getCashPaymentAvailable() != 0) {
                    showPaymentTypeDialog();
                }
                break;
            case R.id.llWorkAddress:
                useHomeOrWorkAddress(false);
                break;
            default:
                break;
        }
    }

    private void resetWhereTo() {
    }

    private void openPlaceAutocomplete() {

        // An expanded list is collapsed to the selected type before the place picker opens.
        Log.d("placeautocompletsse","dasdasd "+vehicleTypeAdapter.getItemCount());
        if (vehicleTypeAdapter.getItemCount()>1)
     refreshVehicleList();

        AutocompleteFilter.Builder typeFilterBuilder = new AutocompleteFilter.Builder();
        typeFilterBuilder.setCountry("MY");
        typeFilterBuilder.setTypeFilter(1005);
        try {
            // The pick comes back under request code 64; if Play services are missing or need
            // repair, only a log entry is written.
            startActivityForResult(new PlaceAutocomplete.IntentBuilder(1)
                    .setFilter(typeFilterBuilder.build()).build(activity), 64);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e(tag, e.getStackTrace().toString());
        }
    }

    /**
     * When the adapter's getItemCount() is 1 the list is rebuilt over all server types with all fares;
     * otherwise over the selected type with its fare.
     */
    private void refreshVehicleList() {
        Log.d("adasdasd", "kfkfkfkfkf");
        Log.d("adasdasd", vehicleTypeAdapter.getItemCount() + "f");
        Log.d("adasdasd", serverVehicleTypes.size() + "f");

            if (vehicleTypeAdapter.getItemCount()==1) {
                vehicleTypeAdapter = new VehicleTypeAdapter(activity, serverVehicleTypes);
                vehicleTypeAdapter.setEstimates(fareItems, surgeActive, currencyCode);
                for (int i=0;i<fareItems.size();i++)
                {
                    Log.d("tripinfoarray+1","  "+fareItems.get(i).getEstimatedFare());
                }

            } else {
                vehicleTypeAdapter = new VehicleTypeAdapter(activity, vehicleTypes);
                vehicleTypeAdapter.setEstimates(selectedFareItems, surgeActive, currencyCode);
                for (int i=0;i<fareItems.size();i++){


                    Log.d("tripinfoarray","  "+fareItems.get(i).getEstimatedFare());
                }

            }
            // A new adapter is set, so the list redraws with the chosen rows and estimates.
            vehicleTypeAdapter.notifyDataSetChanged();
            vehicleTypeList.setAdapter(vehicleTypeAdapter);
    }

    /**
     * Copies the trip's pickup from dataManager into localStore. The destination is copied only
     * when it is non-empty, so an empty one leaves the earlier stored destination in place.
     * Clearing pendingTripCheck first makes this run once per check.
     */
    private void restoreSavedTrip() {
        pendingTripCheck = false;
        activity.localStore.setPickupLatLng(new LatLng(activity.dataManager.getSourceLatitude(), activity.dataManager.getSourceLongitude()));
        activity.localStore.setPickupAddress(activity.dataManager.getSourceAddress());
        activity.localStore.setPickupShortAddress(DialogUtils.trimAddress(activity.dataManager.getSourceAddress()));
        if (!TextUtils.isEmpty(activity.dataManager.getDestinationAddress())) {
            activity.localStore.setDestinationAddress(activity.dataManager.getDestinationAddress());
            activity.localStore.setDestinationShortAddress(DialogUtils.trimAddress(activity.dataManager.getDestinationAddress()));
        }

        refreshTripSetup();
    }

    /**
     * Fixed-fare trips go through createTrip, which first checks that a fare estimate has arrived;
     * other trips are booked at once with the fixed flag false.
     */
    private void createTripRequest() {
        pendingTripCheck = false;
        Log.d("createTrip", "debug1");
        Log.d("createTrip", "debug3");

        if (activity.dataManager.isFixedFareTrip()) {

            createTrip(false);
            Log.d("createTrip", "debug4");


        } else {

            Log.d("createTrip", "destaddress : "+ activity.localStore.getDestinationAddress());

            requestBookingNow(!TextUtils.isEmpty(activity.localStore.getDestinationAddress()), false);


        }
    }

    /**
     * Needs at least one vehicle type and a destination in the field, else a toast asks for one.
     * With an empty stored destination the fare fields are reset and the dialog opens without a
     * fare retry; with a destination any trip dialog is closed first and the dialog asks for a
     * retry. A null stored destination does nothing.
     */
    private void onFareEstimateClicked() {
        if (!vehicleTypes.isEmpty()) {
            if (!destinationAutocomplete.getText().toString().equals("")) {
                if (activity.localStore.getDestinationAddress() != null) {
                    if (activity.localStore.getDestinationAddress().isEmpty()) {
                        resetFareFields();
                        showTripInfoDialog(false, (isSurgeHourForZone(surgeStartHour,
                                surgeEndHour, activity.dataManager.getServerTime()) == 1));
                    } else {
                        if (tripDialog != null && tripDialog.isShowing()) {
                            tripDialog.dismiss();
                            tripDialog = null;
                        }
                        showTripInfoDialog(true, (isSurgeHourForZone(surgeStartHour, surgeEndHour, activity.dataManager.getServerTime()) == 1));
                    }
                }
            }

            else
            {

                DialogUtils.showToast(activity.getResources().getString(R.string.msg_add_destination_first), activity);
            }
        } else {

            DialogUtils.showToast(activity.getResources().getString(R.string.msg_no_service_type), activity);
        }
    }


    /**
     * A null location leaves pickupLatLng as it was before the lookup starts; with no point yet,
     * before the first fix, there is nothing to look up.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            pickupLatLng = new LatLng(activity.location.getLatitude(), activity.location.getLongitude());
        } catch (NullPointerException ignore) {
        }
        Log.d("asdasd", "jahsdkj");
        if (pickupLatLng != null)
            new AddressLookupTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new LatLng[]{pickupLatLng});
        mapView.onResume();
        // The root view takes focus on each resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        activity.setToolbarAlpha(255);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * true refreshes the address labels. false tears down after a future trip is booked: map state
     * reset, poll stopped, request view hidden and the stored trip addresses cleared.
     */
    public void setCurrentScreenState(boolean isPickup) {
        if (isPickup) {
            updatePickupLabels();
        } else {
            resetMapState();
            stopNearbyProviderSchedule();
            hideRequestView();
            activity.localStore.clearTripAddresses();
        }
    }

    /**
     * The check is marked pending only while the request view is hidden; the reply arrives under
     * code 17.
     */
    private void checkTripStatus() {
        JSONObject jsonObject = new JSONObject();
        if (requestViewLayout.getVisibility() == View.GONE) {
            pendingTripCheck = true;
        }
        try {
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            new ApiRequest(activity, "https://api.example/usergettripstatus", jsonObject, 17, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * On a tap every server type is deselected before the tapped one is marked, so exactly one
     * stays selected; a tap on the collapsed list is on the selected type.
     */
    private void setupVehicleRecycler() {
        vehicleTypes = new ArrayList<>();
        serverVehicleTypes = new ArrayList<>();

        vehicleTypeAdapter = new VehicleTypeAdapter(activity, vehicleTypes);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        vehicleTypeList.setLayoutManager(mLayoutManager);
        vehicleTypeList.addOnItemTouchListener(new RecyclerTouchListener(activity, vehicleTypeList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d("vehicleposition", position + "");
                // On the collapsed list the only row is at position 0, so the tap is mapped to the
                // shown type's index in serverVehicleTypes; if it is the third server type,
                // position becomes 2.
                position = vehicleTypeAdapter.getItemCount() == 1 ? serverVehicleTypes.indexOf(vehicleTypes.get(0)) : position;
                for (int i = 0; i < serverVehicleTypes.size(); i++) {
                    serverVehicleTypes.get(i).isSelected = false;
                }
                serverVehicleTypes.get(position).isSelected = true;
                // selectVehicle runs before the list collapses, so the fare and driver requests
                // already use the new type's ids.
                selectVehicle(position);
                showVehicleDetails(position,fareLoaded);
                selectedVehiclePosition = position;

            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        vehicleTypeList.setAdapter(vehicleTypeAdapter);
    }

    /**
     * Receives a row view and its adapter position from RecyclerTouchListener; long presses are
     * detected but the listener used here ignores them.
     */
    private interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    /**
     * The progress dialog opens before the JSON is built and is removed in handleBookingResponse
     * on code 10. provider_service_fees is the selected type's fare, found by its name.
     * timezone is the device's, unlike the future booking, which sends
     * dataManager's.
     */
    private void requestBookingNow(boolean isDestinationSet, boolean isFixed) {
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_request_trip), false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            // The stored destination and pickup must both be set here: only JSONException is
            // caught, so a null point throws out of this method with the progress dialog open.
            jsonObject.accumulate("d_latitude", activity.localStore.getDestinationLatLng().latitude);
            jsonObject.accumulate("d_longitude", activity.localStore.getDestinationLatLng().longitude);
            Log.d("destinationaddresssss",destinationAutocomplete.getText().toString());
            jsonObject.accumulate("destination_address", destinationAutocomplete.getText().toString());
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            jsonObject.accumulate("latitude", activity.localStore.getPickupLatLng().latitude);
            jsonObject.accumulate("longitude", activity.localStore.getPickupLatLng().longitude);
            jsonObject.accumulate("source_address", activity.localStore.getPickupAddress());
            jsonObject.accumulate("timezone", DialogUtils.getTimeZone());
            jsonObject.accumulate("payment_mode", activity.dataManager.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("is_surge_hours", isSurgeHourForZone(surgeStartHour, surgeEndHour, activity.dataManager.getServerTime()));
            jsonObject.accumulate("is_fixed_fare", isFixed);
            jsonObject.accumulate("provider_service_fees", getFareForType(vehicleCategory));
            jsonObject.accumulate("fixed_price", activity.dataManager.getEstimatedFare());
            Log.d("booking_request", "service_type_id=" + serviceTypeId + " is_fixed_fare=" + isFixed);
            new ApiRequest(activity, "https://api.example/createtrip", jsonObject, 10, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * On success status polling starts, this fragment is detached and the destination is kept in
     * dataManager. Error 464 keeps the trip id and asks to settle the pending payment, 899 expires
     * the session, and any other code is shown as an error toast. The progress dialog is removed
     * on both paths, after the parse attempt.
     */
    private void handleBookingResponse(String response) {
        if (activity.responseParser.parseCreateTrip(response)) {
            activity.startTripStatusSchedule();
            activity.detachMapFragment(this);
            activity.dataManager.setDestinationAddress(activity.localStore.getDestinationAddress());
            DialogUtils.removeProgressDialog();
        } else {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("error_code").equals("464")) {
                    tripId = object.getString("trip_id");
                    showPaymentPendingDialog();
                } else if (object.getString("error_code").equals("899")) {
                    activity.handleSessionExpired();
                } else {
                    DialogUtils.showErrorToast(object.getString("error_code"), activity);
                }
            } catch (JSONException e) {
                Logger.handleException("MapFragment", e);
            }
            DialogUtils.removeProgressDialog();
        }
    }

    /**
     * Without a destination the three destination fields are sent as empty strings. The zone comes
     * from dataManager, the surge flag is tested for start_time, and the fixed price is 0.0 unless
     * the booking is fixed. The reply arrives under code 29.
     */
    private void requestFutureBooking(boolean isDestinationSet, boolean isFixed) {
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_booking), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            if (isDestinationSet && activity.localStore.getDestinationLatLng() != null) {
                jsonObject.accumulate("d_latitude", activity.localStore.getDestinationLatLng().latitude);
                jsonObject.accumulate("d_longitude", activity.localStore.getDestinationLatLng().longitude);
                jsonObject.accumulate("destination_address", activity.localStore.getDestinationAddress());
            } else {
                jsonObject.accumulate("destination_address", "");
                jsonObject.accumulate("d_latitude", "");
                jsonObject.accumulate("d_longitude", "");
            }
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            jsonObject.accumulate("latitude", String.valueOf(activity.localStore.getPickupLatLng().latitude));
            jsonObject.accumulate("longitude", String.valueOf(activity.localStore.getPickupLatLng().longitude));
            jsonObject.accumulate("source_address", activity.localStore.getPickupAddress());
            jsonObject.accumulate("timezone", activity.dataManager.getTimeZone());
            jsonObject.accumulate("payment_mode", activity.dataManager.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("start_time", bookingStartMillis);
            jsonObject.accumulate("is_surge_hours", isSurgeHourFuture(surgeStartHour, surgeEndHour, bookingStartMillis));
            jsonObject.accumulate("is_fixed_fare", isFixed);
            jsonObject.accumulate("fixed_price", isFixed ? activity.dataManager.getEstimatedFare() : 0.0);
            new ApiRequest(activity, "https://api.example/createfuturetrip", jsonObject, 29, this, "POST");
        } catch (Exception e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * The guard checks the shown list, but the values come from serverVehicleTypes at the given
     * position. The fare estimate is requested only with a stored destination, using the last
     * distance and duration, which are 0 before any distance reply. Nearby drivers are then asked
     * for with the new type.
     */
    private void selectVehicle(int vehiclePosition) {
        if (vehicleTypes.size() > 0) {
            loadCarImage(serverVehicleTypes.get(vehiclePosition).getCarImageUrl());
            serviceTypeId = serverVehicleTypes.get(vehiclePosition).getServiceTypeId();
            typeId = serverVehicleTypes.get(vehiclePosition).getTypeId();

            vehicleCategory = serverVehicleTypes.get(vehiclePosition).getTypeName();
            waitingFee = String.valueOf(serverVehicleTypes.get(vehiclePosition).getWaitingFee());
            seatCount = serverVehicleTypes.get(vehiclePosition).getSeatCount();
            cancelFee = String.valueOf(serverVehicleTypes.get(vehiclePosition).getCancelFee());
            minFare = String.valueOf(serverVehicleTypes.get(vehiclePosition).getMinFare());
            tollFee = String.valueOf(serverVehicleTypes.get(vehiclePosition).getTollFee());
            currencyPrefix = serverVehicleTypes.get(vehiclePosition).getCurrency();
            activity.dataManager.setCurrency(currencyPrefix);
            perDistanceRate = serverVehicleTypes.get(vehiclePosition).getPricePerUnitDistance();
            vehicleName = DialogUtils.getLocalizedName(activity, serverVehicleTypes.get(vehiclePosition).getTypeName());
            perTimeRate = serverVehicleTypes.get(vehiclePosition).getPricePerTime();
            vehicleDescription = serverVehicleTypes.get(vehiclePosition).getDescription();
            surgeStartHour = serverVehicleTypes.get(vehiclePosition).getSurgeStartHour();
            surgeEndHour = serverVehicleTypes.get(vehiclePosition).getSurgeEndHour();
            surgeActive = serverVehicleTypes.get(vehiclePosition).isSurgeHours();
            currencyCode = serverVehicleTypes.get(vehiclePosition).getCurrency();
            if (!TextUtils.isEmpty(activity.localStore.getDestinationAddress())) {
                requestFareEstimate(tripDistance, tripDuration, serviceTypeId);
            }
            requestNearbyProviders(activity.localStore.getPickupLatLng());
        }


    }

    /**
     * All three lists are emptied first, so on a failed parse the list stays hidden and the poll
     * sends nothing. On success the first server type is shown, marked and selected, and the
     * payment method is set from what the session allows.
     */
    private void handleVehicleTypeResponse(String response) {
        vehicleTypes.clear();
        serverVehicleTypes.clear();
        paymentGateways.clear();
        if (activity.responseParser.parseCityTypes(response, serverVehicleTypes)) {
            activity.responseParser.parsePaymentGateways(response, paymentGateways);
            setListVisible(true);
            showVehicleDetails(0,fareLoaded);
            vehicleTypes.get(0).isSelected = true;
            selectVehicle(0);
            updatePaymentFromSettings();
        } else {
            setListVisible(false);
        }
    }

    /**
     * 0 selects card and 1 cash, each stored in dataManager and the session; any other value only
     * shows the generic label. isAdded guards getString, which needs an attached fragment.
     */
    private void setPaymentType(int paymentType) {
        if (isAdded()) {
            if (paymentType == 0) {
                paymentTypeText.setText(getString(R.string.text_card));
                paymentIcon.setImageResource(R.drawable.card_icon);
                activity.dataManager.setPaymentMode(0);
                activity.userSession.putPaymentType(0);
            } else if (paymentType == 1) {
                paymentTypeText.setText(getString(R.string.text_cash));
                paymentIcon.setImageResource(R.drawable.cash_icon);
                activity.dataManager.setPaymentMode(1);
                activity.userSession.putPaymentType(1);
            } else {
                paymentTypeText.setText(getString(R.string.text_pay_by));
                paymentIcon.setImageResource(R.drawable.card_icon);
            }
        }
    }

    /**
     * openedTripId is cleared first so the next trip-status reply may navigate again.
     */
    private void handleCancelResponse(String response) {
        try {
            openedTripId = "";
            JSONObject jObject = new JSONObject(response);
            if (jObject.getBoolean("success")) {
                activity.stopStatusPolling();
                activity.closeWaitingDialog();
                DialogUtils.removeProgressDialog();
                DialogUtils.showMessageToast(jObject.getString("message"), activity);
            } else {
                DialogUtils.removeProgressDialog();
                activity.closeWaitingDialog();
                DialogUtils.showErrorToast(jObject.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * Status 0 detaches this fragment and shows the trip screen; status 1 closes the waiting
     * dialog and shows it; status 2 first restores a pending saved trip, then opens the trip
     * screen once per trip id. On a failed parse, 899 expires the session, or an unapproved user
     * sees the admin alert.
     */
    private void handleTripStatusResponse(String response) {
        if (activity.responseParser.parseTripStatus(response)) {
            activity.startTripStatusSchedule();
            switch (activity.dataManager.getTripStatus()) {
                case 0:
                    activity.detachMapFragment(this);
                    activity.showTripFragment();
                    break;
                case 1:
                    activity.closeWaitingDialog();
                    activity.showTripFragment();
                    break;
                case 2:
                    if (pendingTripCheck) {
                        restoreSavedTrip();
                    }
                    activity.detachMapFragment(this);
                    openTripScreenOnce(activity.userSession.getTripId());
                    break;
                default:
                    break;
            }
        } else {
            pendingTripCheck = false;
            openedTripId = "";
            activity.closeWaitingDialog();
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("error_code").equals("899")) {
                    activity.handleSessionExpired();
                } else if (activity.userSession.getIsApproved() == 0) {
                    activity.showAdminAlertDialog();
                }
            } catch (Exception e) {
                Logger.handleException("MapFragment", e);
            }
        }
    }

    /**
     * If trip "A" was already opened, another status reply for "A" does nothing, while "B" opens
     * the screen and becomes the new id.
     */
    private void openTripScreenOnce(String currentTripId) {
        if (!currentTripId.equals(openedTripId)) {
            activity.showTripFragment();
            openedTripId = currentTripId;
        }
    }

    /**
     * Duration is divided by 60 for minutes (900 gives 15.0); distance and the raw duration are
     * kept and sent on to the fare estimate under code 26. A null parse result leaves everything
     * unchanged.
     */
    private void handleDistanceResponse(String response) {
        Log.d("distance_time",response+" aa");
        HashMap<String, String> responseMap = activity.responseParser.parseDistanceMatrix(response);
        if (responseMap != null) {

            String distance = responseMap.get("distance");
            String time = responseMap.get("duration");
            Double dur = Double.valueOf(time) / 60;
            Double dist = Double.valueOf(distance);
            destinationAddresses = responseMap.get("destination_addresses");
            originAddresses = responseMap.get("origin_addresses");
            String value = new DecimalFormat("##").format(dur);
            tripDistance = dist;
            tripDuration = Double.valueOf(time);
            Log.d("distance_time",tripDistance+"");
            Log.d("distance_time",tripDuration+"");
            Log.d("distance_time",serviceTypeId+"");
            requestFareEstimate(dist, Double.valueOf(time), serviceTypeId);
        }
    }

    /**
     * The ETA is the duration in minutes rounded by DecimalFormat's default half-even rule: 450
     * seconds is 7.5 and shows 8, while 390 seconds is 6.5 and shows 6.
     */
    private void handleDriverEtaResponse(String response) {
        HashMap<String, String> responseMap = activity.responseParser.parseDistanceMatrix(response);
        if (responseMap != null) {
            String distance = responseMap.get("distance");
            String time = responseMap.get("duration");
            Double dur = Double.valueOf(time) / 60;
            Log.d("timedrivereta",dur+"");
            Double dist = Double.valueOf(distance);
            destinationAddresses = responseMap.get("destination_addresses");
            originAddresses = responseMap.get("origin_addresses");
            String value = new DecimalFormat("##").format(dur);
            etaText.setText(DialogUtils.formatEta(activity, value));
        }
    }

    /**
     * On a parsed estimate the fare fields come from dataManager and the label shows the currency
     * prefix and fare. fixedPrice is read from the raw JSON only when success is true; a missing
     * key leaves the previous value. The progress dialog is removed on both paths.
     */
    private void handleFareEstimateResponse(String response) {
        Log.d("fixed_pricer",response);
        if (!TextUtils.isEmpty(response)) {
            if (activity.responseParser.parseFareEstimate(response)) {
                DialogUtils.removeProgressDialog();
                estimatedFare = String.valueOf(activity.dataManager.getEstimatedFare());
                basePrice = activity.dataManager.getBasePrice();
                fixedFareDropOption = activity.dataManager.getTripType();
                promoDiscount = String.valueOf(activity.dataManager.getPromoDiscount());
                fareEstimateText.setText(currencyPrefix + " " + estimatedFare);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        fixedPrice = object.getDouble("fixed_price");
                        Log.d("fixed_pricer", fixedPrice.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                DialogUtils.removeProgressDialog();
            }
        }
    }

    private void setListVisible(boolean visible) {
        Log.d("asdasdasd", visible + "");
        if (visible) {
            vehicleTypeList.setVisibility(View.VISIBLE);
        } else {
            vehicleTypeList.setVisibility(View.GONE);
        }
    }

    private void handleNearbyProvidersResponse(String response) {
        // Replies are ignored while the address layout is gone.
        if (!TextUtils.isEmpty(response) && mapAddressLayout.getVisibility() != View.GONE) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.optBoolean("success")) {
                    rideNowButton.setEnabled(true);
                    JSONArray providerList = object.getJSONArray("providers");
                    // The first provider's location feeds the ETA request under code 60. An empty
                    // providers array throws here before the map is cleared, so the old markers
                    // stay and the exception is logged.
                    JSONArray arrayC = providerList.getJSONObject(0).getJSONArray("providerLocation");
                    Double lat = arrayC.getDouble(0);
                    Double lng = arrayC.getDouble(1);
                    Log.d("nearbyprovssider","testdebug");
                    requestDistanceMatrix(activity.localStore.getPickupLatLng(), new LatLng(lat, lng), false);
                    // clear removes every marker, including pickup and destination, so the route
                    // markers are redrawn with keepCamera true before the new car markers are
                    // added.
                    googleMap.clear();
                    allMarkers.removeAll(providerMarkers);
                    providerMarkers.clear();
                    showRouteMarkers(activity.localStore.getPickupLatLng(), activity.localStore.getDestinationLatLng(), true);
                    int length = providerList.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject object1 = providerList.getJSONObject(i);
                        JSONArray arrayC1 = object1.getJSONArray("providerLocation");
                        Double mLat1 = arrayC1.getDouble(0);
                        Double mLon1 = arrayC1.getDouble(1);
                        LatLng latLng = new LatLng(mLat1, mLon1);
                        float bearing = (float) object1.optDouble("bearing");
                        providerMarkers.add(addNearbyProviderMarker(latLng, bearing));
                    }
                } else {
                    googleMap.clear();
                    allMarkers.removeAll(providerMarkers);
                    providerMarkers.clear();
                    showRouteMarkers(activity.localStore.getPickupLatLng(), activity.localStore.getDestinationLatLng(), true);
                    etaText.setText(getString(R.string.text_eta) +" : 0 "+ getString(R.string.text_unit_min));
                }
            } catch (JSONException e) {
                Logger.handleException("MapFragment", e);
            }
        }
    }

    /**
     * Needs a stored pickup address. The saved home or work address and point become the
     * destination, and refreshTripSetup reloads the fields and fare.
     */
    private void useHomeOrWorkAddress(boolean isHome) {
        if (TextUtils.isEmpty(activity.localStore.getPickupAddress())) {
            DialogUtils.showToast(getString(R.string.message_cant_get_current_address), activity);
        } else {
            if (isHome) {
                activity.localStore.setDestinationShortAddress(activity.localStore.getHomeShortAddress());
                activity.localStore.setDestinationAddress(activity.localStore.getHomeAddress());
                activity.localStore.setDestinationLatLng(new LatLng(activity.localStore.getHomeLatitude(), activity.localStore.getHomeLongitude()));
            } else {
                activity.localStore.setDestinationShortAddress(activity.localStore.getWorkShortAddress());
                activity.localStore.setDestinationAddress(activity.localStore.getWorkAddress());
                activity.localStore.setDestinationLatLng(new LatLng(activity.localStore.getWorkLatitude(), activity.localStore.getWorkLongitude()));
            }
            refreshTripSetup();
        }
    }

    /**
     * Handles the future-booking reply under code 29: success tears the screen down through
     * setCurrentScreenState(false), error 464 keeps the trip id and asks for the pending payment,
     * and other errors show a toast.
     */
    private void handleTripCreatedResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getBoolean("success")) {
                    DialogUtils.removeProgressDialog();
                    setCurrentScreenState(false);
                    DialogUtils.showMessageToast(object.getString("message"), activity);
                } else {
                    DialogUtils.removeProgressDialog();
                    if (object.getString("error_code").equals("464")) {
                        tripId = object.getString("trip_id");
                        showPaymentPendingDialog();
                    } else {
                        DialogUtils.showErrorToast(object.getString("error_code"), activity);
                    }
                }
            } catch (JSONException e) {
                Logger.handleException("MapFragment", e);
            }
        }
    }

    /**
     * Both paths need a stored destination and a fare-estimate reply with positive fare and base
     * price; otherwise a toast explains and bookingInProgress is cleared. The waiting mode books a
     * future trip, the other books now.
     */
    private void createTrip(boolean isWaitingMode) {
        if (!TextUtils.isEmpty(activity.localStore.getDestinationAddress())) {
            if (activity.dataManager.getEstimatedFare() > 0 && activity.dataManager.getBasePrice() > 0) {
                if (isWaitingMode) {
                    requestFutureBooking(!TextUtils.isEmpty(activity.localStore.getDestinationAddress()), true);
                } else {
                    requestBookingNow(!TextUtils.isEmpty(destinationAddresses), true);
                }
            } else {
                bookingInProgress = false;
                DialogUtils.showToast(getResources().getString(R.string.msg_eta_not_available), activity);
            }
        } else {
            bookingInProgress = false;
            DialogUtils.showToast(getResources().getString(R.string.msg_add_destination_first), activity);
        }
    }

    /**
     * The driver's name and picture go to the cancel-reason dialog only when that dialog exists.
     */
    private void handleProviderInfoResponse(String response) {
        if (activity.responseParser.parseProvider(response)) {
            if (activity.cancelReasonDialog != null)
                activity.cancelReasonDialog.setDriverName(
                        activity.dataManager.getProviderFirstName(), activity.dataManager.getProviderLastName(), activity.dataManager.getProviderPicture());
        }
    }

    /**
     * Disabling only resets the label; enabled state and alpha keep whatever they were.
     */
    private void setRideButtonState(boolean isEnable) {
        if (isEnable) {
            rideNowButton.setText(getString(R.string.text_schedule_ride) + "\n" + scheduleTime);
            rideNowButton.setEnabled(true);
            rideNowButton.setAlpha(1f);
        } else {
            rideNowButton.setText(getString(R.string.text_ride_now));
        }
    }

    /**
     * Both listener callbacks return true, so Glide does not put the result into carImageView,
     * which keeps the driver_car placeholder. The descriptor takes the loaded bitmap, or the
     * driver_car image on failure.
     */
    private void loadCarImage(String url) {
        Glide.with(activity.getApplicationContext())
                .load(url)
                .asBitmap()
                .override(activity.getResources().getInteger(R.integer.map_car_width),
                        activity.getResources().getInteger(R.integer.map_car_height))
                .placeholder(R.drawable.driver_car)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        carBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resource);
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        carBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                                DialogUtils.resourceToBitmap(activity, R.drawable.driver_car));
                        return true;
                    }
                })
                .into(carImageView);
    }

    /**
     * Stores the full address and its trimmed short form together.
     */
    private void savePickupText(String address) {
        activity.localStore.setPickupAddress(address);
        activity.localStore.setPickupShortAddress(DialogUtils.trimAddress(address));
}

    /**
     * On failure the pending-payment dialog opens again, so the user can retry or open the payment
     * screen.
     */
    private void handlePendingPaymentResponse(String response) {
        try {
            if (new JSONObject(response).getBoolean("success")) {
                DialogUtils.removeProgressDialog();
                DialogUtils.showToast(getResources().getString(R.string.text_success_paid_pending_payment), activity);
            } else {
                showPaymentPendingDialog();
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * Each reply's fares replace fareItems, and the selected type's fare goes on its row; fareLoaded
     * lets later taps swap fares.
     */
    private void handleTripInfoResponse(String response) {
        Log.d("TRIP_INFO", response);
        Log.d("TRIP_INFO", "aaaa");
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // The progress dialog closes before the fares are parsed, so a malformed fares
                // array still clears it.
                DialogUtils.removeProgressDialog();
                durationMinutes = jsonObject.getString("duration_minutes");
                distanceKm = jsonObject.getString("distance_km");
                JSONArray  fares = jsonObject.getJSONArray("fares");

                ArrayList<FareItem> fareArray = new ArrayList<>();
                for (int k = 0; k < fares.length(); k++) {
                    JSONObject fareArrayItem = fares.getJSONObject(k);
                    FareItem item = new FareItem();
                    item.setTypeId(fareArrayItem.getString("typeid"));
                    item.setCarType(fareArrayItem.getString("car_type"));
                    item.setEstimatedFare(fareArrayItem.getString("estimated_fare"));
                    item.setPricePerDistance(fareArrayItem.getString("price_per_distance"));
                    fareArray.add(item);
                }

                fareLoaded = true;
                fareItems = fareArray;
                // The shown type's server index picks its fare from fareItems, whose order is
                // taken to match serverVehicleTypes.
                showVehicleDetails(serverVehicleTypes.indexOf(vehicleTypes.get(0)), true);
                vehicleTypeAdapter.setEstimates(selectedFareItems, surgeActive, currencyCode);
                vehicleTypeAdapter.notifyDataSetChanged();
                vehicleTypeList.setAdapter(vehicleTypeAdapter);

                Log.d("distancePrissssce",fareArray.size()+" saa");
            } else {
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Log.d("jsonsssss", e.toString());

            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * A parse failure leaves the rows as they were. A non-empty address animates its row in only
     * when it was hidden; an empty one hides the row at once.
     */
    private void handleHomeAddressResponse(String response) {
        if (activity.responseParser.parseUserAddress(response)) {
            if (!TextUtils.isEmpty(activity.localStore.getHomeAddress())) {
                if (homeHidden) {
                    animateViewIn(homeAddressLayout);
                    homeHidden = false;
                }
            } else {
                homeAddressLayout.setVisibility(View.GONE);
                homeHidden = true;
            }
            if (!TextUtils.isEmpty(activity.localStore.getWorkAddress())) {
                if (workHidden) {
                    animateViewIn(workAddressLayout);
                    workHidden = false;
                }
            } else {
                workAddressLayout.setVisibility(View.GONE);
                workHidden = true;
            }
        }
    }

    /**
     * The full address and its short form are stored, and setText with filtering off keeps the
     * suggestion dropdown from opening.
     */
    private void setDestinationText(String address) {

        activity.localStore.setDestinationAddress(address);
        activity.localStore.setDestinationShortAddress(DialogUtils.trimAddress(address));
        destinationAutocomplete.setFocusable(false);
        destinationAutocomplete.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationAutocomplete.setText(address, false);
        } else {
            destinationAutocomplete.setText(address);
        }
        destinationAutocomplete.setFocusable(true);
        destinationAutocomplete.setFocusableInTouchMode(true);
    }

    /**
     * description must already be URL-encoded, as the callers do with encodeUrl; the reply arrives
     * under code 54.
     */
    private void requestGeocodeForPickup(String description) {
        String requestApi = "https://maps.googleapis.com/maps/api/geocode/json?" +
                "address=" + description + "&key=" + appPreferences.getGoogleServerKey();
        new ApiRequest(activity, requestApi, null, 54, this, "GET");
    }

    /**
     * Same request as the pickup geocode, but the reply arrives under code 63.
     */
    private void requestGeocodeForDestination(String description) {
        String requestApi = "https://maps.googleapis.com/maps/api/geocode/json?" +
                "address=" + description + "&key=" + appPreferences.getGoogleServerKey();
        new ApiRequest(activity, requestApi, null, 63, this, "GET");
    }


    /**
     * The progress dialog is removed first, whatever the reply holds; a null parse result changes
     * nothing else.
     */
    private void handlePickupGeocode(String response) {

        DialogUtils.removeProgressDialog();
        HashMap<String, String> routers = activity.responseParser.parseGeocode(response);
        if (routers != null) {
            LatLng dest = new LatLng(Double.parseDouble(routers.get("lat").toString()),
                    Double.parseDouble(routers.get("lng").toString()));
            Logger.log("AUTO_DESTINATION", dest + "");


            if (dest != null) {
                if (fromAutocomplete) {
                    fromAutocomplete = false;
                    activity.localStore.setPickupLatLng(dest);
                    String city_name = String.valueOf(routers.get("locality"));
                    String countryName = String.valueOf(routers.get("country"));
                    String state = String.valueOf(routers.get("administrative_area_level_1"));
                    if (TextUtils.isEmpty(state))
                        state = String.valueOf(routers.get("administrative_area_level_2"));
                    saveCountryCity(city_name, countryName, state);
                } else {
                    Logger.log("MapFragment", "dest=" + dest.latitude + "," + dest.longitude);
                    Log.d("dkdkdkkdkdkk", "dest=" + dest.latitude + "," + dest.longitude);
                    pendingDestination = dest;
                }
            } else {
                DialogUtils.showToast("Can't get location please drag pin to particular location.", activity);
            }
        }
    }


    /**
     * The geocoded point becomes pendingDestination and gets a marker. The distance request then
     * uses the stored destination, which onActivityResult has set to the picked place, and its
     * code-23 reply leads to the fare estimate.
     */
    private void handleDestinationGeocode(String response) {

        DialogUtils.removeProgressDialog();
        Logger.log("AUTO_DESTINATION", response);

        HashMap<String, String> routers = activity.responseParser.parseGeocode(response);
        if (routers != null) {
            LatLng dest = new LatLng(Double.parseDouble(routers.get("lat").toString()),
                    Double.parseDouble(routers.get("lng").toString()));
            Logger.log("AUTO_DESTINATION", dest + "");

            Logger.log("AUTO_DESTINATION", activity.location + "");

            if (dest != null) {

                Logger.log("MapFragment", "dest=" + dest.latitude + "," + dest.longitude);
                pendingDestination = dest;

                Log.d("dkdkdkkdkdkk2", "dest=" + dest.latitude + "," + dest.longitude);

                showDestinationMarker(dest);

                requestDistanceMatrix(activity.localStore.getPickupLatLng(), activity.localStore.getDestinationLatLng(), true);

            } else {
                DialogUtils.showToast("Can't get location please drag pin to particular location.", activity);
            }
        }
    }


    /**
     * Scales the view from nothing to full size around its centre over 500 ms; making it visible
     * after the animation starts lets it appear already scaling.
     */
    private void animateViewIn(View view) {
        Animation scaleAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF,
                .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(500);
        view.startAnimation(scaleAnimation);
        view.requestLayout();
        view.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the destination marker; the bounds take the pickup marker when there is one. The
     * destination marker is not added to allMarkers here.
     */
    private void showDestinationMarker(LatLng dest) {
        if (destinationMarker != null) destinationMarker.remove();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.destination_pin, null)));
        destinationMarker = googleMap.addMarker(new MarkerOptions().position(dest)
                .title(activity.getResources().getString(R.string.text_destination)).icon(icon));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (pickupMarker != null) builder.include(pickupMarker.getPosition());
        builder.include(destinationMarker.getPosition());
        LatLngBounds bounds = builder.build();
        // The explicit width and height let the bounds update run before the map view is laid out;
        // on a 1080-pixel-wide screen the padding is 270 pixels.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.25); // padding is a quarter of the screen width
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        googleMap.moveCamera(cu);
    }

    /**
     * A null source or destination throws on .latitude and is swallowed, so nothing is sent. true replies
     * on code 23 and leads to a fare estimate; false replies on code 60 and sets the driver ETA.
     */
    private void requestDistanceMatrix(LatLng sourceLocation, LatLng destinationLocation, boolean isReqDistance) {

        try {
            String sourceLoc = "origins=" + sourceLocation.latitude + "," + sourceLocation.longitude;
            String destLoc = "&destinations=" + destinationLocation.latitude + "," + destinationLocation.longitude + "&key=";
            String requestApi = "https://maps.googleapis.com/maps/api/distancematrix/json?" + sourceLoc + destLoc + activity.userSession.getGoogleServerKey();
            if (isReqDistance) {
                new ApiRequest(activity, requestApi, null, 23, this, "GET");
            } else {
                Log.d("driveretadebug","test");
                new ApiRequest(activity, requestApi, null, 60, this, "GET");
            }

        } catch (NullPointerException ignore) {
        }
    }

    /**
     * Moves the existing pickup marker or adds one at the stored pickup, so localStore must hold a
     * pickup point first. The marker is not added to allMarkers here.
     */
    private void updatePickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.setPosition(activity.localStore.getPickupLatLng());
        } else {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.user_pin, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(activity.localStore.getPickupLatLng())
                    .title(activity.getResources().getString(R.string.text_pick_up))
                    .icon(icon));
        }
    }

    /**
     * NO_PROVIDER_FOUND clears openedTripId so a later trip can navigate again.
     */
    public class ProviderStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                // An accepted trip closes the waiting dialog and opens the trip screen.
                case "eber.client.ACCEPTED":
                    Logger.log("Reciver", "is_accepted");
                    activity.closeWaitingDialog();
                    activity.showTripFragment();
                    break;

                case "eber.client.NO_PROVIDER_FOUND":
                    openedTripId = "";
                    activity.stopStatusPolling();
                    activity.closeWaitingDialog();
                    DialogUtils.showToast(getResources().getString(R.string.message_no_provider_found), activity);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Local broadcasts only; unregistered in onDestroyView.
     */
    private void registerProviderReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("eber.client.ACCEPTED");
        filter.addAction("eber.client.NO_PROVIDER_FOUND");
        localBroadcastManager.registerReceiver(providerReceiver, filter);
    }

    /**
     * Created on the thread that runs onActivityCreated, so requests from the 10 s poll are built there.
     * Polls only once pickupLatLng is known.
     */
    private void createStatusHandler() {
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Logger.log("MainDrawerActivity", "Check Trip Status");
                if (pickupLatLng != null) {
                    requestNearbyProviders(pickupLatLng);
                }
            }
        };
    }

    /**
     * If card is unavailable cash is chosen, even when cash is unavailable too; if only cash is
     * unavailable card is chosen; with both available the session's stored choice is used.
     */
    private void updatePaymentFromSettings() {
        if (activity.userSession.getCardPaymentAvailable() == 0) {
            setPaymentType(1);
        } else if (activity.userSession.getCashPaymentAvailable() == 0) {
            setPaymentType(0);
        } else {
            setPaymentType(activity.userSession.getPaymentType());
        }
    }

    /**
     * At most one dialog shows. Try again resends the payment; the other button opens the payment
     * screen, whose return under code 1001 also resends it.
     */
    private void showPaymentPendingDialog() {
        if (pendingPaymentDialog == null || !pendingPaymentDialog.isShowing()) {
            pendingPaymentDialog = new ConfirmDialog(activity,
                    activity.getResources().getString(R.string.text_payment_pending_title),
                    activity.getResources().getString(R.string.text_cancellation_charge_pending),
                    activity.getResources().getString(R.string.text_try_again),
                    activity.getResources().getString(R.string.text_edit_update_card)) {
                @Override
                public void onYes() {
                    retryPendingPayment();
                }

                @Override
                public void onNo() {
                    openPaymentScreen();
                }
            };
            pendingPaymentDialog.setCancelable(true);
            pendingPaymentDialog.show();
        }
    }

    private void dismissPaymentPendingDialog() {
        if (pendingPaymentDialog != null) {
            pendingPaymentDialog.dismiss();
            pendingPaymentDialog = null;
        }
    }

    /**
     * The dialog is closed first, then the trip id from the last 464 reply is sent; the reply
     * arrives under code 55.
     */
    private void retryPendingPayment() {
        dismissPaymentPendingDialog();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.userSession.getUserId());
            jsonObject.accumulate("token", activity.userSession.getSessionToken());
            jsonObject.accumulate("trip_id", tripId);
            DialogUtils.showProgressDialog(activity, "Tring again", false, null);
            new ApiRequest(activity, "https://api.example/pay_pending_payment", jsonObject, 55, this, "POST");
        } catch (Exception e) {
            Logger.handleException("MapFragment", e);
        }
    }

    /**
     * Starts the payment screen with the invoice flag; returning under code 1001 retries the
     * payment whatever the result.
     */
    private void openPaymentScreen() {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("is_from_invoice", true);
        startActivityForResult(intent, 1001);
    }

    /**
     * Clears the fare fields used when the fare dialog opens without a stored destination;
     * estimatedFare takes defaultFare.
     */
    private void resetFareFields() {
        destinationAddresses = "";
        promoDiscount = "0";
        basePrice = 0;
        estimatedFare = defaultFare;
    }

    /**
     * Only a city different from lastCity clears the map, empties the shown list and requests that
     * city's types. The poll is then started, which does nothing if it already runs.
     */
    private void updateSourceAddress() {
        if (!TextUtils.equals(lastCity, activity.localStore.getCity())) {
            googleMap.clear();
            vehicleTypes.clear();
            requestVehicleTypes(activity.localStore.getCountry(), activity.localStore.getCity(),
                    activity.localStore.getPickupLatLng().latitude, activity.localStore.getPickupLatLng().longitude, activity.localStore.getSubAdminArea());
            lastCity = activity.localStore.getCity();
        }
        tripSetupDone = true;
        startNearbyProviderSchedule();
    }

    /**
     * Order matters: a new city is handled first, then the fields and pickupLatLng are refilled
     * from localStore. When a new city has just emptied vehicleTypes, refreshFareEstimate finds
     * the list empty and sends nothing, so the fare waits for a later trigger.
     */
    private void refreshTripSetup() {
        updateSourceAddress();
        updateAddressFields();
        pickupLatLng = activity.localStore.getPickupLatLng();
        Log.d("akajsd",activity.localStore.getDestinationLatLng()+" aa");
        setCurrentScreenState(true);
        refreshFareEstimate();
    }
}
