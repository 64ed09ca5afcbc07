/*
 * Shows the details of one past trip. onCreate reads the trip id, currency and distance unit from
 * the intent extras, binds the layout views and asks the map view for its map. When onMapReady
 * delivers the map, setupMapAndLoadTrip configures it and posts the trip detail request.
 * onResponse routes that reply by request id to bindTripDetail, which fills the shared tripDetail,
 * the text views, the route polyline and the from/to markers, and then moveCameraToPoints fits the
 * camera and draws the line. The rating dialog posts a rating whose reply comes back through the
 * same onResponse, the invoice dialog reads the FareBreakdown singleton, and a touch on the map
 * frame opens a web map built from the trip's map URL.
 */
package com.ixrera.eber;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrera.R;
import com.ixrera.eber.components.CustomEventMapView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.models.FareBreakdown;
import com.ixrera.eber.models.Trip;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch, map-ready and API response listener, so every view and request set
 * up here reports back to methods of this one instance.
 */
public class TripHistoryDetailActivity extends BaseActivity implements View.OnTouchListener, OnMapReadyCallback {

    //<editor-fold desc="Global variable for the History Detail Activity Class ">

    private static boolean cameraLocked = false;
    private ImageView driverPhotoImage;
    private LinearLayout detailsLayout, timeDistanceLayout, rateLayout;
    private ConstraintLayout fromToLayout;
    private CardView carDetailsCard;
    private FrameLayout mapFrameLayout;
    private ImageView fullScreenImage;

    private MyFontButton invoiceButton;
    //map objects
    private CustomEventMapView mapView;
    private WebView mapWebView;
    /**
     * Web map address for the full screen dialog; it keeps its initial value until bindTripDetail
     * copies the trip's map URL, and setupMapWebView loads whatever it holds at that moment.
     */
    private String mapUrl = "";
    private boolean isRoutePlotted = false;
    private boolean isMapTouched = false;
    /**
     * Receives the map frame's x and y screen position from getLocationOnScreen at the end of
     * onCreate.
     */
    private int[] mapLocationOnScreen = new int[2];

    // values received from the intent
    private String tripId, userCreateTime, currency;

    /*
    * Trip detail textViews
    * */
    private MyFontTextView costText, srcText, destText, tripTimeText, distanceText, rateText, dateText, driverNameText, tripNumberText, createTimeText,srcHeaderText,destHeaderText;

    /**
     * Both dialogs are rebuilt on each open unless the current one is still showing;
     * feedbackDialog is also dismissed from handleRatingResponse, and mapDialog is set to null
     * when the web map fails to load.
     */
    private Dialog feedbackDialog, mapDialog;

    /**
     * These four are rebound every time showFeedbackDialog builds a new dialog, so submitRating
     * and onClick read the rating and comment from the most recently built dialog.
     */
    private MyFontTextView feedbackDriverNameText;
    private RatingBar ratingBar;
    private MyFontEdittextView commentEdit;
    private MyFontButton submitButton;
    //google map object
    private GoogleMap googleMap;
    /**
     * Points that moveCameraToPoints must fit in view; showFromToMarkers clears it and adds only
     * the source and destination, not the route samples.
     */
    private ArrayList<LatLng> routePoints;
    private Marker fromMarker, toMarker;
    /**
     * Line options built by createRoutePolyline and filled by bindTripDetail; it is null until the
     * first successful trip detail reply.
     */
    private PolylineOptions routePolyline;
    /**
     * Single Trip instance that each detail reply overwrites in place; all text bound in
     * bindTripDetail is read from it.
     */
    private Trip tripDetail;

    /**
     * Distance unit code from the intent; DialogUtils.getUnitName turns it into the label shown
     * after the trip and invoice distances.
     */
    private int unit;

    private Date fromDate, toDate;

    //</editor-fold>

    //<editor-fold desc="Inherited method">
    // method for the checking the change in the Network Configuration
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Losing connectivity shows the inherited internet dialog and regaining it removes that
        // dialog.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    // method for the checking the change in Location Provider
    @Override
    public void onLocationProvidersChanged(boolean isEnabled) {
        // The inherited GPS dialog follows the same pattern for location providers being switched
        // off and on.
        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    // method called when the Client is Approved
    @Override
    public void onClientApproved() {
        handleAdminApproved();
    }

    // method called when the Client is Not Approved
    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();
    }

    @Override
    public void onNavigateBack() {
        // Sends this navigation callback through onBackPressed so it gets the same slide-out
        // animation as the back key.
        onBackPressed();
    }

    // method for navigation back
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition must follow the finish started by super.onBackPressed to
        // replace the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected boolean isInputValid() {
        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Map related method">

