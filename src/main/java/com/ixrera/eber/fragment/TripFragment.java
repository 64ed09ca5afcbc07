/*
 * Runs the rider's ongoing-trip screen. It polls the server for the trip's status, the provider's
 * position and the travelled path, and shows each reply on a Google map and in the driver and
 * payment panels. Each server call goes through ApiRequest with a numeric request code, and
 * onResponse passes the reply to its handler by that code. A local broadcast receiver, active
 * between onStart and onStop, turns each status push into a new status fetch. onTripStatus then
 * refreshes the panels, asks for the provider's position and passes the status to
 * onTripStatusChanged, which moves the tripStatus field forward so each stage's dialog and sound
 * fires once. Nothing is drawn until onMapReady has set googleMap, and onActivityCreated must
 * first create routePoints, the receiver and the sound pool that later handlers use.
 */
package com.ixrera.eber.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrera.R;
import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.CustomEventMapView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.components.NotificationDialog;
import com.ixrera.eber.components.VerifyPasswordDialog;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.route.RouteDrawer;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LatLngInterpolator;
import com.ixrera.eber.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three interfaces bring map readiness, activity location updates, which are ignored, and
 * route polylines from RouteDrawer. onClick and onResponse are overrides, so this fragment is
 * passed both as the click listener for its views and as the callback for every ApiRequest it
 * starts.
 */
public class TripFragment extends BaseFragment implements OnMapReadyCallback, MainDrawerActivity.LocationCallback, RouteDrawer.RouteListener {

