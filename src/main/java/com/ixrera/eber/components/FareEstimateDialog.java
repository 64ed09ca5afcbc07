/*
 * Presents a full-screen fare estimate for one vehicle type. The constructor looks up every view
 * once, and showFareEstimate fills them from its arguments, choosing between a base-fare breakdown
 * and a fixed-fare panel by trip type. showFareEstimate also stores whether an estimate is
 * enabled, and onClick later passes that flag to onEstimate. Back and destination taps go to
 * onBack and onDestinationClick, which subclasses implement.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.utils.DialogUtils;

public abstract class FareEstimateDialog extends Dialog implements View.OnClickListener {

    /*FIXED FARE COMPONENTS */
    private LinearLayout baseFareLayout, fixedFareLayout;
    private MyFontTextViewMedium tripTypeText, fixedRateAmountText,
            fixedRateMaxSizeText;

    private MyFontButton estimateButton;
    private MyFontTextViewMedium minFareText, perMileText, timeCostText, maxSizeText, etaText, mainFareEtaText, taxText, distanceText, cancelFeeText, surgeText;
    private MyFontTextView etaMessageText, destinationText, sourceText, vehicleTypeText, fareUnitText;
    private ImageView backImage, vehicleImage;
    private LinearLayout taxLayout, cancelFeeLayout, surgeLayout;
    /**
     * Set only by showFareEstimate and read when the estimate button is tapped; it is false until
     * the first call, so a tap before any fill sends false.
     */
    private boolean estimateEnabled;
    private Context context;


    public FareEstimateDialog(Context context) {
        // The transparent drawable set below removes the window's default background, so only the
        // layout's own views are drawn.
        super(context, R.style.no_background_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fare_est_detail);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.context = context;

        estimateButton = (MyFontButton) findViewById(R.id.btnGetFareEstimate);
        // The estimate button, the back image and the destination text all share this dialog as
        // their click listener, and onClick tells them apart by id.
        estimateButton.setOnClickListener(this);

        //Fixed Fare Layout
        baseFareLayout = (LinearLayout) findViewById(R.id.llBaseFareLayout);
        fixedFareLayout = (LinearLayout) findViewById(R.id.llFixedFareLayout);
        tripTypeText = (MyFontTextViewMedium) findViewById(R.id.tvTripType);
        fixedRateAmountText = (MyFontTextViewMedium) findViewById(R.id.tvFixedRateAmount);
        fixedRateMaxSizeText = (MyFontTextViewMedium) findViewById(R.id.tvFixedRateMaxSize);

        //Base Fare Text

        minFareText = (MyFontTextViewMedium) findViewById(R.id.tvMinFare);
        perMileText = (MyFontTextViewMedium) findViewById(R.id.tvPerMile);
        timeCostText = (MyFontTextViewMedium) findViewById(R.id.tvFareTimeCost);
        maxSizeText = (MyFontTextViewMedium) findViewById(R.id.tvMaxSize);
        etaText = (MyFontTextViewMedium) findViewById(R.id.tvEta);
        mainFareEtaText = (MyFontTextViewMedium) findViewById(R.id.tvMainFareEta);
        destinationText = (MyFontTextView) findViewById(R.id.tvFareDest);
        destinationText.setOnClickListener(this);
        sourceText = (MyFontTextView) findViewById(R.id.tvFareSrc);
        backImage = (ImageView) findViewById(R.id.ivFareBack);
        taxText = (MyFontTextViewMedium) findViewById(R.id.tvTax);
        etaMessageText = (MyFontTextView) findViewById(R.id.tvEtaMessage);
        backImage.setOnClickListener(this);
        vehicleTypeText = (MyFontTextView) findViewById(R.id.tvVehicleTypeName);
        distanceText = (MyFontTextViewMedium) findViewById(R.id.tvFareDistance);
        fareUnitText = (MyFontTextView) findViewById(R.id.tvFareUnit);
        cancelFeeText = (MyFontTextViewMedium) findViewById(R.id.tvCancelFee);
        vehicleImage = (ImageView) findViewById(R.id.ivVehicleImage);
        taxLayout = (LinearLayout) findViewById(R.id.llTax);
        cancelFeeLayout = (LinearLayout) findViewById(R.id.llCancelFee);
        surgeLayout = (LinearLayout) findViewById(R.id.llSurgePricing);
        surgeText = (MyFontTextViewMedium) findViewById(R.id.tvSurgePricing);

        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
    }

    /**
     * Hides the base fare and shows the fixed-fare panel; currency "USD", amount "25" and maxSize
     * "4" show "USD 25" and "4 " followed by the person label.
     */
    private void showFixedFare(String currency, String amount, String maxSize, String tripType) {
        baseFareLayout.setVisibility(View.GONE);
        fixedFareLayout.setVisibility(View.VISIBLE);
        tripTypeText.setText(tripType);
        fixedRateMaxSizeText.setText(maxSize + " " + context.getResources().getString(R.string.text_person));
        fixedRateAmountText.setText(currency + " " + amount);
    }

    /**
     * Only toggles visibility; showFareEstimate sets the base-fare texts whatever the trip type.
     */
    private void showBaseFare() {
        baseFareLayout.setVisibility(View.VISIBLE);
        fixedFareLayout.setVisibility(View.GONE);
    }

    public abstract void onBack();

    /**
     * Every text is set on each call, including the base-fare texts while the fixed panel is
     * showing. The vehicle image loads last, and vType must not be null, because a switch on a
     * null String throws.
     */
    public void showFareEstimate(String vType, String baseMinFare, int basePriceDistance, String baseMileageFare, String costPerMin,
                                 String maxSize, String estimatedMinFare, String etaTime, String srcAddress, String destAddress,
                                 String currency, Double distance, Double taxPercent, String distanceUnit, double cancelFee, String imageURL,
                                 boolean estimateEnable, String surgeRate, boolean surgeApply, int tripType, Double fixedAmount) {
        estimateEnabled = estimateEnable;
        vehicleTypeText.setText(vType);

        // Trip type 0 shows the base fare; 11, 12 and 13 show a fixed fare
        switch (tripType) {
            // Any other trip type leaves both panels as the previous call or the layout left them.
            // Type 11 reads fixedAmount, so it must not be null there, while types 12 and 13 reuse
            // estimatedMinFare.
            case 0:
                showBaseFare();
                break;
            case 11:
                showFixedFare(currency, fixedAmount.toString(), maxSize, context.getResources().getString(R.string.text_airport_trip));
                break;
            case 12:
                showFixedFare(currency, estimatedMinFare, maxSize, context.getResources().getString(R.string.text_zone_trip));
                break;
            case 13:
                showFixedFare(currency, estimatedMinFare, maxSize, context.getResources().getString(R.string.text_city_trip));
                break;
        }

        // The text after the minimum fare comes from DialogUtils.getMinFareSuffix with
        // basePriceDistance and the unit; currency "USD" and baseMinFare "5" start the text with
        // "USD 5".
        minFareText.setText(currency + " " + baseMinFare + DialogUtils.getMinFareSuffix(getContext(), basePriceDistance, distanceUnit));
        perMileText.setText(currency + " " + baseMileageFare + context.getResources().getString(R.string.text_unit_per_kms) +
                distanceUnit);
        timeCostText.setText(currency + " " + costPerMin + context.getResources().getString(R.string.text_unit_per_min));
        maxSizeText.setText(maxSize + " " + context.getResources().getString(R.string.text_person));
        mainFareEtaText.setText(currency + " " + estimatedMinFare);
        // Fixed suffixes are appended: etaTime "7" shows "7Min", and distance 12.5 shows "12.5KM".
        etaText.setText(etaTime + "Min");
        sourceText.setText(DialogUtils.trimAddress(srcAddress));
        destinationText.setText(DialogUtils.trimAddress(destAddress));
        distanceText.setText(distance + "KM");

        // Unboxing a null taxPercent throws a NullPointerException. The tax, cancel-fee and surge
        // rows are shown or hidden on every call, so a refilled dialog shows only its own.
        if (taxPercent > 0) {
            taxLayout.setVisibility(View.VISIBLE);
            // Concatenating a Double keeps the decimal point, so taxPercent 5.0 shows "5.0 %".
            taxText.setText(taxPercent + " %");
        } else {
            taxLayout.setVisibility(View.GONE);
        }

        // A fee of exactly 0 hides the row, while 2.5 with "USD" shows "USD 2.5".
        if (cancelFee > 0) {
            cancelFeeLayout.setVisibility(View.VISIBLE);
            cancelFeeText.setText(currency + " " + String.valueOf(cancelFee));
        } else {
            cancelFeeLayout.setVisibility(View.GONE);
        }

        // When enabled, the button shows the continue label and the destination text becomes
        // tappable, routing to onDestinationClick. When not, the destination text is not
        // clickable, so taps on it do nothing.
        if (estimateEnable) {
            estimateButton.setText(context.getResources().getString(R.string.text_continue));
            destinationText.setClickable(true);
        } else {
            // The layout's own label, as before any estimate was enabled.
            estimateButton.setText(context.getResources().getString(R.string.text_fare_est));
            destinationText.setClickable(false);
        }

        if (surgeApply) {
            surgeLayout.setVisibility(View.VISIBLE);
            // surgeRate is shown as given with "x" appended, so "1.5" becomes "1.5x"; the row is
            // hidden whenever surgeApply is false, whatever the rate.
            surgeText.setText(surgeRate + "x");
        } else {
            surgeLayout.setVisibility(View.GONE);
        }

        fareUnitText.setText(distanceUnit);

        // Only the error drawable differs: the two named types fall back to the sedan icon when
        // loading fails, and every other type falls back to the ellipse drawable. Each image is
        // center-cropped at 200 by 200 pixels.
        switch (vType) {
            case "EcoSedan":
                Glide.with(context)
                        .load(imageURL)
                        .centerCrop()
                        .override(200, 200)
                        .error(R.drawable.new_ic_sedan)
                        .into(vehicleImage);
                break;
            case "EcoCompact":
                Glide.with(context)
                        .load(imageURL)
                        .centerCrop()
                        .override(200, 200)
                        .error(R.drawable.new_ic_sedan)
                        .into(vehicleImage);
                break;
            default:
                Glide.with(context)
                        .load(imageURL)
                        .centerCrop()
                        .override(200, 200)
                        .error(R.drawable.ellipse)
                        .into(vehicleImage);
                break;
        }

    }

    public abstract void onEstimate(boolean estimateEnable);

    public abstract void onDestinationClick();

    @Override
    public void onClick(View v) {
        // The flag passed to onEstimate comes from the latest showFareEstimate call, not from the
        // button's text.
        switch (v.getId()) {
            case R.id.btnGetFareEstimate:
                onEstimate(estimateEnabled);
                break;
            case R.id.ivFareBack:
                onBack();
                break;
            case R.id.tvFareDest:
                onDestinationClick();
                break;
        }
    }

    /**
     * Runs on first show, after the constructor has found etaMessageText, and lets that text
     * scroll within its bounds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etaMessageText.setMovementMethod(new ScrollingMovementMethod());
    }
}
