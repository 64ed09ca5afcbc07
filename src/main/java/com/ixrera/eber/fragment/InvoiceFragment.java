/*
 * Shows the fare invoice for the session's current trip, lets the user submit it, and handles a
 * pending payment. onCreateView sends the invoice request and binds the views. Each reply comes
 * back through onResponse, which routes it by request code: 28 to bindInvoice, 56 to
 * handleSubmitResult and 55 to handlePayPendingResult. When the invoice reports a pending payment,
 * a dialog offers two choices. One is to retry the charge at once. The other opens
 * PaymentActivity, and returning from it triggers the same retry through onActivityResult.
 */
package com.ixrera.eber.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrera.R;
import com.ixrera.eber.PaymentActivity;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.models.FareBreakdown;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceFragment extends BaseFragment {

    private ImageView paymentImage;
    private MyFontTextView tipText;
    private MyFontTextView tollText;
    private MyFontTextView userMiscTaxText, userCityTaxText, providerMiscTaxText;
    private MyFontTextView providerCityTaxText;
    private LinearLayout userMiscTaxLayout, userCityTaxLayout, providerMiscTaxLayout,
            providerCityTaxLayout, basePriceBox, otherTaxLayout, tripTypeLayout;
    private MyFontTextViewMedium tripTypeText;
    private LinearLayout tollLayout, basePriceLayout, distanceCostLayout, timeCostLayout,
            waitingTimeLayout, taxLayout, surgePriceLayout;
    private LinearLayout tipLayout;
    /**
     * Created only by showPendingPaymentDialog and kept so that a visible dialog is reused rather
     * than stacked. It is also kept so that retryPendingPayment can dismiss it before sending a
     * new request.
     */
    private ConfirmDialog pendingPaymentDialog;

    private MyFontTextView paymentWithText, invoiceNumberText, walletAmountText,
            remainAmountText, userCityTaxPerText, providerCityTaxPerText,
            surgeMultiplierText, minFareText, timePerCostText, distancePerCostText,
            basePriceText, basePriceDistanceText, distanceCostText, timeCostText,
            totalCostText, distanceText, tripTimeText, taxValueText, taxPriceText,
            pricePerWaitingTimeText, waitingTimeFeeText, surgePriceText, fixedTripText,referralBonusText,promoBonusText;
    /**
     * Set in bindInvoice from the parsed invoice and reused for every amount label bound there.
     */
    private String currencySymbol, distanceUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request is sent before the views below are looked up. bindInvoice writes to these
        // fields, so the reply must be handled after this method has assigned them.
        fetchInvoice();
        View invoiceView = inflater.inflate(R.layout.fragment_invoice, container, false);
        basePriceText = invoiceView.findViewById(R.id.tvBasePriceValue);
        distanceCostText = invoiceView.findViewById(R.id.tvDistanceCostValue);
        timeCostText = invoiceView.findViewById(R.id.tvTimeCostValue);
        referralBonusText = invoiceView.findViewById(R.id.tvReferralBonusValue);
        promoBonusText = invoiceView.findViewById(R.id.tvPromoBonusValue);
        totalCostText = invoiceView.findViewById(R.id.tvTotalCost);
        distanceText = invoiceView.findViewById(R.id.tvInvoiceDistance);
        tripTimeText = invoiceView.findViewById(R.id.tvInvoiceTripTime);
        timePerCostText = invoiceView.findViewById(R.id.tvTimePerCost);
        distancePerCostText = invoiceView.findViewById(R.id.tvDistancePerCost);
        taxValueText = invoiceView.findViewById(R.id.tvTexValue);
        taxPriceText = invoiceView.findViewById(R.id.tvTexPriceValue);
        basePriceDistanceText = invoiceView.findViewById(R.id.tvBasePriceDistance);
        pricePerWaitingTimeText = invoiceView.findViewById(R.id.tvPriceperWaitingTime);
        waitingTimeFeeText = invoiceView.findViewById(R.id.tvWaitingTimeFeeValue);
        surgePriceText = invoiceView.findViewById(R.id.tvSurgePriceValue);
        surgeMultiplierText = invoiceView.findViewById(R.id.tvSurgeMultiplier);
        paymentImage = invoiceView.findViewById(R.id.ivPaymentImage);
        paymentWithText = invoiceView.findViewById(R.id.tvPaymentWith);
        invoiceNumberText = invoiceView.findViewById(R.id.tvInvoiceNumber);
        walletAmountText = invoiceView.findViewById(R.id.tvInvoiceWalletAmount);
        remainAmountText = invoiceView.findViewById(R.id.tvInvoiceRemainAmount);
        tipLayout = invoiceView.findViewById(R.id.llTip);
        tollLayout = invoiceView.findViewById(R.id.llToll);
        userMiscTaxLayout = invoiceView.findViewById(R.id.llUserMiscellaneousTax);
        userCityTaxLayout = invoiceView.findViewById(R.id.llUserCityTax);
        providerMiscTaxLayout = invoiceView.findViewById(R.id.llProviderMiscellaneousTax);
        providerCityTaxLayout = invoiceView.findViewById(R.id.llProviderCityTax);
        tipText = invoiceView.findViewById(R.id.tvTipValue);
        tollText = invoiceView.findViewById(R.id.tvTollValue);
        userMiscTaxText = invoiceView.findViewById(R.id.tvUserMiscellaneousTaxValue);
        userCityTaxText = invoiceView.findViewById(R.id.tvUserCityTaxValue);
        providerMiscTaxText = invoiceView.findViewById(R.id.tvProviderMiscellaneousTaxValue);
        providerCityTaxText = invoiceView.findViewById(R.id.tvProviderCityTaxValue);
        userCityTaxPerText = invoiceView.findViewById(R.id.tvUserCityTaxPer);
        providerCityTaxPerText = invoiceView.findViewById(R.id.tvProviderCityTaxPer);
        basePriceBox = invoiceView.findViewById(R.id.llInvoiceBasePriceBox);
        otherTaxLayout = invoiceView.findViewById(R.id.llInvoiceOtherTax);
        tripTypeText = invoiceView.findViewById(R.id.tvInvoiceTripType);
        tripTypeLayout = invoiceView.findViewById(R.id.llTripType);
        fixedTripText = invoiceView.findViewById(R.id.tvFixedTripValue);
        minFareText = invoiceView.findViewById(R.id.tvInvoiceMinFareApplied);
        basePriceLayout = invoiceView.findViewById(R.id.llBasePriceInvoice);
        distanceCostLayout = invoiceView.findViewById(R.id.llDistanceCostInvoice);
        timeCostLayout = invoiceView.findViewById(R.id.llTimeCostInVoice);
        waitingTimeLayout = invoiceView.findViewById(R.id.llWaitingTimeCostInvoice);
        taxLayout = invoiceView.findViewById(R.id.llTaxInvoice);
        surgePriceLayout = invoiceView.findViewById(R.id.llSurgePriceInvoice);
        return invoiceView;
    }

    /**
     * Builds the unit label shown beside the base price distance. A count above 1 gets a slash and
     * the count, so 3 with "km" gives "/3km". A count of 1, 0 or a negative count returns the
     * symbol alone.
     */
    public String formatUnitSuffix(int unitNumber, String symbol) {
        String format;
        if (unitNumber > 1) {
            format = "/" + unitNumber + symbol;
        } else {
            format = symbol;
        }

        return format;
    }

    /**
     * Switches the fare area to a single fixed amount: it shows the trip type row and hides the
     * base price box and the other tax rows. The amount is plain string concatenation of a double,
     * so "$" with 25.0 shows "$25.0".
     */
    private void showTripTypeFare(String currencySymbol, double fixedFare, String title) {
        tripTypeLayout.setVisibility(View.VISIBLE);
        basePriceBox.setVisibility(View.GONE);
        otherTaxLayout.setVisibility(View.GONE);
        fixedTripText.setText(currencySymbol + fixedFare);
        tripTypeText.setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: returning from PaymentActivity
        if (requestCode == 1001) {
            retryPendingPayment();
        }
    }

    /**
     * Null check needed because the dialog exists only after an invoice with a pending payment has
     * been bound.
     */
    private void dismissPendingDialog() {
        if (pendingPaymentDialog != null) {
            pendingPaymentDialog.dismiss();
        }
    }

    /**
     * Closes any open pending-payment dialog first, then posts the session's user, token and trip
     * ids. The reply arrives in onResponse under code 55 and goes to handlePayPendingResult, which
     * reopens the dialog if the retry does not succeed.
     */
    private void retryPendingPayment() {
        dismissPendingDialog();
        JSONObject object = new JSONObject();
        try {
            object.accumulate("user_id", activity.userSession.getUserId());
            object.accumulate("token", activity.userSession.getSessionToken());
            object.accumulate("trip_id", activity.userSession.getTripId());
            DialogUtils.showProgressDialog(activity, "Tring again", false, null);
            new ApiRequest(activity, "https://rides.example/pay_pending_payment", object, 55, this, "POST");
        } catch (Exception e) {
            Logger.handleException("InvoiceFragment", e);
        }
    }

    private void openPaymentActivity() {
        Intent i = new Intent(activity, PaymentActivity.class);
        // The flag tells PaymentActivity it was opened from the invoice; request code 1001 is what
        // onActivityResult matches to run the retry.
        i.putExtra("is_from_invoice", true);
        startActivityForResult(i, 1001);
    }

    /**
     * Wired to the toolbar Submit button in onActivityCreated. The reply comes back under code 56
     * and goes to handleSubmitResult, which clears the progress dialog shown here.
     */
    private void submitInvoice() {
        JSONObject object = new JSONObject();
        try {
            object.accumulate("user_id", activity.userSession.getUserId());
            object.accumulate("token", activity.userSession.getSessionToken());
            object.accumulate("trip_id", activity.userSession.getTripId());
            DialogUtils.showProgressDialog(activity, "Submit invoice", false, null);
            new ApiRequest(activity, "https://rides.example/user_submit_invoice", object, 56, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("InvoiceFragment", e);
        }
    }

    /**
     * Runs from onCreateView, so each creation of the view sends one request. The reply arrives
     * under code 28 and is bound by bindInvoice, which also removes the progress dialog shown
     * here.
     */
    private void fetchInvoice() {
        JSONObject object = new JSONObject();
        try {
            object.accumulate("trip_id", activity.userSession.getTripId());
            object.accumulate("token", activity.userSession.getSessionToken());
            object.accumulate("user_id", activity.userSession.getUserId());
            DialogUtils.showProgressDialog(activity, getResources().getString(R.string.msg_waiting_for_invoice), false, null);
            new ApiRequest(activity, "https://rides.example/getuserinvoice", object, 28, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("InvoiceFragment", e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindInvoice(String response) {
        // When parsing fails, none of the labels are touched and only the progress dialog is
        // removed in the else branch; after success every value is read from
        // FareBreakdown.getInstance().
        if (activity.responseParser.parseInvoice(response)) {
            FareBreakdown invoiceRes = FareBreakdown.getInstance();
            currencySymbol = invoiceRes.getCurrency();
            distanceUnit = DialogUtils.getUnitName(activity, invoiceRes.getUnit());
            promoBonusText.setText(currencySymbol + String.valueOf(invoiceRes.getPromoBonus()));
            referralBonusText.setText(currencySymbol + String.valueOf(invoiceRes.getReferralBonus()));
            taxValueText.setText(invoiceRes.getTax() + "%");
            basePriceText.setText(currencySymbol + String.valueOf(invoiceRes.getBasePrice()));
            basePriceDistanceText.setText(formatUnitSuffix(invoiceRes.getBasePriceDistance(), distanceUnit));
            distanceCostText.setText(currencySymbol + String.valueOf(invoiceRes.getDistanceCost()));
            timeCostText.setText(currencySymbol + String.valueOf(invoiceRes.getTimeCost()));
            totalCostText.setText(currencySymbol + String.valueOf(invoiceRes.getTotal()));
            distanceText.setText(invoiceRes.getTotalDistance() + " " + distanceUnit);
            tripTimeText.setText(invoiceRes.getTotalTime() + " " + activity.getResources().getString(R.string.text_unit_mins));
            distancePerCostText.setText(currencySymbol + invoiceRes.getPricePerUnitDistance() + "/" + distanceUnit);
            timePerCostText.setText(currencySymbol + invoiceRes.getPricePerUnitTime() + activity.getResources().getString(R.string.text_unit_per_time));
            taxPriceText.setText(currencySymbol + invoiceRes.getTaxFee());
            pricePerWaitingTimeText.setText(invoiceRes.getPriceForWaitingTime() + " " + activity.getResources().getString(R.string.text_unit_per_time));
            waitingTimeFeeText.setText(currencySymbol + invoiceRes.getWaitingTimeCost());
            surgePriceText.setText(currencySymbol + invoiceRes.getSurgeFee());
            surgeMultiplierText.setText("x" + invoiceRes.getSurgeMultiplier());
            // The dialog is shown before the rest of the labels are filled, so the invoice keeps
            // binding behind it.
            if (invoiceRes.getPendingPayment() == 1) {
                showPendingPaymentDialog();
            }

            // Cases 11, 12 and 13 each select a different title string for the fixed fare and use
            // the trip type amount. Any other trip type falls to default, where the fixed price is
            // shown only if isFixedFare is true. Otherwise the full base price breakdown stays
            // visible.
            double fixedPrice = invoiceRes.getTripTypeAmount();
            switch (invoiceRes.getTripType()) {
                case 11:
                    showTripTypeFare(currencySymbol, fixedPrice, getActivity().getResources().getString(R.string.text_airport_trip));
                    break;
                case 12:
                    showTripTypeFare(currencySymbol, fixedPrice, getActivity().getResources().getString(R.string.text_zone_trip));
                    break;
                case 13:
                    showTripTypeFare(currencySymbol, fixedPrice, getActivity().getResources().getString(R.string.text_city_trip));
                    break;
                default:
                    if (invoiceRes.isFixedFare()) {
                        showTripTypeFare(currencySymbol, invoiceRes.getFixedPrice(), getActivity().getResources().getString(R.string.text_fixed_price));
                    }
                    break;
            }


            // The minimum fare note is shown only when the minimum was used and the trip type is
            // 0, so any trip handled by the switch above never shows it.
            if (invoiceRes.getMinFareUsed() == 1 && invoiceRes.getTripType() == 0) {
                minFareText.setVisibility(View.VISIBLE);
                minFareText.setText(getResources().getString(R.string.start_min_fare) + " " + currencySymbol + invoiceRes.getMinFare() + " " + getResources().getString(R.string.text_applied));
            }

            invoiceNumberText.setText(invoiceRes.getInvoiceNumber());
            // The wallet amount is shown without the currency symbol, unlike the fare lines above.
            walletAmountText.setText(activity.getResources().getString(R.string.text_wallet) + " : " + invoiceRes.getWalletPayment());
            // Payment mode 0 is card, anything else is cash
            if (invoiceRes.getPaymentMode() == 0) {
                // For mode 0 a positive remaining amount takes priority. For example, a remaining
                // amount of 4.5 shows the remain label with 4.5, while 0 shows the card payment
                // instead.
                if (invoiceRes.getRemainingPayment() > 0) {
                    remainAmountText.setText(activity.getResources().getString(R.string.text_remain) + " : " + invoiceRes.getRemainingPayment());
                } else {
                    remainAmountText.setText(activity.getResources().getString(R.string.text_card) + " : " + invoiceRes.getCardPayment());
                }
            } else {
                remainAmountText.setText(activity.getResources().getString(R.string.text_cash) + " : " + invoiceRes.getCashPayment());
            }

            // Toll and tip rows are each shown only when their amount is above zero, so a zero or
            // negative amount hides the row entirely.
            if (invoiceRes.getTollAmount() > 0) {
                tollLayout.setVisibility(View.VISIBLE);
                tollText.setText(currencySymbol + invoiceRes.getTollAmount());
            } else {
                tollLayout.setVisibility(View.GONE);
            }
            if (invoiceRes.getTipAmount() > 0) {
                tipLayout.setVisibility(View.VISIBLE);
                tipText.setText(currencySymbol + invoiceRes.getTipAmount());
            } else {
                tipLayout.setVisibility(View.GONE);
            }
            // The progress dialog is removed on both branches so that the wait shown by
            // fetchInvoice always ends once a non-empty reply is handled.
            DialogUtils.removeProgressDialog();
        } else {
            DialogUtils.removeProgressDialog();
        }
    }

    private void showPendingPaymentDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated failures do not stack dialogs.
        if (pendingPaymentDialog == null || !pendingPaymentDialog.isShowing()) {
            pendingPaymentDialog = new ConfirmDialog(activity, getResources().getString(R.string.text_payment_pending_title), getResources().getString(R.string.message_pending_payment), getResources().getString(R.string.text_try_again), getResources().getString(R.string.text_edit_update_card)) {
                @Override
                public void onYes() {
                    // Retrying dismisses this dialog and sends the pending payment request again.
                    retryPendingPayment();

                }

                @Override
                public void onNo() {
                    // Opening the card screen leaves this dialog open; the retry that follows on
                    // return dismisses it.
                    openPaymentActivity();

                }
            };
            pendingPaymentDialog.show();
        }
    }

    private void handlePayPendingResult(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
            // On failure, or a reply that does not parse, the dialog is shown again so the user
            // can retry or change card.
            if (object.getBoolean("success")) {
                // A successful retry only removes the progress dialog; the invoice labels are not
                // refetched.
                DialogUtils.removeProgressDialog();
            } else {
                showPendingPaymentDialog();
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Logger.handleException("InvoiceFragment", e);
            showPendingPaymentDialog();
            DialogUtils.removeProgressDialog();
        }
    }

    private void handleSubmitResult(String response) {
        // Removed before parsing so that the progress dialog ends even when the reply is
        // malformed, in which case the error is only logged.
        DialogUtils.removeProgressDialog();
        JSONObject object;
        try {
            object = new JSONObject(response);
            if (object.getBoolean("success")) {
                // Only a successful submission moves on to feedback; a failure shows a toast built
                // from the returned error_code and leaves the user on the invoice.
                activity.goToFeedback();
            } else {
                DialogUtils.showErrorToast(object.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            Logger.handleException("InvoiceFragment", e);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // A null or empty reply is dropped before any routing, so none of the handlers or their
        // progress dialog removals run for it.
        if (!TextUtils.isEmpty(response)) {
            // Codes match the ones passed to ApiRequest in fetchInvoice, submitInvoice and
            // retryPendingPayment; unknown codes are ignored.
            switch (requestCode) {
                case 28:
                    Logger.log("GET_USER_INVOICE", response);
                    bindInvoice(response);
                    break;
                case 56:
                    Logger.log("USER_SUBMIT_INVOICE", response);
                    handleSubmitResult(response);
                    break;

                case 55:
                    Logger.log("PAY_PENDING_PAYMENT", response);
                    handlePayPendingResult(response);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This screen marks the trip as no longer in progress. It then replaces the toolbar action
        // with a Submit button that posts the invoice.
        activity.tripMode = false;
        activity.resetToolbarIcon();
        activity.resetToolbarButton();
        activity.setTitle(activity.getResources().getString(R.string.text_invoice));
        activity.setActionButton(activity.getResources().getString(R.string.text_submit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInvoice();
            }
        });
        // The background is replaced after setActionButton so that the drawable chosen here is
        // what the Submit button ends up with.
        activity.actionButton.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.selector_round_rect_shape_red, null));
    }

    @Override
    public void onClick(View v) {

    }
}