    // Method to setup the Google map and load the Trip Detail by making the API call
    private void setupMapAndLoadTrip() {
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // setting the marker click listener to the google map
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes the marker tap, so the map neither moves its camera to the
            // marker nor opens its title window while enabled stays true.
            boolean enabled = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return enabled;
            }
        });

        // Each time the camera stops moving, the shared static cameraLocked flag is cleared.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                if (cameraLocked) {
                } else {
                }
                setCameraLocked(false);
            }
        });

        // The request is sent only from here, so trip detail loads only after onMapReady has
        // supplied googleMap, which bindTripDetail and showFromToMarkers then use.
        requestTripDetail(tripId);
    }

    //create the poly line on the google map
    private void createRoutePolyline() {
        // A fresh options object per call, so route points from an earlier reply are not carried
        // into the new line.
        routePolyline = new PolylineOptions();
        routePolyline.color(ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        // Width is in screen pixels; the color comes from the app's red path resource.
        routePolyline.width(15.0f);
    }

    private void addRoutePolyline() {
        // Draws the points collected so far; points added to routePolyline after this call do not
        // change the line already on the map.
        googleMap.addPolyline(routePolyline);
    }

    // method for setting the marker of the source and destination address on the google map
    private void showFromToMarkers(LatLng start, LatLng end) {
        // Cleared first so that repeated calls fit only the current two points.
        routePoints.clear();
        BitmapDescriptor icon;
        // showing the source address Marker on the google map
        if (start != null) {
            // The marker is created once and moved on later calls; if googleMap is still null the
            // marker stays null and creation is tried again on the next call.
            if (fromMarker == null) {
                icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.user_pin, null)));
                if (googleMap != null) {
                    fromMarker = googleMap.addMarker(new MarkerOptions().position(start).title(getResources().getString(R.string.text_from)).icon(icon));
                }
            } else {
                fromMarker.setPosition(start);
            }
            // The point joins the bounds list even when no marker could be drawn.
            routePoints.add(start);
        }

        // showing the destination address Marker on the google map
        if (end != null) {

            if (toMarker == null) {
                icon = BitmapDescriptorFactory.fromBitmap(DialogUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.destination_pin, null)));
                if (googleMap != null) {
                    toMarker = googleMap.addMarker(new MarkerOptions().position(end).title(getResources().getString(R.string.text_to)).icon(icon));
                }
            } else {
                toMarker.setPosition(end);
            }
            routePoints.add(end);
        }
        // Example: a non-null start with a null end leaves one point, so the camera fits bounds
        // around that single location.
        moveCameraToPoints(false, routePoints);
    }

    // move or animate the camera so that all points are visible, then draw the route
    private void moveCameraToPoints(boolean animate, ArrayList<LatLng> pointsList) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int pointsCount = pointsList.size();
        // With no points the camera stays put and the route line is never drawn, because
        // addRoutePolyline is reached only inside this branch.
        if (pointsCount > 0) {
            for (int i = 0; i < pointsCount; i++) {
                builder.include(pointsList.get(i));
            }
            // 180 is the padding in pixels kept between the bounds and the map edges.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 180);

            if (animate) {
                googleMap.animateCamera(cu);
            } else {
                googleMap.moveCamera(cu);
            }
            // The line is drawn after the camera update, so bindTripDetail must add every route
            // point before calling showFromToMarkers.
            addRoutePolyline();
        }
    }

    /**
     * Writes the static flag, which is shared by every instance of this activity.
     */
    private static void setCameraLocked(boolean cameraLocked) {
        TripHistoryDetailActivity.cameraLocked = cameraLocked;
    }

    //</editor-fold>

    // IMP: Google Map ready callback
    @Override
    public void onMapReady(GoogleMap gMap) {

        // googleMap must be stored before setupMapAndLoadTrip, which dereferences it immediately.
        googleMap = gMap;
        setupMapAndLoadTrip();
    }


    private void setupPlaceholder() {
    }

    //<editor-fold desc="Invoice related method">

    // method to show the Invoice
    private void showInvoiceDialog() {
        // A new dialog is built on each tap of the invoice button; no views or values are kept
        // between opens.
        final Dialog invoiceDialog = new Dialog(this);
        invoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        invoiceDialog.setContentView(R.layout.fragment_invoice);

        /*
        * References for invoice calculation
        * */

        LinearLayout llTip = (LinearLayout) invoiceDialog.findViewById(R.id.llTip);
        LinearLayout llToll = (LinearLayout) invoiceDialog.findViewById(R.id.llToll);
        LinearLayout llUserMiscellaneousTax = (LinearLayout) invoiceDialog.findViewById(R.id.llUserMiscellaneousTax);
        LinearLayout llProviderMiscellaneousTax = (LinearLayout) invoiceDialog.findViewById(R.id.llProviderMiscellaneousTax);
        LinearLayout llUserCityTax = (LinearLayout) invoiceDialog.findViewById(R.id.llUserCityTax);
        LinearLayout llProviderCityTax = (LinearLayout) invoiceDialog.findViewById(R.id.llProviderCityTax);

        final MyFontTextView tvTipValue = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTipValue);
        final MyFontTextView tvTollValue = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTollValue);
        final MyFontTextView tvUserMiscellaneousTax = (MyFontTextView) invoiceDialog.findViewById(R.id.tvUserMiscellaneousTaxValue);
        final MyFontTextView tvUserCityTaxValue = (MyFontTextView) invoiceDialog.findViewById(R.id.tvUserCityTaxValue);
        final MyFontTextView tvProviderMiscellaneousTax = (MyFontTextView) invoiceDialog.findViewById(R.id.tvProviderMiscellaneousTaxValue);
        final MyFontTextView tvProviderCityTaxValue = (MyFontTextView) invoiceDialog.findViewById(R.id.tvProviderCityTaxValue);

        final MyFontTextView tvBasePrice = (MyFontTextView) invoiceDialog.findViewById(R.id.tvBasePriceValue);
        final MyFontTextView tvDistanceCost = (MyFontTextView) invoiceDialog.findViewById(R.id.tvDistanceCostValue);
        final MyFontTextView tvTimeCost = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTimeCostValue);
        final MyFontTextView tvReferralBonus = (MyFontTextView) invoiceDialog.findViewById(R.id.tvReferralBonusValue);
        final MyFontTextView tvPromoBonus = (MyFontTextView) invoiceDialog.findViewById(R.id.tvPromoBonusValue);
        final MyFontTextView tvInvoiceTotalCostValue = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTotalCost);
        final MyFontTextView tvInvoiceDistance = (MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceDistance);
        final MyFontTextView tvInvoiceTripTime = (MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceTripTime);
        final MyFontTextView tvTimePerCharge = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTimePerCost);
        final MyFontTextView tvDistanceCharge = (MyFontTextView) invoiceDialog.findViewById(R.id.tvDistancePerCost);
        final MyFontTextView tvTax = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTexValue);
        final MyFontTextView tvTaxFee = (MyFontTextView) invoiceDialog.findViewById(R.id.tvTexPriceValue);

        final MyFontTextView tvBasePriceDistance = (MyFontTextView) invoiceDialog.findViewById(R.id.tvBasePriceDistance);
        final MyFontTextView tvWaitingTimePerCharge = (MyFontTextView) invoiceDialog.findViewById(R.id.tvPriceperWaitingTime);

        final MyFontTextView tvWaitingTimeCharge = (MyFontTextView) invoiceDialog.findViewById(R.id.tvWaitingTimeFeeValue);
        final MyFontTextView tvSurgePrice = (MyFontTextView) invoiceDialog.findViewById(R.id.tvSurgePriceValue);
        final MyFontTextView tvSurgeFactor = (MyFontTextView) invoiceDialog.findViewById(R.id.tvSurgeMultiplier);

        final ImageView ivPaymentImage = (ImageView) invoiceDialog.findViewById(R.id.ivPaymentImage);

        final MyFontTextView tvPaymentWith = (MyFontTextView) invoiceDialog.findViewById(R.id.tvPaymentWith);
        final MyFontTextView tvInvoiceNumber = (MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceNumber);

        final MyFontTextView tvWalletAmount = (MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceWalletAmount);
        final MyFontTextView tvRemainAmount = (MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceRemainAmount);


        final MyFontTextView tvUserCityTaxPer = (MyFontTextView) invoiceDialog.findViewById(R.id.tvUserCityTaxPer);
        final MyFontTextView tvProviderCityTaxPer = (MyFontTextView) invoiceDialog.findViewById(R.id.tvProviderCityTaxPer);

        LinearLayout llInvoiceBasePriceBox = (LinearLayout) invoiceDialog.findViewById(R.id.llInvoiceBasePriceBox);
        LinearLayout llInvoiceOtherTax = (LinearLayout) invoiceDialog.findViewById(R.id.llInvoiceOtherTax);
        MyFontTextViewMedium tvInvoiceTripType = (MyFontTextViewMedium) invoiceDialog.findViewById(R.id.tvInvoiceTripType);
        LinearLayout llFixedTripPriceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llTripType);
        MyFontTextView tvFixedTripPrice = (MyFontTextView) invoiceDialog.findViewById(R.id.tvFixedTripValue);
        MyFontTextView tvInvoiceMinFareApplied=(MyFontTextView) invoiceDialog.findViewById(R.id.tvInvoiceMinFareApplied);
        LinearLayout llBasePriceInvoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llBasePriceInvoice);
        LinearLayout lldistanceCostInvoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llDistanceCostInvoice);
        LinearLayout llTimeCostInVoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llTimeCostInVoice);
        LinearLayout llWaitingTimeCostInvoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llWaitingTimeCostInvoice);
        LinearLayout llTaxInvoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llTaxInvoice);
        LinearLayout lSurgePriceInvoiceLayout = (LinearLayout) invoiceDialog.findViewById(R.id.llSurgePriceInvoice);

        /*
        * Data population for invoice layout
        * */

        FareBreakdown fareBreakdown = FareBreakdown.getInstance();
        // Overwrites the currency taken from the intent, so any text built from currency after
        // this uses the fare's currency.
        currency = fareBreakdown.getCurrency();
        tvPromoBonus.setText(currency + String.valueOf(fareBreakdown.getPromoBonus()));
        tvReferralBonus.setText(currency + String.valueOf(fareBreakdown.getReferralBonus()));
        tvTax.setText(fareBreakdown.getTax() + "%");
        tvBasePrice.setText(currency + String.valueOf(fareBreakdown.getBasePrice()));
        // The base distance uses the fare's own unit, while the distance lines below use the unit
        // from the intent. Example: base distance 3 gives "/3" plus the unit name, and 1 gives
        // just the unit name.
        tvBasePriceDistance.setText(formatUnitSuffix(fareBreakdown.getBasePriceDistance(), DialogUtils.getUnitName(this, fareBreakdown.getUnit())));

        tvDistanceCost.setText(currency + String.valueOf(fareBreakdown.getDistanceCost()));
        tvTimeCost.setText(currency + String.valueOf(fareBreakdown.getTimeCost()));
        tvInvoiceTotalCostValue.setText(currency + String.valueOf(fareBreakdown.getTotal()));
        tvInvoiceDistance.setText(fareBreakdown.getTotalDistance() + " " + DialogUtils.getUnitName(this, unit));
        tvInvoiceTripTime.setText(fareBreakdown.getTotalTime() + " " + getResources().getString(R.string.text_unit_mins));
        tvDistanceCharge.setText(currency + fareBreakdown.getPricePerUnitDistance() + "/" + DialogUtils.getUnitName(this, unit));
        tvTimePerCharge.setText(currency + fareBreakdown.getPricePerUnitTime() + getResources().getString(R.string.text_unit_per_time));
        tvTaxFee.setText(currency + fareBreakdown.getTaxFee());
        tvWaitingTimePerCharge.setText(fareBreakdown.getPriceForWaitingTime() + " " + getResources().getString(R.string.text_unit_mins));
        tvWaitingTimeCharge.setText(currency + fareBreakdown.getWaitingTimeCost());
        tvSurgePrice.setText(currency + fareBreakdown.getSurgeFee());
        // The multiplier is prefixed with x, so 1.5 shows as x1.5.
        tvSurgeFactor.setText("x" + fareBreakdown.getSurgeMultiplier());

        double FixedTripPrice = fareBreakdown.getTripTypeAmount();
        // Types 11, 12 and 13 show one fixed amount from getTripTypeAmount and hide the base price
        // and other tax boxes. Any other type shows the fixed layout only when isFixedFare is
        // true, using getFixedPrice instead.
        switch (fareBreakdown.getTripType()) {
            // Cases only change visibility and labels; a type that matches none and is not a fixed
            // fare leaves these boxes as the layout defines them.
            case 12:
                llFixedTripPriceLayout.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripPrice.setText(currency + FixedTripPrice);
                tvInvoiceTripType.setText(getResources().getString(R.string.text_zone_trip));
                break;

            case 11:
                llFixedTripPriceLayout.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripPrice.setText(currency + FixedTripPrice);
                tvInvoiceTripType.setText(getResources().getString(R.string.text_airport_trip));
                break;

            case 13:
                llFixedTripPriceLayout.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripPrice.setText(currency + FixedTripPrice);
                tvInvoiceTripType.setText(getResources().getString(R.string.text_city_trip));
                break;

            default:
                if (fareBreakdown.isFixedFare()) {
                    llFixedTripPriceLayout.setVisibility(View.VISIBLE);
                    llInvoiceBasePriceBox.setVisibility(View.GONE);
                    llInvoiceOtherTax.setVisibility(View.GONE);
                    tvFixedTripPrice.setText(currency + fareBreakdown.getFixedPrice());
                    tvInvoiceTripType.setText(getResources().getString(R.string.text_fixed_price));
                }
                break;
        }
        // The minimum fare note appears only for trip type 0 with minFareUsed equal to 1;
        // otherwise its visibility is left as the layout sets it.
        if (fareBreakdown.getMinFareUsed()==1 && fareBreakdown.getTripType()==0){
            tvInvoiceMinFareApplied.setVisibility(View.VISIBLE);
            tvInvoiceMinFareApplied.setText(getResources().getString(R.string.start_min_fare)+" " + currency + fareBreakdown.getMinFare() + " " +getResources().getString(R.string.text_applied));
        }

        // Mode 1 is shown as cash; every other mode, not only 0, is shown as card.
        if (fareBreakdown.getPaymentMode() == 1) {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cash, null));
            tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_cash));

        } else {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.card, null));
            tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_card));
        }

        tvInvoiceNumber.setText(fareBreakdown.getInvoiceNumber());

        tvWalletAmount.setText(getResources().getString(R.string.text_wallet) + " : " + fareBreakdown.getWalletPayment());

        // Mode 0 shows the remaining amount when it is above 0, else the card amount; any other
        // mode shows the cash amount. Example: mode 0 with remaining 5.0 shows the remain label
        // followed by " : 5.0".
        if (fareBreakdown.getPaymentMode() == 0) {
            if (fareBreakdown.getRemainingPayment() > 0) {
                tvRemainAmount.setText(getResources().getString(R.string.text_remain) + " : " + fareBreakdown.getRemainingPayment());
            } else {
                tvRemainAmount.setText(getResources().getString(R.string.text_card) + " : " + fareBreakdown.getCardPayment());
            }
        } else {
            tvRemainAmount.setText(getResources().getString(R.string.text_cash) + " : " + fareBreakdown.getCashPayment());
        }

        // Each breakdown row below is shown only for a strictly positive amount, so a zero or
        // negative amount hides the row instead of showing 0.
        if (fareBreakdown.getBasePrice() > 0) {
            llBasePriceInvoiceLayout.setVisibility(View.VISIBLE);
        } else {
            llBasePriceInvoiceLayout.setVisibility(View.GONE);
        }

        if (fareBreakdown.getDistanceCost() > 0) {
            lldistanceCostInvoiceLayout.setVisibility(View.VISIBLE);
        } else {
            lldistanceCostInvoiceLayout.setVisibility(View.GONE);
        }

        if (fareBreakdown.getTimeCost() > 0) {
            llTimeCostInVoiceLayout.setVisibility(View.VISIBLE);
        } else {
            llTimeCostInVoiceLayout.setVisibility(View.GONE);
        }

        if (fareBreakdown.getWaitingTimeCost() > 0) {
            llWaitingTimeCostInvoiceLayout.setVisibility(View.VISIBLE);
        } else {
            llWaitingTimeCostInvoiceLayout.setVisibility(View.GONE);
        }

        if (fareBreakdown.getTaxFee() > 0) {
            llTaxInvoiceLayout.setVisibility(View.VISIBLE);
        } else {
            llTaxInvoiceLayout.setVisibility(View.GONE);
        }

        if (fareBreakdown.getSurgeFee() > 0) {
            lSurgePriceInvoiceLayout.setVisibility(View.VISIBLE);
        } else {
            lSurgePriceInvoiceLayout.setVisibility(View.GONE);
        }

        // Tip, toll and the four tax rows set their value text only when visible, so hidden rows
        // keep the layout's text.
        if (fareBreakdown.getTipAmount() > 0) {
            llTip.setVisibility(View.VISIBLE);
            tvTipValue.setText(currency + fareBreakdown.getTipAmount());
        } else {
            llTip.setVisibility(View.GONE);
        }

        if (fareBreakdown.getTollAmount() > 0) {
            llToll.setVisibility(View.VISIBLE);
            tvTollValue.setText(currency + fareBreakdown.getTollAmount());
        } else {
            llToll.setVisibility(View.GONE);
        }

        if (fareBreakdown.getUserMiscellaneousTax() > 0) {
            llUserMiscellaneousTax.setVisibility(View.VISIBLE);
            tvUserMiscellaneousTax.setText(currency + fareBreakdown.getUserMiscellaneousTax());
        } else {
            llUserMiscellaneousTax.setVisibility(View.GONE);
        }

        // City tax rows show both the amount and its percentage; the percentage is not shown when
        // the amount is 0.
        if (fareBreakdown.getUserCityTax() > 0) {
            llUserCityTax.setVisibility(View.VISIBLE);
            tvUserCityTaxValue.setText(currency + fareBreakdown.getUserCityTax());
            tvUserCityTaxPer.setText(fareBreakdown.getUserCityTaxPercent() + "%");
        } else {
            llUserCityTax.setVisibility(View.GONE);
        }

        if (fareBreakdown.getProviderMiscellaneousTax() > 0) {
            llProviderMiscellaneousTax.setVisibility(View.VISIBLE);
            tvProviderMiscellaneousTax.setText(currency + fareBreakdown.getProviderMiscellaneousTax());
        } else {
            llProviderMiscellaneousTax.setVisibility(View.GONE);
        }

        if (fareBreakdown.getProviderCityTax() > 0) {
            llProviderCityTax.setVisibility(View.VISIBLE);
            tvProviderCityTaxValue.setText(currency + fareBreakdown.getProviderCityTax());
            tvProviderCityTaxPer.setText(fareBreakdown.getProviderCityTaxPercent() + "%");
        } else {
            llProviderCityTax.setVisibility(View.GONE);
        }

        // Widening after setContentView and before show makes the dialog span the screen width.
        WindowManager.LayoutParams layoutParams = invoiceDialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        invoiceDialog.getWindow().setAttributes(layoutParams);
        invoiceDialog.show();
    }
    //</editor-fold>

    //<editor-fold desc="Rate Related method">

    //method to show rating dialog
    private void showFeedbackDialog() {
        // A new dialog is built only when none exists or the last one is closed, so a second tap
        // while it is open does nothing.
        if (null == feedbackDialog || !feedbackDialog.isShowing()) {
            feedbackDialog = new Dialog(this);
            feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            feedbackDialog.setContentView(R.layout.dialog_feedback_history);
            feedbackDriverNameText = (MyFontTextView)
                    feedbackDialog.findViewById(R.id.tvDriverNameDialog);
            ratingBar = (RatingBar)
                    feedbackDialog.findViewById(R.id.feedbackDialogRatingBar);
            commentEdit = (MyFontEdittextView)
                    feedbackDialog.findViewById(R.id.etDialogComment);
            submitButton = (MyFontButton)
                    feedbackDialog.findViewById(R.id.btnDialogSubmitFeedback);
            // The submit button reports to this activity's onClick, which checks the rating before
            // calling submitRating.
            submitButton.setOnClickListener(this);
            // The name is copied from the screen's driver label, so it shows whatever that label
            // holds when the dialog opens, which bindTripDetail fills.
            feedbackDriverNameText.setText(driverNameText.getText().toString());
            WindowManager.LayoutParams layoutParams = feedbackDialog.getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
            feedbackDialog.getWindow().setAttributes(layoutParams);
            feedbackDialog.show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Full screen map dialog">

    // a touch down prepares the full screen map dialog
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every ACTION_DOWN on the map frame calls showFullMapDialog; returning false means this
        // listener does not consume the event, so the frame's own touch handling still runs.
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
                showFullMapDialog();
                break;
        }
        return false;
    }

    private void showFullMapDialog() {
        // Skipped while a dialog is showing, so repeated touches do not stack dialogs; the dialog
        // is built here but shown only from onPageFinished.
        if (null == mapDialog || !mapDialog.isShowing()) {
            mapDialog = new Dialog(this);
            mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mapDialog.setContentView(R.layout.dialog_full_map_history);
            setupMapWebView();
            WindowManager.LayoutParams layoutParams = mapDialog.getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
            // Full width, height fitted to content, and a transparent window background behind the
            // layout.
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mapDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            mapDialog.getWindow().setAttributes(layoutParams);
        }
    }

    private void setupMapWebView() {

        mapWebView = (WebView) mapDialog.findViewById(R.id.webViewMap);
        // Pinch zoom stays available through the built-in zoom while its on-screen buttons are
        // hidden.
        mapWebView.getSettings().setDisplayZoomControls(false);
        mapWebView.getSettings().setBuiltInZoomControls(true);
        // Initial scale 100 shows the page at 100 percent.
        mapWebView.setInitialScale(100);

        mapWebView.setWebViewClient(new WebViewClient() {

            /*
            * called when page is loaded
            * */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The dialog is shown only after the page has finished loading, unless a load
                // error discarded it.
                if (null != mapDialog) mapDialog.show();
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The toast shows the error object's string form; dismissing and nulling the
                // dialog means the next touch builds a new one and loads the page again.
                DialogUtils.showToast("" + error, TripHistoryDetailActivity.this);
                if (null != mapDialog) {
                    mapDialog.dismiss();
                    mapDialog = null;
                }
            }
        });

        // Loading starts here while the dialog is still hidden.
        mapWebView.loadUrl(mapUrl);
    }

    // IMP: method to toggle the map full screen
    private void toggleFullScreenMap() {
        // The visibility of fromToLayout serves as the toggle state; the details and from/to
        // panels always change together.
        if (fromToLayout.getVisibility() == View.VISIBLE) {

            detailsLayout.setVisibility(View.GONE);
            fromToLayout.setVisibility(View.GONE);


        } else {

            detailsLayout.setVisibility(View.VISIBLE);
            fromToLayout.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Utility method">

    /**
     * return yesterdays date
     */
    private String getYesterdayDateString() {
        // Uses the device's default time zone and the same dateFormat as setTripDateLabel, so the
        // string comparison there can match.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return responseParser.dateFormat.format(cal.getTime());
    }

    /*
    * method to get the unit label, prefixed with the count when it is more than one
    * */

    public String formatUnitSuffix(int count, String unit) {
        // Example: count 3 with unit "mi" gives "/3mi"; count 1, 0 or a negative count gives just
        // "mi".
        if (count > 1) {
            return "/" + count + unit;
        }
        return unit;
    }

    /*
    * setting up the Trip date label
    * */
    private void setTripDateLabel(String tripDate) {
        // Today is taken from the device clock at call time, so the label reflects the moment the
        // trip detail was bound.
        Date sysDate = new Date();
        String today = responseParser.dateFormat.format(sysDate);
        Logger.log("DATE", today);
        // Matching compares formatted strings, so tripDate must use exactly
        // responseParser.dateFormat's pattern to be labelled today or yesterday.
        if (tripDate.equals(today)) {
            dateText.setText(getResources().getString(R.string.text_today));
        } else if (tripDate.equals(getYesterdayDateString())) {
            dateText.setText(getResources().getString(R.string.text_yesterday));
        } else {
            try {
                Date date = responseParser.dateFormat.parse(tripDate);
                // dayFormat gives the day of month as text, which is parsed back to an int for
                // DialogUtils.formatDayOfMonth; the month name from monthFormat is appended after
                // a space.
                int dayOfMonth = Integer.valueOf(responseParser.dayFormat.format(date));
                String dateStr = DialogUtils.formatDayOfMonth(dayOfMonth);
                dateText.setText(dateStr + " " + responseParser.monthFormat.format(date));
            } catch (ParseException e) {
                // A date that does not parse leaves dateText unchanged.
                Logger.handleException("HistoryDetailActivity", e);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="API request & response handler">

    //IMP: method to make the api call for trip detail
    private void requestTripDetail(String tripId) {
        JSONObject objUserGetTripDetail = new JSONObject();
        try {
            // The body carries the user id, session token and trip id; accumulate on a fresh
            // object simply sets each key.
            objUserGetTripDetail.accumulate("user_id", userSession.getUserId());
            objUserGetTripDetail.accumulate("token", userSession.getSessionToken());
            objUserGetTripDetail.accumulate("trip_id", tripId);
            // Request id 19 ties the reply to the trip detail branch of onResponse, and this
            // activity is passed as the listener.
            new ApiRequest(this, "https://rides.example/usertripdetail", objUserGetTripDetail, 19, this, "POST");

            // Progress appears only after the request object is created; a JSONException skips
            // both and is only logged.
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_detail_history), false, null);

        } catch (JSONException e) {
            Logger.handleException("HistoryDetailActivity", e);
        }
    }

    // Bind the result get from response to the view
    private void bindTripDetail(String response) {
        try {
            // parseTripHistoryDetail fills tripDetail in place. A false result only dismisses the
            // progress dialog and leaves the screen unchanged.
            if (responseParser.parseTripHistoryDetail(response, tripDetail)) {
                createRoutePolyline();
                // costText uses the currency field as it stands now, which is the intent's value
                // unless the invoice has already replaced it.
                costText.setText(currency + tripDetail.getTotal());
                destText.setText(tripDetail.getDestinationAddress());
                srcText.setText(tripDetail.getSourceAddress());
                srcHeaderText.setText(DialogUtils.trimAddress(tripDetail.getSourceAddress()));
                destHeaderText.setText(DialogUtils.trimAddress(tripDetail.getDestinationAddress()));
                tripTimeText.setText(tripDetail.getTotalTime() + " " + getResources().getString(R.string.text_unit_mins));
                distanceText.setText(tripDetail.getTotalDistance() + " " + DialogUtils.getUnitName(this, unit));
                createTimeText.setText(tripDetail.getTripTime());
                driverNameText.setText(tripDetail.getProviderFirstName() + " " + tripDetail.getProviderLastName());
                tripNumberText.setText(getResources().getString(R.string.text_trip_number) + tripDetail.getTripNumber());
                Glide.with(this).load(tripDetail.getProviderPicture()).centerCrop().override(200, 200).placeholder(R.drawable.ellipse).error(R.drawable.ellipse).into(driverPhotoImage);
                // From here on a touch on the map frame loads this trip's web map.
                mapUrl = tripDetail.getMapUrl();
                int isRated = tripDetail.getIsUserRated();
                int isTipPaid = tripDetail.getIsTipPaid();
                // Either flag being nonzero hides the rate row; with both at 0 it keeps its layout
                // visibility.
                if (isRated != 0 || isTipPaid != 0) {
                    rateLayout.setVisibility(View.GONE);
                }
                setTripDateLabel(tripDetail.getDate());
                // Each route entry must be a two-element array read as latitude then longitude,
                // such as [12.5, 77.6]; a malformed entry throws JSONException, which skips the
                // markers and camera and only removes the progress dialog.
                JSONArray latlongArr = tripDetail.getRoutePoints();
                int latlongArrLen = latlongArr.length();

                for (int index = 0; index < latlongArrLen; index++) {
                    JSONArray latLong = latlongArr.getJSONArray(index);
                    LatLng latLngPoint = new LatLng(latLong.getDouble(0), latLong.getDouble(1));
                    routePolyline.add(latLngPoint);
                }

                // Markers come after all route points so the polyline drawn inside
                // moveCameraToPoints holds the whole route.
                showFromToMarkers(tripDetail.getSourceLocation(), tripDetail.getDestinationLocation());

                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.removeProgressDialog();
            }

        } catch (JSONException e) {
            Logger.handleException("HistoryDetailActivity", e);
            DialogUtils.removeProgressDialog();
        }
    }

    // submit rating to the server
    private void submitRating() {
        // The rating float from the bar and the comment text go with the user id, trip id and
        // token; request id 20 routes the reply to handleRatingResponse.
        JSONObject objGiveRating = new JSONObject();

        try {
            objGiveRating.accumulate("user_id", userSession.getUserId());
            objGiveRating.accumulate("trip_id", tripId);
            objGiveRating.accumulate("review", commentEdit.getText().toString());
            objGiveRating.accumulate("rating", ratingBar.getRating());
            objGiveRating.accumulate("token", userSession.getSessionToken());
            new ApiRequest(this, "https://rides.example/usergiverating", objGiveRating, 20, this, "POST");
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_ratting), false, null);

        } catch (JSONException e) {
            Logger.handleException("FeedbackFragment", e);
        }

    }

    private void handleRatingResponse(String response) {
        // Progress is removed before parsing so it goes away even when the reply is not valid
        // JSON.
        DialogUtils.removeProgressDialog();
        try {
            JSONObject obj = new JSONObject(response);
            // The feedback dialog closes on any parsed reply, success or not; a success also hides
            // the rate row so the trip cannot be rated again from this screen.
            feedbackDialog.dismiss();
            if (obj.getBoolean("success")) {
                DialogUtils.showToast(getResources().getString(R.string.text_succesfully_rated), this);
                rateLayout.setVisibility(View.GONE);
            } else {
                // A reply without "error_code" throws here, is logged, and shows no toast.
                String errorMsg = obj.getString("error_code");
                DialogUtils.showErrorToast(errorMsg, this);
            }
        } catch (JSONException e) {
            Logger.handleException("HistoryDetailActivity", e);
        }
    }

    @Override
    public void onResponse(String response, int requestId) {
        // Empty or null replies are dropped before dispatch, and ids other than 19 and 20 are
        // ignored.
        if (!TextUtils.isEmpty(response)) {
            switch (requestId) {

                case 19:
                    Logger.log("USER_TRIP_DETAIL", response);
                    bindTripDetail(response);
                    break;

                case 20:
                    Logger.log("USER_GIVE_RATING", response);
                    handleRatingResponse(response);
                    break;

            }

        }
    }

    //</editor-fold>

    //<editor-fold desc="Override method & click listener">

    @Override
    public void onClick(View view) {

        // One handler serves the rate row, the feedback submit button, the full screen icon and
        // the invoice button.
        switch (view.getId()) {
            case R.id.llHistoryRate:
                showFeedbackDialog();
                break;
            case R.id.btnDialogSubmitFeedback:
                // A rating of 0 is refused with a toast and no request is sent.
                if (ratingBar.getRating() != 0.0f) {
                    submitRating();
                } else {
                    DialogUtils.showToast(getResources().getString(R.string.msg_give_ratting), this);
                }
                break;
            case R.id.ivFullScreen:
                toggleFullScreenMap();
                break;
            case R.id.btnInvoice:
                showInvoiceDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below.
        setContentView(R.layout.activity_trip_history_detail);
        // An empty Trip is created up front for parseTripHistoryDetail to fill in place.
        tripDetail = new Trip();
        fromDate = new Date();
        toDate = new Date();

        initToolbar();
        setTitle(getResources().getString(R.string.text_trip_history_detail));
        // getValues from intent
        Bundle extras = getIntent().getExtras();
        // Without extras, tripId, userCreateTime and currency stay null and unit stays 0.
        if (extras == null) {
        } else {
            tripId = extras.getString("trip_id");
            userCreateTime = extras.getString("user_create_time");
            currency = extras.getString("currency");
            unit = extras.getInt("unit");

        }
        mapFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
        mapView = (CustomEventMapView) findViewById(R.id.mapView);
        // getMapAsync leads to onMapReady, which starts the trip detail request.
        mapView.getMapAsync(this);
        carDetailsCard = (CardView) findViewById(R.id.llCarDetails);
        costText = (MyFontTextView) findViewById(R.id.tvHistoryDetailCost);
        destText = (MyFontTextView) findViewById(R.id.tvFareDest);
        destHeaderText = (MyFontTextView) findViewById(R.id.tvFareDestHeader);
        tripTimeText = (MyFontTextView) findViewById(R.id.tvHistoryDetailTripTime);
        distanceText = (MyFontTextView) findViewById(R.id.tvHistoryDetailDistance);
        createTimeText = (MyFontTextView) findViewById(R.id.tvHistoryTripCreateTime);
        srcText = (MyFontTextView) findViewById(R.id.tvFareSrc);
        srcHeaderText = (MyFontTextView) findViewById(R.id.tvFareSrcHeader);
        dateText = (MyFontTextView) findViewById(R.id.tvHistoryDetailDate);
        dateText = (MyFontTextView) findViewById(R.id.tvHistoryDetailDate);
        driverNameText = (MyFontTextView) findViewById(R.id.tvHistoryDetailDriverName);
        driverPhotoImage = (ImageView) findViewById(R.id.ivHistoryDetailPhotoDialog);
        tripNumberText = (MyFontTextView) findViewById(R.id.tvHistoryTripNumber);
        rateLayout = (LinearLayout) findViewById(R.id.llHistoryRate);
        rateText = (MyFontTextView) findViewById(R.id.tvHistoryDetailRate);
        detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
        fromToLayout = (ConstraintLayout) findViewById(R.id.llFromAndTo);
        timeDistanceLayout = (LinearLayout) findViewById(R.id.llTimeAndDistance);
        fullScreenImage = (ImageView) findViewById(R.id.ivFullScreen);
        invoiceButton = (MyFontButton) findViewById(R.id.btnInvoice);
        invoiceButton.setOnClickListener(this);
        fullScreenImage.setOnClickListener(this);
        // Created before any map callback can reach showFromToMarkers, which clears and fills it.
        routePoints = new ArrayList<>();

        rateLayout.setOnClickListener(this);
        // Touches on the map frame go to onTouch, which opens the full screen web map.
        mapFrameLayout.setOnTouchListener(this);

        setupPlaceholder();
        // MapView needs onCreate, and later onResume, onPause and onDestroy, forwarded from the
        // activity lifecycle.
        mapView.onCreate(savedInstanceState);
        mapFrameLayout.getLocationOnScreen(mapLocationOnScreen);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered on every resume, so approval and connectivity callbacks reach
        // this screen whenever it returns to the foreground.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
        mapView.onResume();
    }

    //</editor-fold>
}