    /**
     * Static and public, so one flag is shared by every instance of this class. A move over
     * mapTouchLayout sets it, and a lift or any camera idle clears it. While it is set,
     * onCameraIdle skips the reverse-geocode lookup for the destination picker.
     */
    public static boolean touchingMap = false;
    private CustomEventMapView tripMapView;
    private ImageView driverPhoto;
    private ImageView callDriverButton;
    private ImageView etaShareIcon;
    private ImageView clearDestinationButton;
    private ImageView driverCarImage;
    private ImageView targetLocationIcon;
    private ImageButton cardButton;
    private ImageButton cashButton;
    private ImageButton promoButton;
    private LinearLayout carAndTimeLayout;
    private LinearLayout cashPaymentLayout;
    private LinearLayout cardPaymentLayout;
    private LinearLayout tripNoLayout;
    private LinearLayout waitTimeLayout;
    private LinearLayout destinationLayout;
    private LinearLayout driverDetailLayout;
    private FrameLayout selectPaymentLayout;
    private FrameLayout mapTouchLayout;
    private TripStatusReceiver statusReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private RouteDrawer routeDrawer;
    private MyFontTextViewMedium driverNameText;
    private MyFontTextView carNumberText;
    private MyFontTextView carModelText;
    private MyFontTextViewMedium totalDistanceLabel;
    private MyFontTextViewMedium totalTimeLabel;
    private MyFontTextViewMedium waitTimeLabel;
    private MyFontTextView waitTimeValue;
    private MyFontTextView tripNumberText;
    private MyFontTextView pickupAddressText;
    private MyFontTextView pickupAddressSummary;
    private MyFontTextView destinationText;
    private MyFontTextView destinationSummary;
    private MyFontTextView paymentTypeText;
    private MyFontButton destinationConfirmButton;
    private GoogleMap googleMap;
    private ImageView destinationSelectIcon;
    private ImageView paymentSelectIcon;
    /**
     * Holds the provider's travelled path. initRouteStyle replaces it on each path reply,
     * onGoogleMapPath fills it with the server's stored trip points, and updateProviderPath
     * appends live positions and draws it.
     */
    private PolylineOptions routeOptions;
    /**
     * The planned route last drawn from RouteDrawer. It is kept so the next onRouteReady can
     * remove it before adding its replacement, which leaves one planned route on the map.
     */
    private Polyline routePolyline;
    private ImageView destinationLocationIcon;
    private Spinner paymentSpinner;
    private MyFontTextView tipTimerText;
    private Dialog tipDialog;
    /**
     * The points the camera fits: the provider, then either the pickup or the destination.
     * updateMarkers rebuilds it on each location reply, and the target button zooms to it.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * Cleared while an ETA share is under way, so repeated taps on the share icon do nothing until
     * the reply, a refusal or the chooser sets it again.
     */
    private boolean etaShareEnabled = true;
    /**
     * This is the status the fragment is waiting to handle next, not the last status it saw. Each
     * handler moves it one step ahead (onProviderStarted to 4, onProviderArrived to 6,
     * onTripStarted to 9). Because onTripStatusChanged only acts when the server status has
     * reached it, each handler runs once per trip.
     */
    private int tripStatus;
    /**
     * Created by the first location reply, then animated on each later one. clearMap sets it to
     * null so the next reply creates a fresh marker on the cleared map.
     */
    private Marker providerMarker;
    private Marker pickupMarker;
    private LatLng pickupLatLng;
    private LatLng destinationLatLng;
    /**
     * The camera target at the last idle while the destination picker was open. The confirm button
     * posts it as the new destination and ignores taps while it is null.
     */
    private LatLng confirmLatLng;
    /**
     * Makes sure tripStatus is seeded from the server only once, by the first status reply whose
     * status is 1 or more. After that only the stage handlers move it.
     */
    private boolean statusInitialized = false;
    private String placeholderText = "";
    /**
     * cityName and countryName are filled by CountryLookupTask and sent with a promo code. They
     * stay null until that lookup finishes, and the lookup only runs when the activity already has
     * a location.
     */
    private String cityName;
    /**
     * Set from the trip's unit on every status reply. It is appended to the distance figures shown
     * after the trip starts.
     */
    private String distanceUnit;
    private String countryName;
    /**
     * The full text of the last reverse-geocoded address under the picker pin. setDestination
     * sends it along with the coordinates, so it stays empty until a lookup has succeeded.
     */
    private String destinationAddress = "";
    private LatLng providerLatLng;
    /**
     * While set, the next location reply turns and moves the camera through rotateCamera. A
     * finished rotation clears it, and later replies then pan with moveCameraToProvider instead.
     * Tapping the target button or setting a destination sets it again.
     */
    private boolean cameraFollowing = true;
    /**
     * The provider icon's rotation is providerBearing minus cameraBearing. For example, a provider
     * bearing of 120 with a camera heading of 90 gives a marker rotation of 30.
     */
    private float providerBearing = 0.0F;
    private float cameraBearing = 0.0F;
    private boolean paymentPanelOpen;
    /**
     * Set once a path reply has been processed, and cleared by clearMap. updateProviderPath only
     * appends live points while it is set, so points are never added to a path that was not
     * loaded.
     */
    private boolean routeLoaded;
    /**
     * The one stage dialog. showWaitingDialog reuses it while it is showing, so changes in stage
     * update its message instead of stacking dialogs.
     */
    private NotificationDialog statusDialog;
    private Dialog invoiceDialog;
    private VerifyPasswordDialog promoDialog;
    /**
     * waitTimer counts the waiting time after the provider arrives. waitTimerRunning keeps a
     * second timer from starting, and lets stopWaitTimer and onFinish know whether one is active.
     */
    private CountDownTimer waitTimer;
    /**
     * The tip dialog's countdown. It is stored here as well as in a local so dismissTipDialog can
     * cancel it from outside the dialog.
     */
    private CountDownTimer tipTimer;
    private boolean waitTimerRunning;
    private ConfirmDialog sosDialog;
    /**
     * Built with a single stream, so only one clip can sound at a time. The two sample ids below
     * are the values load returns, and the stop methods replace them by loading again.
     */
    private SoundPool soundPool;
    private int bulletinSoundId;
    private int driverArrivedSoundId;
    /** The stream of the clip playing, as play returns it; stop takes this, not a sample id. */
    private int soundStreamId;
    /**
     * Set by the load listener when any sample finishes loading. The play methods do nothing
     * before that.
     */
    private boolean soundLoaded;
    /**
     * Blocks a second clip while one is flagged as playing. Only the stop methods clear it, and
     * onTripStatus calls stopBulletin on every reply, so each status refresh frees it for the next
     * stage's clip.
     */
    private boolean soundPlaying;
    private Marker destinationMarker;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here. Listeners, the map and the sounds are set up later in onActivityCreated,
        // once the activity is available.
        View view = inflater.inflate(R.layout.fragment_trip, container, false);
        destinationLayout = (LinearLayout) view.findViewById(R.id.llDestination);
        driverNameText = (MyFontTextViewMedium) view.findViewById(R.id.tvDriverName);
        carNumberText = (MyFontTextView) view.findViewById(R.id.tvCarNumber);
        carModelText = (MyFontTextView) view.findViewById(R.id.tvCarModal);
        callDriverButton = (ImageView) view.findViewById(R.id.btnCallDriver);
        driverPhoto = (ImageView) view.findViewById(R.id.ivDriverPhoto);
        tripMapView = (CustomEventMapView) view.findViewById(R.id.tripMapView);
        cardPaymentLayout = (LinearLayout) view.findViewById(R.id.llMapCard);
        cashPaymentLayout = (LinearLayout) view.findViewById(R.id.llMapCash);
        destinationText = (MyFontTextView) view.findViewById(R.id.acDestinationTrip);
        destinationSummary = (MyFontTextView) view.findViewById(R.id.acDestinationTrip2);
        pickupAddressText = (MyFontTextView) view.findViewById(R.id.tvMapPickupAddress);
        pickupAddressSummary = (MyFontTextView) view.findViewById(R.id.tvMapPickupAddress2);
        clearDestinationButton = (ImageView) view.findViewById(R.id.ivClearTextDestMap);
        totalDistanceLabel = (MyFontTextViewMedium) view.findViewById(R.id.tvLabelPlateNo);
        totalTimeLabel = (MyFontTextViewMedium) view.findViewById(R.id.tvLabelCarId);
        destinationLocationIcon = (ImageView) view.findViewById(R.id.ivTripDestinationLocation);
        destinationConfirmButton = (MyFontButton) view.findViewById(R.id.btnTripDestinationConfirm);
        destinationSelectIcon = (ImageView) view.findViewById(R.id.ivSelectDestination);
        driverDetailLayout = (LinearLayout) view.findViewById(R.id.llDriverDetail);
        cardButton = (ImageButton) view.findViewById(R.id.ivBtnCard);
        cashButton = (ImageButton) view.findViewById(R.id.ivBtnCash);
        paymentSelectIcon = (ImageView) view.findViewById(R.id.ivSelectPayment);
        paymentTypeText = (MyFontTextView) view.findViewById(R.id.tvSelectPayment);
        selectPaymentLayout = (FrameLayout) view.findViewById(R.id.llSelectPayment);
        promoButton = (ImageButton) view.findViewById(R.id.ivBtnPromo);
        targetLocationIcon = (ImageView) view.findViewById(R.id.ivTripTargetLocation);
        tripNumberText = (MyFontTextView) view.findViewById(R.id.tvTripNumber);
        waitTimeLayout = (LinearLayout) view.findViewById(R.id.llWaitTime);
        carAndTimeLayout = (LinearLayout) view.findViewById(R.id.llCarAndTimeDetail);
        tripNoLayout = (LinearLayout) view.findViewById(R.id.llTripNo);
        waitTimeLabel = (MyFontTextViewMedium) view.findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = (MyFontTextView) view.findViewById(R.id.tvWaitTimeValue);
        etaShareIcon = (ImageView) view.findViewById(R.id.ivEtaShare);
        paymentSpinner = (Spinner) view.findViewById(R.id.tripPaymentSpinner);
        mapTouchLayout = (FrameLayout) view.findViewById(R.id.mapTripFrameLayout);
        driverCarImage = (ImageView) view.findViewById(R.id.ivDriverCar);
        return view;
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Does nothing
    }

    /**
     * Listeners are set here because setupMapListeners needs googleMap. Location updates start
     * here on first load, and onStart restarts them only once the map already exists. Until this
     * runs, onTripStatus treats status replies as failures, because it checks googleMap.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Logger.log("tripFragment", "GoogleMapReady");
        googleMap = map;
        setupMapListeners();
        activity.startLocationUpdates();
    }

    /**
     * RouteDrawer calls this with a planned route. A null result leaves the current route on the
     * map, and a new one replaces it.
     */
    @Override
    public void onRouteReady(PolylineOptions options) {
        if (options != null) {
            if (routePolyline != null) routePolyline.remove();
            routePolyline = googleMap.addPolyline(options);
        }
    }

    /**
     * Sends the tip, which is 0 when the rider cancels or the 30-second timer runs out. The reply
     * comes back as code 50 to onPaymentResult, which removes the progress dialog and ends the
     * trip on success.
     */
    private void payTip(double tip) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("trip_id", activity.userSession.getTripId());
            params.accumulate("tip_amount", tip);
            DialogUtils.showProgressDialog(activity, "", false, null);
            new ApiRequest(activity, "https://api.taxi.example/pay_payment", params, 50, this, "POST");
        } catch (JSONException ex) {
            Logger.handleException("MainDrawerActivity", ex);
        }
    }

    /**
     * Runs only when a target exists and cameraFollowing is set. It keeps the current zoom and
     * tilt, and turns and moves over 3000 ms. cameraBearing is recorded before the animation
     * starts, so the marker rotation uses the new heading even if the animation is cancelled.
     */
    private void rotateCamera(float bearing, LatLng moveTo) {
        if (moveTo != null && cameraFollowing) {
            cameraBearing = bearing;
            Logger.log("CAMERA_BEARING", String.valueOf(cameraBearing));
            CameraPosition cameraPosition = CameraPosition.builder(googleMap.getCameraPosition())
                    .bearing(bearing)
                    .target(moveTo)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    Logger.log("CAMERA", "FINISH");
                    // A finished rotation hands camera movement to moveCameraToProvider in
                    // updateMarkers. A cancelled one leaves the flag set, so the next location
                    // reply tries the rotation again.
                    cameraFollowing = false;
                }

                @Override
                public void onCancel() {
                    Logger.log("CAMERA", "cancelling camera");
                }
            });
        }
    }

    /**
     * dest must not be null, because its coordinates are read directly. The reply, code 33, goes
     * to onDestinationSet, which draws the new route and asks for a fresh status.
     */
    private void setDestination(LatLng dest) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", activity.userSession.getTripId());
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("d_latitude", dest.latitude);
            params.accumulate("d_longitude", dest.longitude);
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("destination_address", destinationAddress);
            new ApiRequest(activity, "https://api.taxi.example/usersetdestination", params, 33, this, "POST");
            DialogUtils.showProgressDialog(activity, activity.getString(R.string.msg_waiting_for_update_destination), false, null);
        } catch (JSONException ex) {
            Logger.handleException("MapFragment", ex);
        }
    }

    /**
     * Does nothing while the destination picker is open, so live updates do not move the map under
     * the pin. The parameters shadow the fields of the same names. The first call creates the
     * provider and pickup markers and fits the camera once. Later calls animate the provider
     * marker and reuse the rest. For example, at server status 2 routePoints becomes [provider,
     * pickup], and at status 4 with a destination it becomes [provider, destination].
     */
    private void updateMarkers(LatLng providerLatLng, LatLng pickupLatLng, LatLng destLatLng, float rotation) {
        boolean fitMarkers = false;
        if (providerLatLng != null && destinationConfirmButton.getVisibility() == View.GONE) {
            // routePoints must already exist. It is created in onActivityCreated, before any location
            // reply can arrive.
            routePoints.clear();
            if (providerMarker == null) {
                BitmapDescriptor providerBitmap = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(driverCarImage.getDrawable()));
                providerMarker = googleMap.addMarker(new MarkerOptions().position(providerLatLng).icon(providerBitmap).rotation(rotation));
                providerMarker.setAnchor(0.5F, 0.5F);
            } else {
                // The icon is rebuilt on every update because the car image view may have been
                // reloaded by Glide since the last reply.
                providerMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(driverCarImage.getDrawable())));
                animateMarker(providerMarker, providerLatLng, new LatLngInterpolator.Spherical(), rotation);
                // While cameraFollowing is set, rotateCamera has already moved the camera for this
                // reply, so panning happens only after a rotation has finished.
                if (!cameraFollowing)
                    moveCameraToProvider(providerLatLng);
            }
            routePoints.add(providerLatLng);
            if (pickupMarker == null) {
                BitmapDescriptor pickupIcon = BitmapDescriptorFactory.fromBitmap(DialogUtils.resourceToBitmap(activity, R.drawable.user_pin));
                pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickupLatLng).icon(pickupIcon));
                fitMarkers = true;
            }
            if (destLatLng != null) {
                if (destinationMarker == null) {
                    addDestinationMarker(destLatLng);
                } else {
                    destinationMarker.setPosition(destLatLng);
                }
            }
            // This uses the server's status from dataManager, not the tripStatus field. If the
            // status is 4 or 6 and no destination is known, the list holds only the provider.
            if (activity.dataManager.getTripStatus() == 4 || activity.dataManager.getTripStatus() == 6) {
                if (destLatLng != null) {
                    routePoints.add(destLatLng);
                }
            } else {
                routePoints.add(pickupLatLng);
            }
            // fitMarkers is set only when the pickup marker was just created, so the camera jumps
            // to the whole route once, after a start or a clearMap. moveCamera with bounds can
            // throw while the map view has no size yet, so the call is guarded.
            if (fitMarkers) {
                try {
                    zoomToRoute(false, routePoints);
                } catch (Exception e) {
                    Logger.handleException("tripFragment", e);
                }
            }
        }
    }

    /**
     * Moves the marker from its current position to finalPosition over 3000 ms, posting a frame
     * about every 16 ms on the Handler of the calling thread. Progress t is the elapsed time
     * divided by 3000, and the accelerate-decelerate curve turns it into the fraction for
     * LatLngInterpolator. For example, at 1500 ms t is 0.5, the curve also gives 0.5, and the
     * marker sits halfway. Posting stops on the first frame where t reaches 1.
     */
    private void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final float rotation) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                marker.setRotation(rotation);
                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Fits the camera around every point with 180 px of padding. With driverView set the camera
     * animates, as for the target button. Otherwise it jumps, as for the first fit.
     * LatLngBounds.Builder.build throws when no point was included, so callers pass a list that is
     * not empty.
     */
    private void zoomToRoute(boolean driverView, ArrayList<LatLng> geoCoords) {
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0, len = geoCoords.size(); i < len; i++) {
            bounds.include(geoCoords.get(i));
        }
        LatLngBounds area = bounds.build();
        int padding = 180;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(area, padding);
        if (driverView) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Gives each path reply a new, empty polyline with the route color and a width of 15 px, so
     * points from an earlier reply are not carried over.
     */
    private void initRouteStyle() {
        routeOptions = new PolylineOptions();
        routeOptions.color(android.support.v4.content.res.ResourcesCompat.getColor(activity.getResources(), R.color.color_app_red_path, null));
        routeOptions.width(15.0F);
    }

    /**
     * googleMap.clear removes every marker and polyline, so the marker references are set to null
     * so the next location reply recreates them. routeLoaded is cleared so live points are not
     * appended until the path has been fetched again.
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            routeLoaded = false;
            providerMarker = null;
            destinationMarker = null;
            pickupMarker = null;
        }
    }

    /**
     * Does nothing unless the timer is running, so calls from onStop and onTripStarted can overlap
     * without effect. Hiding the wait row also brings back the trip-number and car rows.
     */
    private void stopWaitTimer() {
        Logger.log("WaitTimeCountDownTimerStart", "Stop");
        if (waitTimerRunning) {
            setWaitTimeVisible(false);
            waitTimerRunning = false;
            waitTimer.cancel();
        }
    }

    /**
     * Shows at most one tip dialog at a time. The dialog can't be dismissed with back and lasts up
     * to 30 seconds. Each tick writes the seconds left into the timer label, and expiry sends a
     * tip of 0. For trip types 11 to 13 the fixed total is shown as the tip basis, and otherwise
     * the plain total.
     */
    private void showTipDialog() { //show give tip dialog
        if (tipDialog == null || !tipDialog.isShowing()) {
            // The timer is stored both in tipTimer, for dismissTipDialog, and in a final local the
            // button handlers can reach.
            final CountDownTimer countDownTimer = tipTimer = new CountDownTimer(30000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String time = (millisUntilFinished / 1000L) + "s";
                    if (tipDialog != null) {
                        tipTimerText.setText(time);
                    }
                }

                @Override
                public void onFinish() {
                    payTip(0D);
                }
            };
            tipDialog = new Dialog(activity);
            tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tipDialog.setContentView(R.layout.dialog_give_a_tip);
            MyFontTextView tipNumber = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipTotal);
            MyFontTextView tipPromoBonus = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPromoBonusValue);
            MyFontTextView tipReferralBonus = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipReferralBonusValue);
            MyFontTextView tipPayments = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPayments);
            tipTimerText = (MyFontTextView) tipDialog.findViewById(R.id.tvTipTimer);
            MyFontEdittextView tipValue = (MyFontEdittextView) tipDialog.findViewById(R.id.etTipAmount);

            tipPayments.setText(String.valueOf(activity.dataManager.getPaymentTotal()));
            tipPromoBonus.setText(String.valueOf(activity.dataManager.getPromoBonus()));
            tipReferralBonus.setText(String.valueOf(activity.dataManager.getReferralBonus()));
            switch (activity.dataManager.getTripType()) {
                case 11:
                case 12:
                case 13:
                    tipNumber.setText(String.valueOf(activity.dataManager.getFixedTotal()));
                    break;
                default:
                    tipNumber.setText(String.valueOf(activity.dataManager.getTotal()));
            }
            tipDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    countDownTimer.cancel();
                    payTip(0D);
                }
            });
            // Apply stops the timer first and then sends the parsed amount, for example "2.5" as
            // 2.5. An empty or unparsable entry shows the enter-amount toast and sends nothing.
            tipDialog.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    countDownTimer.cancel();
                    String amount = tipValue.getText().toString();
                    if (!TextUtils.isEmpty(amount)) {
                        try {
                            payTip(Double.valueOf(amount));
                        } catch (NumberFormatException e) {
                            DialogUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                        }
                    } else {
                        DialogUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                    }
                }
            });
            // The dialog is widened to full screen width after its content is set and before it is
            // shown.
            WindowManager.LayoutParams attributes = tipDialog.getWindow().getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            tipDialog.getWindow().setAttributes(attributes);
            tipDialog.setCancelable(false);
            tipDialog.show();
            countDownTimer.start();
        }
    }

    /**
     * Cancels the countdown before dismissing, so expiry can't send a tip of 0 after the dialog is
     * gone. The reference is set to null so the next showTipDialog builds a new dialog.
     */
    private void dismissTipDialog() {
        if (tipTimer != null) tipTimer.cancel();
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
    }

    private void submitInvoice() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("trip_id", activity.userSession.getTripId());
            DialogUtils.showProgressDialog(activity, "Submit invoice", false, null);
            new ApiRequest(activity, "https://api.taxi.example/user_submit_invoice", params, 56, this, "POST");
        } catch (JSONException ex) {
            Logger.handleException("InvoiceFragment", ex);
        }

    }

    /**
     * Fills the driver panel from provider data that onProviderInfo has parsed into dataManager.
     * The photo is center-cropped to 200 by 200, with the ellipse drawable as both placeholder and
     * error image.
     */
    private void updateDriverInfo() {
        Log.d("providerdataadasd", activity.dataManager.getProviderFirstName());
        driverNameText.setText(activity.dataManager.getProviderFirstName() + " " + activity.dataManager.getProviderLastName());
        Glide.with(activity).load(activity.dataManager.getProviderPicture()).centerCrop().override(200, 200).placeholder(R.drawable.ellipse).error(R.drawable.ellipse).dontAnimate().into(driverPhoto);
        carModelText.setText(activity.dataManager.getCarModel());
        carNumberText.setText(activity.dataManager.getCarNumber());
    }

    /**
     * Shows the started message and plays the bulletin clip. Moving tripStatus to 4 makes the
     * arrival handler the next one to fire.
     */
    private void onProviderStarted() {
        tripStatus = 4;
        showWaitingDialog(activity.getResources().getString(R.string.text_driver_started));
        playBulletin();
        dismissInvoiceDialog();
    }

    /**
     * Plays the arrival clip instead of the bulletin and asks for the stored path, which is only
     * requested when path drawing is on.
     */
    private void onProviderArrived() {
        tripStatus = 6;
        showWaitingDialog(activity.getResources().getString(R.string.text_driver_arrvied));
        playDriverArrived();
        fetchGoogleMapPath();
        dismissInvoiceDialog();
    }

    /**
     * The wait timer and the arrival clip are stopped first. Because the play methods do nothing
     * while soundPlaying is set, the bulletin could not sound otherwise. The car model and number
     * views are then reused for elapsed time and distance, starting at 0, and onProviderLatLng
     * updates them while the server status is 6.
     */
    private void onTripStarted() {
        stopWaitTimer();
        stopDriverArrived();
        tripStatus = 9;
        activity.actionButton.setVisibility(View.GONE);
        showWaitingDialog(activity.getResources().getString(R.string.text_trip_started));
        playBulletin();

        totalTimeLabel.setText(activity.getResources().getString(R.string.text_total_time));
        totalDistanceLabel.setText(activity.getResources().getString(R.string.text_total_distance));
        carModelText.setText("0 " + activity.getResources().getString(R.string.text_unit_mins));
        carNumberText.setText("0 " + distanceUnit);
        fetchGoogleMapPath();
        dismissInvoiceDialog();
    }

    /**
     * If the invoice is already submitted, this goes straight back to the map. Otherwise it clears
     * local trip data and the tip dialog first, then opens the invoice, whose submit leads to the
     * feedback screen.
     */
    private void onTripEnded() {
        if (activity.dataManager.getIsInvoiceSubmitted() == 1) {
            dismissWaitingDialog();
            activity.showMapFragment();
        } else {
            dismissWaitingDialog();
            activity.clearTripData();
            dismissTipDialog();
            activity.showInvoiceFragment();
        }
    }

    /**
     * Opening the picker removes the destination pin and zooms to the destination at level 15, but
     * only when a pin exists. Closing it shows the pin again at destinationLatLng, through
     * addDestinationMarker.
     */
    private void toggleDestinationPanel() {
        if (destinationConfirmButton.getVisibility() == View.GONE) {
            if (destinationMarker != null) {
                destinationMarker.remove();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(destinationLatLng)
                        .zoom(15.0F).build())
                ); //Zoom to destlatlng
            }
            togglePanels(true);
        } else {
            togglePanels(false);
            if (destinationLatLng != null) {
                addDestinationMarker(destinationLatLng);
            }
        }
    }

    /**
     * Offers only the option that is not chosen now. When the label reads card, the cash option
     * slides in, and otherwise the card option does. The label text is compared with the card
     * string to decide.
     */
    private void togglePaymentPanel() {
        if (!paymentPanelOpen) {
            if (paymentTypeText.getText().toString().equals(activity.getResources().getString(R.string.text_card))) {
                cashPaymentLayout.setVisibility(View.VISIBLE);
                Animation animSlideDown = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cashPaymentLayout.startAnimation(animSlideDown);
            } else {
                cardPaymentLayout.setVisibility(View.VISIBLE);
                Animation animSlideDown = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cardPaymentLayout.startAnimation(animSlideDown);
            }
            paymentPanelOpen = true;
        } else {
            hidePaymentPanel();
        }
    }

    /**
     * An ETA can be shared only while the server status is 6 and a destination is known. The
     * travel time comes from a Distance Matrix request from pickup to destination (reply code 23).
     * Both refusal branches show a toast and re-enable the share icon.
     */
    private void shareEta() {
        etaShareEnabled = false;
        if (activity.dataManager.getTripStatus() == 6) {
            if (destinationLatLng != null) {
                fetchDistanceMatrix(pickupLatLng, destinationLatLng);
            } else {
                etaShareEnabled = true;
                DialogUtils.showToast(activity.getResources().getString(R.string.msg_with_out_destination_eta_not_share), activity);
            }
        } else {
            etaShareEnabled = true;
            DialogUtils.showToast(activity.getResources().getString(R.string.msg_share_et_after_trip_start), activity);
        }
    }

    private void setupMapListeners() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // Looks up the address under the pin while the destination is being picked and the map is not touched
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (touchingMap == false) {
                    if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                        confirmLatLng = googleMap.getCameraPosition().target;
                        // Lookups run one after another on AsyncTask's serial executor, off the UI
                        // thread, so the last move's address lands last.
                        new AddressLookupTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new LatLng[]{googleMap.getCameraPosition().target});
                    }
                }
                // Cleared after every idle, whether or not a lookup ran, so a flag left set by a
                // drag affects one idle at most.
                setTouching(false);
            }
        });
    }

    /**
     * The reply (code 45) goes to onEmergencyContacts, which counts down before the SOS text is sent.
     */
    private void fetchEmergencyContacts() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            new ApiRequest(activity, "https://api.taxi.example/get_emergency_contact_list", params, 45, this, "POST");
            DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * The reply, code 25, goes to onProviderLocation's handler onProviderLatLng. It is requested
     * once per handled status reply, so the provider's position refreshes whenever the status is
     * fetched, on start and on each push. No progress dialog is shown for it.
     */
    private void fetchProviderLocation() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("provider_id", activity.dataManager.getProviderId());
            params.accumulate("trip_id", activity.userSession.getTripId());
            new ApiRequest(activity, "https://api.taxi.example/getproviderlatlong", params, 25, this, "POST");
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Also stops the bulletin clip, but only when the dialog was showing. This is how closing the
     * dialog or ending the trip silences the stage sound.
     */
    private void dismissWaitingDialog() {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
            stopBulletin();
        }
    }

    private void dismissInvoiceDialog() {
        if (invoiceDialog != null) {
            invoiceDialog.dismiss();
            invoiceDialog = null;
        }
    }

    /**
     * Replaces the promo icon with a check mark and stops it taking taps. It runs after a promo is
     * accepted, and on every status reply whose promo state is 1.
     */
    private void disablePromoField() {
        promoButton.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.check_promo, null));
        promoButton.setClickable(false);
    }

    /**
     * Plays the slide-in on whichever option is visible, then hides both 300 ms later so the
     * animation can run first. paymentPanelOpen is cleared at once, not when they hide.
     */
    private void hidePaymentPanel() {
        if (cashPaymentLayout.getVisibility() == View.VISIBLE) {
            Animation animSlideUp = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cashPaymentLayout.startAnimation(animSlideUp);
        } else {
            Animation animSlideUp = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cardPaymentLayout.startAnimation(animSlideUp);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardPaymentLayout.setVisibility(View.GONE);
                cashPaymentLayout.setVisibility(View.GONE);
            }
        }, 300);
        paymentPanelOpen = false;
    }

    /**
     * Reuses VerifyPasswordDialog as a promo entry box, with capital-letter text input. Its
     * enable-password callback applies the code, and an empty entry shows a toast with the dialog
     * left open. onPromoResult closes the dialog only on success.
     */
    private void showPromoDialog() {
        promoDialog = new VerifyPasswordDialog(activity, activity.getResources().getString(R.string.text_promo_apply), activity.getResources().getString(R.string.text_apply), activity.getResources().getString(R.string.text_cancel),
                activity.getResources().getString(R.string.text_enter_promo_hint), false) {
            @Override
            public void onEnablePassword(EditText passwordField) {
                String promo = passwordField.getText().toString();
                if (!promo.isEmpty()) {
                    applyPromoCode(promo);
                } else {
                    DialogUtils.showToast(activity.getResources().getString(R.string.text_enter_promo_code), activity);
                }
            }

            @Override
            public void onForgotPassword() {

            }

            @Override
            public void onDisablePassword() {
                dismiss();
            }
        };
        promoDialog.setPasswordInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoDialog.show();
    }

    /**
     * Sends the city and country found by CountryLookupTask along with the code, together with the
     * trip and session. The reply, code 27, goes to onPromoResult.
     */
    private void applyPromoCode(String promoCode) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("promocode", promoCode);
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("country", countryName);
            params.accumulate("city", cityName);
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("trip_id", activity.userSession.getTripId());
            new ApiRequest(activity, "https://api.taxi.example/apply_promo_code", params, 27, this, "POST");
            DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_apply_promo), false, null);
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Both branches load the same two clips into a pool of one stream. From Lollipop on, the
     * builder tags the pool as notification-ringtone audio, and older versions use the legacy
     * constructor on the music stream. soundLoaded is set by whichever load finishes first.
     */
    private void initSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audioAttributes).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
            bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
            driverArrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
            bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
            driverArrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
        }
    }

    /**
     * Plays the bulletin once, at full volume on both channels and normal rate, if the rider's
     * trip-status sound setting is on. The returned stream id is kept so a stop method can end it.
     */
    public void playBulletin() {
        if (soundLoaded && !soundPlaying) {
            if (activity.userSession.isTripStatusSoundOn()) {
                soundStreamId = soundPool.play(bulletinSoundId, 1, 1, 1, 0, 1.0F);
                soundPlaying = true;
            }
        }
    }

    /**
     * Same as playBulletin, but gated by the rider's driver-arrived sound setting.
     */
    public void playDriverArrived() {
        if (soundLoaded && !soundPlaying) {
            if (activity.userSession.isDriverArrivedSoundOn()) {
                soundStreamId = soundPool.play(driverArrivedSoundId, 1, 1, 1, 0, 1.0F);
                soundPlaying = true;
            }
        }
    }

    /**
     * Stops whichever stream is current, which can be the bulletin clip, then loads the arrival
     * sample again and stores the new sample id.
     */
    public void stopDriverArrived() {
        if (soundPlaying) {
            soundPool.stop(soundStreamId);
            driverArrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
            soundPlaying = false;
        }
    }

    /**
     * Like stopDriverArrived, but reloads the bulletin sample. It is called at the start of every
     * status reply and when the stage dialog closes.
     */
    public void stopBulletin() {
        if (soundPlaying) {
            soundPool.stop(soundStreamId);
            bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
            soundPlaying = false;
        }
    }

    /**
     * Records drags over the map frame into touchingMap. A move sets it and a lift clears it. The
     * listener returns true for every event it receives.
     */
    public void setTouchListener() {
        mapTouchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        setTouching(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setTouching(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The central refresh. The reply, code 17, goes to onTripStatus. It is called from onStart,
     * from every status push except cancellation, and after a destination or payment change
     * succeeds.
     */
    public void fetchTripStatus() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            new ApiRequest(activity, "https://api.taxi.example/usergettripstatus", params, 17, this, "POST");
        } catch (JSONException ex) {
            Logger.handleException("MainDrawerActivity", ex);
        }
    }

    /**
     * Map view lifecycle forwarding starts here with onCreate, and getMapAsync leads to
     * onMapReady. The loading dialog shown here stays until a status reply is handled. routePoints
     * is created here, before any location reply can arrive. The country lookup runs only when the
     * activity already has a location.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tripMapView.onCreate(savedInstanceState);
        tripMapView.getMapAsync(this);
        DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        destinationLayout.setVisibility(View.VISIBLE);
        selectPaymentLayout.setVisibility(View.GONE);
        paymentSelectIcon.setOnClickListener(this);
        activity.setLocationCallback(this);
        activity.setTitle(activity.getResources().getString(R.string.text_on_going_trip));
        activity.showToolbarIcon(activity.getResources().getDrawable(R.drawable.ic_add_favourite), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showToast("this feature is not implemented yet", activity);
            }
        });
        callDriverButton.setOnClickListener(this);
        etaShareIcon.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        destinationConfirmButton.setOnClickListener(this);
        destinationSelectIcon.setOnClickListener(this);
        promoButton.setOnClickListener(this);
        targetLocationIcon.setOnClickListener(this);
        clearDestinationButton.setOnClickListener(this);
        getView().findViewById(R.id.btnSos).setOnClickListener(this);
        routePoints = new ArrayList<>();
        statusReceiver = new TripStatusReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        if (activity.location != null) {
            new CountryLookupTask().execute(new String[0]);
        }
        routeDrawer = new RouteDrawer(activity, this);
        setTouchListener();
        initSounds();
    }

    /**
     * Refreshes the status each time the screen becomes visible and registers the push receiver.
     * If the map already exists and the stored server status is 6, the map is cleared and the path
     * requested again so the travelled line is redrawn. Markers come back with the next location
     * reply.
     */
    @Override
    public void onStart() {
        super.onStart();
        fetchTripStatus();
        activity.tripMode = true;
        activity.userSession.setTripRequested(false);
        activity.updateDrawerMenu();
        registerStatusReceiver();
        if (googleMap != null) {
            if (activity.dataManager.getTripStatus() == 6) {
                clearMap();
                fetchGoogleMapPath();
            }
            activity.startLocationUpdates();
        }
    }

    /**
     * The map view's own state is saved alongside the fragment's, matching the bundle passed to
     * its onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        tripMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with registerStatusReceiver in onStart. Leaving it out would
        // register the receiver again on every resume.
        stopWaitTimer();
        localBroadcastManager.unregisterReceiver(statusReceiver);
    }

    /**
     * Payment changes update the screen first and then call the server. The SOS button fetches the
     * emergency contacts before any countdown starts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCallDriver:
                activity.dialPhone(activity.dataManager.getProviderCountryPhoneCode() + activity.dataManager.getProviderPhone());
                break;
            case R.id.btnTripDestinationConfirm:
                // Nothing happens until a camera idle has set confirmLatLng. The pin is placed and
                // the picker closed before the server answers.
                if (confirmLatLng != null) {
                    addDestinationMarker(confirmLatLng);
                    setDestination(confirmLatLng);
                    togglePanels(false);
                }
                break;
            case R.id.ivBtnCard:
                // Only switches when the current mode is cash (1). The card choice stores mode 0
                // and sends type 0, and the cash branch does the reverse. The local mode flips
                // before the server answers. On failure onPaymentTypeChanged restores it.
                if (activity.dataManager.getPaymentMode() == 1) {
                    setPaymentType(true);
                    hidePaymentPanel();
                    changePaymentType(0);
                } else {
                    hidePaymentPanel();
                }
                break;
            case R.id.ivBtnCash:
                if (activity.dataManager.getPaymentMode() == 0) {
                    setPaymentType(false);
                    hidePaymentPanel();
                    changePaymentType(1);
                } else {
                    hidePaymentPanel();
                }
                break;
            case R.id.ivBtnPromo:
                showPromoDialog();
                break;
            case R.id.btnSos:
                fetchEmergencyContacts();
                break;
            case R.id.ivClearTextDestMap:
                // Clearing only re-enables the destination text view. It does not erase the text.
                destinationText.setEnabled(true);
                break;
            case R.id.ivEtaShare:
                if (etaShareEnabled) {
                    shareEta();
                }
                break;
            case R.id.ivSelectDestination:
                toggleDestinationPanel();
                break;
            case R.id.ivSelectPayment:
                togglePaymentPanel();
                break;
            // The zoom is animated only when there is a route to fit. Setting cameraFollowing
            // makes the next location reply turn the camera toward the provider's heading again.
            case R.id.ivTripTargetLocation:
                if (!routePoints.isEmpty()) zoomToRoute(true, routePoints);
                cameraFollowing = true;
                break;
        }
    }

    /**
     * The root view takes focus so it receives key events. Back, on release, closes the
     * destination picker if it is open and consumes the key. Otherwise it returns false and the
     * activity handles back as usual.
     */
    @Override
    public void onResume() {
        super.onResume();
        tripMapView.onResume();
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                        toggleDestinationPanel();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        tripMapView.onPause();
        super.onPause();
    }

    /**
     * Forwards the map view's destroy and cancels any pending load into the driver photo before
     * the fragment goes.
     */
    @Override
    public void onDestroy() {
        tripMapView.onDestroy();
        Glide.clear(driverPhoto);
        super.onDestroy();
    }

    /**
     * Replies that are null or empty are dropped before dispatch, and codes not listed here are
     * ignored. Each handler parses its own JSON and logs parse errors instead of throwing them.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                case 50:
                    Logger.log(" PAY_PAYMENT", response);
                    onPaymentResult(response);
                    break;
                case 56:
                    Logger.log("USER_SUBMIT_INVOICE", response);
                    onInvoiceResult(response);
                    break;
                case 17:
                    Logger.log("USER_GET_TRIP_STATUS", response);
                    onTripStatus(response);
                    break;
                case 45:
                    Logger.log("GET_EMERGENCY_CONTACT_LIST", response);
                    onEmergencyContacts(response);
                    break;
                case 46:
                    Logger.log("SEND_SMS_TO_EMERGENCY_CONTACT", response);
                    onSmsResult(response);
                    break;
                case 15:
                    Logger.log("CANCEL_TRIP", response);
                    onCancelTripResult(response);
                    break;
                case 25:
                    Logger.log("GET_PROVIDER_LAT_LONG", response);
                    onProviderLatLng(response);
                    break;
                case 33:
                    Logger.log("USER_SET_DESTINATION", response);
                    onDestinationSet(response);
                    break;
                case 54:
                    Logger.log("GEO_CODER", response);
                    onGeocodedDestination(response);
                    break;
                case 27:
                    Logger.log("APPLY_PROMO_CODE", response);
                    onPromoResult(response);
                    break;
                case 47:
                    Logger.log("GET_GOOGLE_MAP_PATH", response);
                    onGoogleMapPath(response);
                    break;
                case 34:
                    Logger.log("USER_CHANGE_PAYMENT_TYPE", response);
                    onPaymentTypeChanged(response);
                    break;
                case 23:
                    Logger.log("DISTANCE_MATRIX", response);
                    onDistanceMatrix(response);
                    break;
                case 21:
                    Logger.log("GET_PROVIDER_INFO", response);
                    onProviderInfo(response);
                    break;
            }
        }
    }

    /**
     * On success the destinationLocation array is read as [latitude, longitude]. While the server
     * status is 6 or 4, RouteDrawer draws a route from pickup to that point, and the result
     * arrives in onRouteReady. The camera is then set to follow again and the status fetched so
     * the screen picks up the stored destination. A failure shows the server's error code.
     */
    private void onDestinationSet(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                DialogUtils.showMessageToast(res.getString("message"), activity);
                JSONArray destLatLng = res.optJSONArray("destinationLocation");
                if (activity.dataManager.getTripStatus() == 6 || activity.dataManager.getTripStatus() == 4) {
                    routeDrawer.drawRoute(pickupLatLng, new LatLng(destLatLng.optDouble(0), destLatLng.getDouble(1)), activity.userSession.isPathDrawEnabled());
                }
                cameraFollowing = true;
                DialogUtils.removeProgressDialog();
                fetchTripStatus();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * On success the status is fetched again so the payment mode comes from the server. On failure
     * the stored mode has already been flipped, so choosing card and failing leaves mode 0, and
     * setPaymentType(0 == 1), which is false, switches the display and mode back to cash (mode 1).
     */
    private void onPaymentTypeChanged(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                DialogUtils.showMessageToast(res.getString("message"), activity);
                fetchTripStatus();
                DialogUtils.removeProgressDialog();
            } else {
                // A failure restores the option that was selected before the switch.
                setPaymentType(activity.dataManager.getPaymentMode() == 1);
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Only clears the progress dialog, and shows the server's error code if the send failed.
     */
    private void onSmsResult(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * The label set here is also what togglePaymentPanel reads to choose which option to offer.
     */
    private void setPaymentType(boolean selectCard) {
        if (selectCard) {
            paymentSelectIcon.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_icon, null));
            paymentTypeText.setText(activity.getResources().getString(R.string.text_card));
            activity.dataManager.setPaymentMode(0);
        } else {
            paymentSelectIcon.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.cash_icon, null));
            paymentTypeText.setText(activity.getResources().getString(R.string.text_cash));
            activity.dataManager.setPaymentMode(1);
        }
    }

    /**
     * The route style is reset first so the travelled path starts empty. With a destination, the
     * server's stored route JSON is parsed by RouteDrawer's parser task, or a new route is
     * requested when that string is empty. Then the server's trip points are appended to
     * routeOptions but not drawn, because updateProviderPath draws them. routeLoaded is set after
     * any reply that parses, whether or not success was true.
     */
    private void onGoogleMapPath(String response) {
        initRouteStyle();
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                JSONObject triplocation = res.getJSONObject("triplocation");
                String routeJson = triplocation.getString("googlePickUpLocationToDestinationLocation");
                if (destinationLatLng != null) {
                    if (TextUtils.isEmpty(routeJson)) {
                        routeDrawer.drawRoute(pickupLatLng, destinationLatLng, activity.userSession.isPathDrawEnabled());
                    } else {
                        routeDrawer.new RouteParserTask().execute(new String[]{routeJson});
                    }
                } else {
                    Logger.log("tripFragment", "destLatLng = " + destinationLatLng);
                }
                JSONArray locations = triplocation.getJSONArray("startTripToEndTripLocations");
                for (int i = 0, len = locations.length(); i < len; i++) {
                    JSONArray location = locations.getJSONArray(i);
                    LatLng latLng = new LatLng(location.getDouble(0), location.getDouble(1));
                    routeOptions.add(latLng);
                }
            }
            routeLoaded = true;
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * The picker mode and the driver panel share the space below the map, so showing the pin and
     * confirm button hides the driver details, and the other way round.
     */
    private void togglePanels(boolean show) {
        if (show) {
            destinationLocationIcon.setVisibility(View.VISIBLE);
            destinationConfirmButton.setVisibility(View.VISIBLE);
            driverDetailLayout.setVisibility(View.GONE);
        } else {
            destinationLocationIcon.setVisibility(View.GONE);
            destinationConfirmButton.setVisibility(View.GONE);
            driverDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parser returns null when the reply can't be used, and then nothing is shared, though the
     * icon is still re-enabled. A successful reply builds one sentence from the reach string, the
     * destination addresses, the with string, the driver's full name, the in string and the
     * duration text.
     */
    private void onDistanceMatrix(String response) {
        DialogUtils.removeProgressDialog();
        etaShareEnabled = true;
        HashMap<String, String> distanceMatrix = activity.responseParser.parseDistanceMatrix(response);
        if (distanceMatrix != null) {
            final String prefix = activity.getResources().getString(R.string.text_i_will_reach) + " ";
            final String destination = distanceMatrix.get("destination_addresses") + " ";
            final String via = activity.getResources().getString(R.string.text_with) + " ";
            final String driver = activity.dataManager.getProviderFirstName() + " " + activity.dataManager.getProviderLastName() + " ";
            final String In = activity.getResources().getString(R.string.text_in) + " ";
            final String duration = distanceMatrix.get("text");
            final String etaShareString = prefix + destination + via + driver + In + duration;
            shareEtaText(etaShareString);
        }
    }

    /**
     * The wait row takes the place of the trip-number row while the timer runs.
     */
    private void setWaitTimeVisible(boolean isStart) {
        if (isStart) {
            tripNoLayout.setVisibility(View.GONE);
            waitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            tripNoLayout.setVisibility(View.VISIBLE);
            carAndTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also called on the next status refresh with the stored geocode response, which is then
     * forgotten, so the reply's own refresh does not post it again. A parsed result posts the
     * destination to the server, moves or creates the destination pin, and closes the picker if
     * it is open.
     */
    private void onGeocodedDestination(String response) {
        // Needs both lat and lng in the parsed map. A result without lat is ignored silently.
        HashMap<String, String> geoCodeResult = activity.responseParser.parseGeocode(response);
        if (geoCodeResult != null && geoCodeResult.containsKey("lat")) {
            LatLng latLng = new LatLng(Double.parseDouble(geoCodeResult.get("lat")), Double.parseDouble(geoCodeResult.get("lng")));
            Logger.log("AUTO_DESTINATION", "" + latLng);
            if (latLng != null) {
                setDestination(latLng);
                if (destinationMarker != null) {
                    destinationMarker.setPosition(latLng);
                } else {
                    addDestinationMarker(latLng);
                }
                if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                    togglePanels(false);
                }
            } else {
                DialogUtils.showToast("Can't get location please drage pin to particular location.", activity);
            }
        }
    }

    private void setDestinationLocked(boolean locked) {
        if (locked) {
            destinationText.setEnabled(false);
            destinationText.setFocusableInTouchMode(false);
            destinationSelectIcon.setVisibility(View.GONE);
            clearDestinationButton.setVisibility(View.GONE);
        } else {
            destinationText.setEnabled(true);
            destinationText.setFocusableInTouchMode(true);
            destinationSelectIcon.setVisibility(View.VISIBLE);
            clearDestinationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Success closes the promo dialog if it is open and locks the promo button. A failure leaves
     * the dialog open and shows the server's error code.
     */
    private void onPromoResult(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                if (promoDialog != null && promoDialog.isShowing()) {
                    promoDialog.dismiss();
                }
                DialogUtils.showMessageToast(res.getString("message"), activity);
                disablePromoField();
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Type 0 asks for card and type 1 for cash, matching the modes setPaymentType stores. The
     * reply, code 34, goes to onPaymentTypeChanged.
     */
    private void changePaymentType(int type) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", activity.userSession.getTripId());
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("payment_type", type);
            new ApiRequest(activity, "https://api.taxi.example/userchangepaymenttype", params, 34, this, "POST");
            DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException ex) {
            Logger.handleException("MapFragment", ex);
        }
    }

    /**
     * Counts up once a second from the given seconds, for at most a day. A negative start means
     * waiting has not begun, and its absolute value is shown. Each tick adds one before showing,
     * so a start of -3 first shows "2s", reaches 0, and at 1 the label changes from the
     * start-after text to the wait-time text.
     */
    private void startWaitTimer(final int seconds) {
        if (!waitTimerRunning) {
            Logger.log("SECONDS", String.valueOf(seconds));
            Logger.log("WaitTimeCountDownTimerStart", "Start");
            setWaitTimeVisible(true);
            waitTimerRunning = true;
            waitTimer = null;
            waitTimer = new CountDownTimer(86400000L, 1000L) {
                long elapsedSeconds = seconds;

                @Override
                public void onTick(long millisUntilFinished) {
                    elapsedSeconds = elapsedSeconds + 1L;
                    if (elapsedSeconds > 0 && TextUtils.equals(waitTimeLabel.getText().toString(), getResources().getString(R.string.text_wait_time_start_after))) {
                        waitTimeLabel.setText(getResources().getString(R.string.text_wait_time));
                    }
                    if (elapsedSeconds < 0) {
                        waitTimeValue.setText(String.valueOf((elapsedSeconds * -1L)) + "s");
                    } else {
                        waitTimeValue.setText(String.valueOf(elapsedSeconds) + "s");
                    }
                }

                @Override
                public void onFinish() {
                    waitTimerRunning = false;
                }
            }.start();
        }
    }

    /**
     * Action 1 closes the activity's waiting dialog and refreshes the drawer menu. Action 2 opens
     * the cancel-reason dialog with this fragment as the callback. Any other value does nothing.
     */
    private void onSelectionAction(int selection) {
        switch (selection) {
            case 1:
                activity.closeWaitingDialog();
                activity.updateDrawerMenu();
                break;
            case 2:
                activity.showCancelReasonDialog(this);
                break;
        }
    }

    /**
     * Any successful reply starts a 10-second SOS countdown, and a failure is taken to mean there
     * is no emergency contact. Any exception, not only JSON errors, is caught and logged.
     */
    private void onEmergencyContacts(String response) {
        DialogUtils.removeProgressDialog();
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                showSosCountdown(10);
            } else {
                DialogUtils.showToast(getResources().getString(R.string.text_no_emergency_contact), activity);
            }
        } catch (Exception ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Cases 2, 4 and 6 call their handler only when tripStatus has reached them, so each handler
     * runs once (see tripStatus); a step missed while no push was heard, such as the arrival
     * before the start, is passed over. Case 1 sets tripStatus to 2 so the started handler fires
     * when the server reaches 2.
     */
    private void onTripStatusChanged(int newStatus) {
        switch (newStatus) {
            case 1:
                tripStatus = 2;
                break;
            case 2:
                if (tripStatus == newStatus) {
                    onProviderStarted();
                }
                break;
            case 4:
                if (tripStatus <= newStatus) {
                    onProviderArrived();
                }
                // Runs on every status-4 reply, not only on arrival. A timer stopped by onStop
                // therefore starts again from the server's waiting seconds on the next refresh. It
                // only runs when waiting is priced.
                if (activity.dataManager.getWaitingTimePrice() > 0D && !waitTimerRunning) {
                    startWaitTimer(activity.dataManager.getWaitingTimeSeconds());
                }
                break;
            case 6:
                if (tripStatus <= newStatus) {
                    onTripStarted();
                }
                // An invoice dialog is closed on every status-6 reply, including repeats after the
                // start handler has run.
                dismissInvoiceDialog();
                break;
            case 9:
                // With tips on and payment status 0 the tip dialog opens. With payment status 1
                // the trip ends. With any other combination nothing happens until a later refresh.
                if (activity.dataManager.isTipEnabled() && activity.dataManager.getPaymentStatus() == 0) {
                    showTipDialog();
                } else if (activity.dataManager.getPaymentStatus() == 1) {
                    onTripEnded();
                }
                break;
        }
    }

    /**
     * Success clears the trip data, sets the promo-used value to 2, and returns to the map. A
     * failure shows the error code without clearing the progress dialog.
     */
    private void onCancelTripResult(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                activity.clearTripData();
                DialogUtils.removeProgressDialog();
                activity.updateDrawerMenu();
                dismissWaitingDialog();
                activity.dataManager.setPromoUsed(2);
                activity.showMapFragment();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
            }
        } catch (JSONException ex) {
            DialogUtils.removeProgressDialog();
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * The parser fills dataManager with the provider's details, and only a successful parse
     * updates the driver panel.
     */
    private void onProviderInfo(String response) {
        Log.d("asdasddddddd", response + "    empty");
        if (activity.responseParser.parseProvider(response)) {
            updateDriverInfo();
        }
    }

    /**
     * Turns one position reply into the map view. The bearing falls back to NaN if the reply has
     * none, through optDouble. providerLocation is read as [latitude, longitude], and the pickup
     * comes from the stored trip. While the server status is 6, the reused car views show total
     * distance and time, with values of 0 or less shown as "0". The destination is taken only when
     * neither stored coordinate is the literal string "null".
     */
    private void onProviderLatLng(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                providerBearing = (float) res.optDouble("bearing");
                JSONArray location = res.getJSONArray("providerLocation");
                Double lat = location.getDouble(0);
                Double lng = location.getDouble(1);
                providerLatLng = new LatLng(lat, lng);
                Double pickupLat = activity.dataManager.getSourceLatitude();
                Double pickupLng = activity.dataManager.getSourceLongitude();
                pickupLatLng = new LatLng(pickupLat, pickupLng);
                if (activity.dataManager.getTripStatus() == 6) {
                    String total = res.getString("total_distance");
                    String time = res.getString("total_time");
                    if (total != null && time != null) {
                        double totalDistance = Double.valueOf(total);
                        double timeDouble = Double.valueOf(time);
                        if (totalDistance > 0) {
                            carNumberText.setText(activity.responseParser.decimalFormat.format(totalDistance) + " " + distanceUnit);
                        } else {
                            carNumberText.setText("0 " + distanceUnit);
                        }
                        if (timeDouble > 0) {
                            carModelText.setText(activity.responseParser.decimalFormat.format(timeDouble) + " " + activity.getResources().getString(R.string.text_unit_mins));
                        } else {
                            carModelText.setText("0 " + activity.getResources().getString(R.string.text_unit_mins));
                        }
                    }
                }

                if (!TextUtils.equals(activity.dataManager.getDestinationLatitude(), "null") && !TextUtils.equals(activity.dataManager.getDestinationLongitude(), "null")) {
                    destinationLatLng = new LatLng(Double.valueOf(activity.dataManager.getDestinationLatitude()), Double.valueOf(activity.dataManager.getDestinationLongitude()));
                }
                // From status 4 on, the camera faces from the provider toward the destination, and
                // before that toward the pickup. A missing destination gives a bearing of 0.
                if (activity.dataManager.getTripStatus() >= 4) {
                    rotateCamera(computeBearing(providerLatLng, destinationLatLng), providerLatLng);
                } else {
                    rotateCamera(computeBearing(providerLatLng, pickupLatLng), providerLatLng);
                }
                updateMarkers(providerLatLng, pickupLatLng, destinationLatLng, providerBearing - cameraBearing);
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * Looks up the address under the picker pin. The lookup runs off the UI thread and the result
     * is written on it.
     */
    private class AddressLookupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return reverseGeocode((LatLng[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAddress((Address) o);
        }

        /**
         * Uses a US-locale Geocoder for the single nearest address. It returns null when there is
         * no result or the lookup fails with an IOException.
         */
        protected Address reverseGeocode(LatLng... params) {
            Geocoder coder = new Geocoder(activity, Locale.US);
            List<Address> results = null;
            LatLng point = params[0];
            try {
                results = coder.getFromLocation(point.latitude, point.longitude, 1);
                if (results == null || results.isEmpty()) {
                    return null;
                }
                return results.get(0);
            } catch (IOException ex) {
                Logger.handleException("MapFragment", ex);
            }
            return null;
        }

        protected void showAddress(Address address) {
            super.onPostExecute(address);
            StringBuilder addressString = new StringBuilder();

            if (null != address) {
                Logger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    int count = address.getMaxAddressLineIndex();
                    for (int i = 0; i < count; i++) {
                        addressString.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressString.append(address.getCountryName());
                } else {
                    addressString.append(address.getAddressLine(0));
                }
                // Removes the literal text null and Unnamed that missing parts leave behind. If
                // nothing remains, the destination text is cleared.
                String theAddress = addressString.toString().replace(",null", "");
                theAddress = theAddress.replace("null", "");
                theAddress = theAddress.replace("Unnamed", "");
                if (!TextUtils.isEmpty(theAddress)) {
                    setDestinationAddress(theAddress); // Writes destination address text box here
                } else {
                    destinationText.setText("");
                    destinationText.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * The full address is kept for setDestination, and the text view shows the trimmed form. The
     * view is made unfocusable while its text is replaced and focusable again afterwards.
     */
    private void setDestinationAddress(String theAddress) { //called from address lookup task
        destinationText.setFocusable(false);
        destinationText.setFocusableInTouchMode(false);
        this.destinationAddress = theAddress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationText.setText(DialogUtils.trimAddress(destinationAddress));
        } else {
            destinationText.setText(DialogUtils.trimAddress(destinationAddress));
        }
        Logger.log("TRIM", DialogUtils.trimAddress(destinationAddress));
        destinationText.setTextColor(Color.WHITE);
        destinationText.setFocusable(true);
        destinationText.setFocusableInTouchMode(true);
    }

    /**
     * Opens a system chooser with a plain-text send intent carrying the ETA sentence.
     */
    private void shareEtaText(String etaShareString) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, etaShareString);
        startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.text_wait_share_eta)));
        // Re-enabled once the chooser is started.
        etaShareEnabled = true;
    }

    /**
     * Computes the bearing in degrees from one point to another.
     *
     * @param to1 start point
     * @param to2 end point
     * @return Bearing between the two points in degrees, or 0 when either point is null.
     */
    public float computeBearing(LatLng to1, LatLng to2) {
        float bearing = 0.0F;
        if (to1 != null && to2 != null) {
            Location LocationA = new Location("start");
            LocationA.setLatitude(to1.latitude);
            LocationA.setLongitude(to1.longitude);
            Location LocationB = new Location("end");
            LocationB.setLatitude(to2.latitude);
            LocationB.setLongitude(to2.longitude);
            bearing = LocationA.bearingTo(LocationB);
            Logger.log("BEARING", String.valueOf(bearing));
        }
        return bearing;
    }

    /**
     * Pans to the provider over 3000 ms, keeping the zoom and bearing. Whether the pan finishes or
     * is cancelled, the path is extended 3000 ms later. The delayed task reads the providerLatLng
     * field when it runs, not this parameter, so it appends whatever position is latest at that
     * time.
     */
    private void moveCameraToProvider(final LatLng providerLatlng) {
        if (providerLatlng != null) {
            CameraPosition cameraPosition = CameraPosition.builder(googleMap.getCameraPosition())
                    .target(providerLatlng)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    Logger.log("CAMERA", "FINISH");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProviderPath(providerLatLng);
                        }
                    }, 3000);
                }

                @Override
                public void onCancel() {
                    Logger.log("CAMERA", "cancelling camera");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProviderPath(providerLatLng);
                        }
                    }, 3000);
                }
            });
        }
    }

    /**
     * Builds a Google Distance Matrix GET request with one origin and one destination as
     * latitude,longitude pairs. The session's server key is appended after the key parameter, and
     * the reply comes back as code 23.
     */
    private void fetchDistanceMatrix(LatLng pickupLatLng, LatLng destinationLatLng) {
        String origins = "origins=" + pickupLatLng.latitude + "," + pickupLatLng.longitude;
        String destinations = "&destinations=" + destinationLatLng.latitude + "," + destinationLatLng.longitude + "&key=";
        String webKey = activity.userSession.getGoogleServerKey();
        String requestString = "https://maps.googleapis.com/maps/api/distancematrix/json?" + origins + destinations + webKey;
        new ApiRequest(activity, requestString, null, 23, this, "GET");
        DialogUtils.showProgressDialog(activity, "", false, null);
    }

    /**
     * Always creates a new marker and overwrites destinationMarker.
     */
    private void addDestinationMarker(LatLng destLatLng) {
        BitmapDescriptor destIcon = BitmapDescriptorFactory.fromBitmap(DialogUtils.resourceToBitmap(activity, R.drawable.destination_pin));
        destinationMarker = googleMap.addMarker(new MarkerOptions().position(destLatLng).icon(destIcon));
    }

    private static void setTouching(boolean touchStatus) {
        touchingMap = touchStatus;
    }

    /**
     * Only while path drawing is on, the path is loaded and the server status is 6. Each call
     * appends the point and adds a new polyline drawn from every point so far. googleMap.clear
     * removes the earlier ones with the rest of the map.
     */
    private void updateProviderPath(LatLng providerLatLng) {
        if (activity.userSession.isPathDrawEnabled() && routeLoaded) {
            if (activity.dataManager.getTripStatus() == 6) {
                routeOptions.add(providerLatLng);
                googleMap.addPolyline(routeOptions);
            }
        }
    }

    /**
     * Success closes the tip dialog and calls onTripEnded, which goes to the map or the invoice
     * depending on whether the invoice was already submitted. A failure leaves the tip dialog as
     * it is and shows the error code.
     */
    private void onPaymentResult(String response) {
        DialogUtils.removeProgressDialog();
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
                onTripEnded();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
            }
        } catch (JSONException ex) {
            Logger.handleException("tripFragment", ex);
        }
    }

    /**
     * The reply, code 56, leads to the feedback screen on success.
     */
    private void onInvoiceResult(String response) {
        DialogUtils.removeProgressDialog();
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                activity.goToFeedback();
            } else {
                DialogUtils.showErrorToast(res.getString("error_code"), activity);
            }
        } catch (JSONException ex) {
            Logger.handleException("InvoiceFragment", ex);
        }
    }

    /**
     * Handles every status reply. The else branch runs both when parsing fails and when the map is
     * not ready yet, and in either case it leaves for the map screen. If the provider had accepted
     * the trip, the cancelled dialog is also shown.
     */
    private void onTripStatus(String response) {
        stopBulletin();
        if (activity.responseParser.parseTripStatus(response) && googleMap != null) {
            // A destination geocode stored earlier is applied once and then cleared.
            if (activity.dataManager.getGeocodeResponse() != null) {
                onGeocodedDestination(activity.dataManager.getGeocodeResponse());
                activity.dataManager.setGeocodeResponse(null);
            }
            // Loads the vehicle picture into the hidden car view at the sizes given by the integer
            // resources, cached on disk. updateMarkers turns this view's drawable into the
            // provider icon on the next location reply.
            Glide.with(activity.getApplicationContext()).load(activity.dataManager.getCarImage()).override(activity.getResources().getInteger(R.integer.map_car_width), activity.getResources().getInteger(R.integer.map_car_height)).placeholder(R.drawable.driver_car).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(driverCarImage);
            fetchProviderLocation();
            // Provider details are asked for only while the driver name is still empty. The reply
            // reaches onProviderInfo.
            if (TextUtils.isEmpty(driverNameText.getText().toString())) {
                activity.requestProviderInfo(this);
            }
            distanceUnit = DialogUtils.getUnitName(activity, activity.dataManager.getUnit());

            tripNumberText.setText(activity.dataManager.getTripNumber());
            pickupAddressText.setText(DialogUtils.trimAddress(activity.dataManager.getSourceAddress()));
            pickupAddressSummary.setText(activity.dataManager.getSourceAddress());
            Log.d("addresscasdasd", activity.dataManager.getDestinationAddress());
            destinationText.setText(DialogUtils.trimAddress(activity.dataManager.getDestinationAddress()));
            destinationSummary.setText(activity.dataManager.getDestinationAddress());
            if (activity.dataManager.getPromoState() == 1) {
                disablePromoField();
            }
            setPaymentType(activity.dataManager.getPaymentMode() == 0);
            // If the trimmed text came out empty although the trip has a destination address, the
            // locally stored destination address is shown instead.
            if (!TextUtils.isEmpty(activity.dataManager.getDestinationAddress())) {
                if (TextUtils.isEmpty(destinationText.getText().toString())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        destinationText.setText(DialogUtils.trimAddress(activity.localStore.getDestinationAddress()));
                    } else {
                        destinationText.setText(DialogUtils.trimAddress(activity.localStore.getDestinationAddress()));
                    }
                }
            }
            onSelectionAction(activity.dataManager.getTripAction());
            // For example, opening the screen when the server already reports 4 seeds tripStatus
            // with 4. onTripStatusChanged(4) then runs the arrival handler once and moves
            // tripStatus to 6, without replaying the started stage.
            if (!statusInitialized) {
                if (activity.dataManager.getTripStatus() >= 1) {
                    tripStatus = activity.dataManager.getTripStatus();
                    statusInitialized = true;
                }
            }
            onTripStatusChanged(activity.dataManager.getTripStatus());
            DialogUtils.removeProgressDialog();
        } else {
            DialogUtils.removeProgressDialog();
            activity.showMapFragment();
            // An accepted trip that the status no longer finds was cancelled by its driver.
            if (activity.dataManager.getIsProviderAccepted() == 1) activity.showTripCancelledDialog();
        }
    }

    /**
     * Finds the rider's country and city once, from the activity's location at the time, for promo
     * requests and place search restrictions.
     */
    private class CountryLookupTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return geocodeCountry((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            storeCountryCity((Address) o);
        }

        /**
         * The arguments are ignored, and the activity's current location is looked up instead with
         * a US-locale Geocoder. It returns null when there is no result or the lookup fails.
         */
        protected Address geocodeCountry(String... params) {
            Geocoder coder = new Geocoder(activity, Locale.US);
            List<Address> results = null;
            try {
                results = coder.getFromLocation(activity.location.getLatitude(), activity.location.getLongitude(), 1);
                if (results == null || results.isEmpty()) {
                    return null;
                }
                Address address = results.get(0);
                Logger.log("tripFragment", "Address=" + address);
                return address;
            } catch (IOException ex) {
                Logger.handleException("MapFragment", ex);
            }
            return null;
        }

        /**
         * The city falls back from locality to admin area to sub-admin area, whichever is set
         * first. The place adapter's search restrictions are set to the city, country and country
         * code.
         */
        protected void storeCountryCity(Address address) {
            if (address != null) {
                countryName = address.getCountryName();
                String countryCode = address.getCountryCode();
                if (address.getLocality() != null) {
                    cityName = address.getLocality();
                } else if (address.getAdminArea() != null) {
                    cityName = address.getAdminArea();
                } else {
                    cityName = address.getSubAdminArea();
                }
                activity.placeAdapter.setRestrictions(cityName, countryName, countryCode);
                Logger.log("tripFragment", "countryName= " + countryName);
                Logger.log("tripFragment", "cityName= " + cityName);
            }
        }
    }

    /**
     * Counts down the given seconds, showing the whole seconds left as the dialog message. Send stops the
     * timer and sends at once, and so does the timer running out. Cancel only stops the timer.
     */
    private void showSosCountdown(int seconds) {
        final CountDownTimer countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000L;
                // The whole seconds left become the dialog's only message text.
                sosDialog.setMessage(String.valueOf(secondsLeft));
            }

            @Override
            public void onFinish() {
                sosDialog.dismiss();
                sendEmergencySms();
            }
        };

        sosDialog = new ConfirmDialog(activity, activity.getResources().getString(R.string.text_sos),
                "", activity.getResources().getString(R.string.text_send), activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onYes() {
                countDownTimer.cancel();
                dismiss();
                sendEmergencySms();
            }

            @Override
            public void onNo() {
                countDownTimer.cancel();
                dismiss();
            }
        };
        MyFontTextView sosDialogTextView = (MyFontTextView) sosDialog.findViewById(R.id.tvDialogMessage);
        sosDialogTextView.setTextSize(activity.getResources().getDimension(R.dimen.size_general));
        sosDialog.show();
        countDownTimer.start();
    }

    /**
     * Needs activity.location to be set, since its coordinates become a Google Maps place link
     * sent to the rider's emergency contacts. The reply comes back as code 46.
     */
    private void sendEmergencySms() {
        String mapUrl = new StringBuilder()
                .append("https://www.google.co.in/maps/place/").append(activity.location.getLatitude()).append(",").append(activity.location.getLongitude()).toString();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.userSession.getUserId());
            params.accumulate("token", activity.userSession.getSessionToken());
            params.accumulate("map", mapUrl);
            new ApiRequest(activity, "https://api.taxi.example/send_sms_to_emergency_contact", params, 46, this, "POST");
            DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException ex) {
            Logger.handleException("MainDrawerActivity", ex);
        }
    }

    /**
     * If the dialog is open only its message changes. Otherwise a new one is made, and closing it
     * goes through dismissWaitingDialog so the bulletin clip stops too.
     */
    private void showWaitingDialog(String msg) {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.setMessage(msg);
        } else {
            statusDialog = new NotificationDialog(activity, msg) {
                @Override
                public void onClose() {
                    dismissWaitingDialog();
                }
            };
            statusDialog.show();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. The action strings must match the ones used by
     * the sender.
     */
    private void registerStatusReceiver() {
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("eber.client.ACCEPTED");
        statusFilter.addAction("eber.client.TRIP_START");
        statusFilter.addAction("eber.client.TRIP_END");
        statusFilter.addAction("eber.client.PROVIDER_STARTED");
        statusFilter.addAction("eber.client.PROVIDER_ARRIVED");
        statusFilter.addAction("eber.client.WAITING_FOR_TIP");
        statusFilter.addAction("eber.client.TRIP_CANCEL_BY_PROVIDER");
        localBroadcastManager.registerReceiver(statusReceiver, statusFilter);
    }

    private void fetchGoogleMapPath() {
        if (activity.userSession.isPathDrawEnabled()) {
            JSONObject params = new JSONObject();
            try {
                params.accumulate("token", activity.userSession.getSessionToken());
                params.accumulate("user_id", activity.userSession.getUserId());
                params.accumulate("trip_id", activity.userSession.getTripId());
                new ApiRequest(activity, "https://api.taxi.example/getgooglemappath", params, 47, this, "POST");
            } catch (JSONException ex) {
                Logger.handleException("MainDrawerActivity", ex);
            }
        }
    }

    /**
     * Every status push except cancellation only starts a new status fetch, and onTripStatus and
     * onTripStatusChanged decide what changes. A cancellation by the provider clears trip
     * notifications and returns to the map without asking the server.
     */
    public class TripStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "eber.client.ACCEPTED":
                case "eber.client.TRIP_START":
                    fetchTripStatus();
                    break;

                case "eber.client.TRIP_END":
                    fetchTripStatus();
                    break;

                case "eber.client.PROVIDER_STARTED":
                    fetchTripStatus();
                    break;
                case "eber.client.PROVIDER_ARRIVED":
                    fetchTripStatus();
                    break;

                case "eber.client.WAITING_FOR_TIP":
                    fetchTripStatus();
                    break;

                case "eber.client.TRIP_CANCEL_BY_PROVIDER":
                    activity.clearTripNotifications();
                    activity.showMapFragment();
                    activity.showTripCancelledDialog();
                    break;
            }
        }
    }
}
