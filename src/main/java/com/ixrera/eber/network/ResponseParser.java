/*
 * Turns JSON text from the ride server and from Google map web services into app data: some
 * methods write into the AppState, FareBreakdown and LocalStore singletons or into AppPreferences,
 * others append to lists the caller passes in, and two return maps. The class is itself a
 * singleton, and init must run before use because many methods write preferences or hand the
 * stored context to DialogUtils. Most server parsers check the success flag, read required fields
 * with get calls and optional ones with opt calls, and end a JSONException in a logged false
 * result. isValidResponse screens raw responses and ends the session on two error codes. Date
 * fields go through the shared format fields, and the UTC parser's zone is set before each parse.
 */
package com.ixrera.eber.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ixrera.eber.MainActivity;
import com.ixrera.eber.models.AppState;
import com.ixrera.eber.models.Document;
import com.ixrera.eber.models.FareBreakdown;
import com.ixrera.eber.models.Language;
import com.ixrera.eber.models.CityType;
import com.ixrera.eber.models.Country;
import com.ixrera.eber.models.Contact;
import com.ixrera.eber.models.LocalStore;
import com.ixrera.eber.models.PaymentCard;
import com.ixrera.eber.models.Trip;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from the shared formatters, so one instance serves every
 * caller.
 */
public class ResponseParser {

    /**
     * Created eagerly when the class loads, but its context and preferences stay null until init
     * is called.
     */
    private static ResponseParser instance = new ResponseParser();
    /**
     * Used to show toasts and to start the main activity; set only through init.
     */
    private Context context;
    /**
     * Receives the session, user, city payment and setting values that outlive a single screen.
     */
    private AppPreferences preferences;
    /**
     * The trailing Z is quoted, so it matches only the literal letter and sets no zone; each parse
     * site sets this format to UTC first so the server timestamp is read as UTC rather than in the
     * device zone.
     */
    public SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * These formats have no zone set here, so formatting with them gives the device's default zone
     * unless a caller changes the shared instance.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public SimpleDateFormat amPmTimeFormat = new SimpleDateFormat("h:mm a");
    /**
     * Keeps at most two fraction digits and drops trailing zeros, so 3.14159 prints as "3.14" and
     * 2.50 as "2.5".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Prints no fraction digits, so a value such as 3.7 is rounded and shown as "4".
     */
    public DecimalFormat integerFormat = new DecimalFormat("#");
    /**
     * Full month name and year, used below as the second half of a scheduled trip's start date.
     */
    public SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
    public SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    /**
     * Day of month with no leading zero, so its output can be read back as an integer from 1 to
     * 31.
     */
    public SimpleDateFormat dayFormat = new SimpleDateFormat("d");
    /**
     * Short weekday, two-digit day and short month name, for example "Mon, 05 Mar" in an English
     * locale.
     */
    public SimpleDateFormat dayMonthFormat = new SimpleDateFormat("EE, dd MMM");

    /**
     * Private so the eager instance above is the only one.
     */
    private ResponseParser() {
    }



    /**
     * Returns the same instance on every call; callers must still have run init once, or methods
     * that touch preferences or context fail.
     */
    public static ResponseParser getInstance(){
        return instance;
    }

    /**
     * Binds the parser to a context and its preferences
     *
     * @param context used for dialogs and for restarting the main screen
     */
    public void init(Context context) {
        // Preferences come from the context passed here, so calling init again with another
        // context rebinds both fields.
        this.preferences = AppPreferences.getInstance(context);
        this.context = context;
    }

    /**
     * Starts the main screen on a fresh task; used by isValidResponse after the session token has
     * been cleared.
     */
    private void restartMainActivity(){
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets the start work from a non-activity context, and with CLEAR_TASK it removes
        // every screen of the existing task so none can resume with the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * @param content of the response
     * @return true if response was successful
     */
    public boolean parseTripStatus(String content) {
        // Logs the raw body before parsing so a malformed response can still be inspected.
        Logger.log("ParseContent", content);

        // Any missing required field throws JSONException and the method returns false, but
        // setters that already ran keep their new values, so AppState may be partly updated.
        try {
            JSONObject response = new JSONObject(content);

            // A false success flag returns false here without a toast, unlike most other parsers
            // in this class.
            if (response.getBoolean("success")) {
                AppState state = AppState.getInstance();
                // The three opt calls default a missing field to an empty string, NaN and 0 in
                // turn, instead of failing the whole parse.
                state.setWaitingTimeStartAfterMinute(response.optString("waiting_time_start_after_minute"));
                state.setPriceForWaitingTime(response.optDouble("price_for_waiting_time"));
                state.setTotalWaitTime(response.optInt("total_wait_time"));

                JSONObject trip = response.getJSONObject("trip");
                state.setTotal(trip.getDouble("total"));
                state.setPromoPayment(trip.getDouble("promo_payment"));
                state.setReferralPayment(trip.getDouble("referral_payment"));
                state.setTotalAfterSurgeFees(trip.getDouble("total_after_surge_fees"));
                state.setFixedFare(trip.getBoolean("is_fixed_fare"));
                state.setTripEnd(trip.getInt("is_trip_end"));
                state.setTip(trip.getBoolean("is_tip"));
                state.setPaymentStatus(trip.optInt("payment_status"));
                // The trip ID goes into preferences, not AppState, like the city payment flags
                // below.
                preferences.putTripId(trip.getString("_id"));
                state.setPaymentMode(trip.getInt("payment_mode"));
                state.setProviderId(trip.getString("current_provider"));
                state.setSourceAddress(trip.getString("source_address"));
                state.setDestinationAddress(trip.getString("destination_address"));
                state.setProviderAccepted(trip.getInt("is_provider_accepted"));
                state.setTripStatus(trip.getInt("is_provider_status"));
                state.setProviderRated(trip.getInt("is_provider_rated"));
                state.setUnit(trip.getInt("unit"));
                state.setCurrency(trip.getString("currency"));
                state.setUniqueId(trip.getString("unique_id"));
                state.setTripTypeAmount(trip.optDouble("trip_type_amount"));
                state.setTripType(trip.optInt("trip_type"));
                // Read from the top level of the response, not from the trip object, and NaN when
                // absent.
                state.setCancellationFee(response.optDouble("cancellation_fee"));

                // The server sends location arrays as [latitude, longitude]; index 0 is latitude
                // and index 1 longitude.
                JSONArray sourceLocation = trip.getJSONArray("sourceLocation");
                state.setSourceLatitude(sourceLocation.getDouble(0));
                state.setSourceLongitude(sourceLocation.getDouble(1));
                JSONArray destinationLocation = trip.getJSONArray("destinationLocation");
                // Destination coordinates are read as text and handed to string setters, while the
                // source pair above is read as doubles.
                state.setDestinationLatitude(destinationLocation.getString(0));
                state.setDestinationLongitude(destinationLocation.getString(1));

                // The city detail block is required; without it the method returns false after the
                // trip fields above are already stored.
                JSONObject cityDetail = response.getJSONObject("city_detail");

                preferences.putPaymentModeCard(cityDetail.getInt("is_payment_mode_card"));
                preferences.putPaymentModeCash(cityDetail.getInt("is_payment_mode_cash"));
                preferences.putPromoApplyForCard(cityDetail.getInt("isPromoApplyForCard"));
                preferences.putPromoApplyForCash(cityDetail.getInt("isPromoApplyForCash"));
                // optInt gives 0 when the flag is absent.
                state.setPromoUsed(response.optInt("isPromoUsed"));

                // The server sends a relative path, which is joined to the fixed server prefix; a
                // missing field leaves the prefix alone as the URL.
                state.setMapPinImageUrl("https://rides.example/" + response.optString("map_pin_image_url"));
                return true;
            } else {
                return false;
            }

        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response of the user API
     * @param type     request type; type 12 skips the session and account fields
     * @return true if response was successful
     */
    public boolean parseUserDetail(String response, int type) {
        // Catches every exception type, not just JSONException, so a failure inside a preferences
        // or toast call also ends in a logged false.
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getBoolean("success")) {
                // Identity and profile fields are written for every request type; only the block
                // below depends on the type.
                preferences.putUserId(jsonResponse.getString("user_id"));
                preferences.putPhone(jsonResponse.getString("phone"));
                preferences.putBio(jsonResponse.optString("bio"));
                preferences.putAddress(jsonResponse.getString("address"));
                preferences.putZipCode(jsonResponse.getString("zipcode"));
                preferences.putFirstName(jsonResponse.getString("first_name"));
                preferences.putLastName(jsonResponse.getString("last_name"));
                preferences.putCity(jsonResponse.optString("city"));
                // The picture path is relative and is joined to the fixed server prefix before it
                // is stored.
                preferences.putProfilePicture("https://rides.example/" + jsonResponse.getString("picture"));
                preferences.putCountryPhoneCode(jsonResponse.getString("country_phone_code"));
                preferences.putGender(jsonResponse.optString("gender"));

                if (type != 12) {
                    // The session token is replaced here, so later authenticated calls use the
                    // token from this response.
                    preferences.putSessionToken(jsonResponse.getString("token"));
                    preferences.putSocialId(jsonResponse.getString("social_unique_id"));
                    preferences.putEmail(jsonResponse.getString("email"));
                    preferences.putLoginBy(jsonResponse.getString("login_by"));
                    preferences.putReferralCode(jsonResponse.getString("referral_code"));
                    preferences.putDocumentUploaded(jsonResponse.getInt("is_document_uploaded"));
                    preferences.putApproved(jsonResponse.getInt("is_approved"));
                    // Needs a nested country_detail object with a boolean is_referral; if it is
                    // missing the method returns false, but the preferences written above stay
                    // changed.
                    preferences.putCountryReferral(jsonResponse.getJSONObject("country_detail").getBoolean("is_referral"));
                    preferences.putReferral(jsonResponse.getInt("is_referral"));

                }
                // Both outcomes show a toast: the server's message on success, or the error code
                // on failure.
                DialogUtils.showMessageToast(jsonResponse.getString("message"), context);
                return true;
            } else {
                DialogUtils.showErrorToast(jsonResponse.getString("error_code"), context);
            }
        } catch (Exception e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response content from server
     * @param trip     Trip model
     * @return true if response was successful
     */
    public boolean parseTripHistoryDetail(String response, Trip trip) {
        // Fills the caller's Trip in place and also refreshes the shared FareBreakdown through
        // parseInvoice, so one response feeds both the detail and the invoice screens.
        try {

            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {

                JSONObject tripData = object.getJSONObject("trip");
                trip.setSourceAddress(tripData.getString("source_address"));
                trip.setDestinationAddress(tripData.getString("destination_address"));
                trip.setTripId(tripData.getString("_id"));
                trip.setTotalDistance(tripData.getString("total_distance"));
                trip.setTotal(tripData.getString("total"));
                // Sets the shared UTC parser's zone each time because the quoted Z in its pattern
                // carries no zone of its own.
                utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = utcDateTimeFormat.parse(tripData.getString("user_create_time"));
                // Date and time are split into two strings, both in the device's default zone
                // because these shared formats carry no zone.
                trip.setDate(dateFormat.format(date));
                trip.setTime(amPmTimeFormat.format(date));
                trip.setTotalTime(tripData.getString("total_time"));
                // These flags use optInt, so a missing one reads as 0 instead of aborting the
                // parse.
                trip.setCancelledByUser(tripData.optInt("is_trip_cancelled_by_user"));
                trip.setUniqueId(tripData.optString("unique_id"));
                trip.setCancellationFee(tripData.optInt("is_cancellation_fee"));
                trip.setTripCompleted(tripData.optInt("is_trip_completed"));
                trip.setProviderRated(tripData.optInt("is_provider_rated"));
                trip.setTripCancelled(tripData.optInt("is_trip_cancelled"));

                // The destination is optional: when its first element is JSON null the Trip keeps
                // whatever destination it had; the source pair below is required.
                if (!tripData.getJSONArray("destinationLocation").isNull(0)) {
                    trip.setDestinationLatLng(new LatLng(tripData.getJSONArray("destinationLocation").getDouble(0),
                            tripData.getJSONArray("destinationLocation").getDouble(1)));
                }
                trip.setSourceLatLng(new LatLng(tripData.getJSONArray("sourceLocation").getDouble(0),
                        tripData.getJSONArray("sourceLocation").getDouble(1)));

                // The raw array of path points is handed to the Trip as is, without being
                // converted here.
                trip.setTripLocations(object.getJSONArray("startTripToEndTripLocations"));

                JSONObject provider = object.getJSONObject("provider");
                trip.setProviderFirstName(provider.getString("first_name"));
                trip.setProviderLastName(provider.getString("last_name"));
                // The provider picture path is relative and gets the fixed server prefix.
                trip.setProviderPicture("https://rides.example/" + provider.getString("picture"));
                trip.setProviderPhone(provider.getString("phone"));

                trip.setMapImage(object.getString("map"));
                // Parses the same response text again to fill FareBreakdown; its boolean result is
                // not checked, so this method returns true even when the invoice part fails.
                parseInvoice(response);
                return true;
            } else {
                DialogUtils.showErrorToast(object.getString("error_code"), context);
                return false;
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        } catch (ParseException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param content   of the response
     * @param typeLists ArrayList to get response
     * @return true if response was successful
     */
    public boolean parseCityTypes(String content, ArrayList<CityType> typeLists) {
        // Logs the body before parsing so it can be inspected when the parse fails.
        Logger.log("ParseContent", content);

        try {
            JSONObject response = new JSONObject(content);
            if (response.getBoolean("success")) {
                AppState state = AppState.getInstance();
                // Kept as the raw server string; no date parsing happens here.
                state.setServerTime(response.getString("server_time"));
                JSONObject cityDetail = response.getJSONObject("city_detail");
                preferences.putPaymentModeCard(cityDetail.getInt("is_payment_mode_card"));
                preferences.putPaymentModeCash(cityDetail.getInt("is_payment_mode_cash"));
                preferences.putPromoApplyForCard(cityDetail.getInt("isPromoApplyForCard"));
                preferences.putPromoApplyForCash(cityDetail.getInt("isPromoApplyForCash"));
                // The city's timezone and fixed-fare flag go into AppState, while the payment
                // flags above go into preferences.
                state.setTimeZone(cityDetail.getString("timezone"));
                state.setFixedFare(cityDetail.getBoolean("is_ask_user_for_fixed_fare"));
                JSONArray citytypeArray = response.getJSONArray("citytypes");
                // Appends to the caller's list without clearing it, so calling twice with the same
                // list duplicates the entries.
                for (int i = 0, citytype_length = citytypeArray.length(); i < citytype_length; i++) {
                    CityType city = new CityType();

                    JSONObject citytype = citytypeArray.getJSONObject(i);
                    city.setBasePrice(citytype.getDouble("base_price"));
                    city.setId(citytype.getString("_id"));
                    city.setPricePerUnitDistance(citytype.getDouble("price_per_unit_distance"));
                    city.setMaxSpace(citytype.getInt("max_space"));
                    city.setCancellationFee(citytype.getDouble("cancellation_fee"));
                    city.setPriceForTotalTime(citytype.getDouble("price_for_total_time"));
                    city.setCreatedAt(citytype.optString("created_at"));
                    city.setUpdatedAt(citytype.optString("updated_at"));
                    city.setPriceForWaitingTime(citytype.getDouble("price_for_waiting_time"));
                    city.setBasePriceDistance(citytype.getInt("base_price_distance"));
                    city.setTax(citytype.getDouble("tax"));
                    city.setProviderProfit(citytype.getDouble("provider_profit"));
                    city.setMinFare(citytype.getDouble("min_fare"));
                    // Currency comes from the top level and unit from the city detail, so every
                    // type in one response shares the same values.
                    city.setCurrency(response.getString("currency"));
                    city.setUnit(cityDetail.getInt("unit"));
                    city.setSurgeStartHour(citytype.optString("surge_start_hour"));
                    city.setSurgeMultiplier(citytype.optString("surge_multiplier"));
                    // Only an exact value of 1 enables surge hours; 0, a missing field or any
                    // other number gives false.
                    city.setSurgeHours(citytype.optInt("is_surge_hours") == 1);
                    city.setSurgeEndHour(citytype.optString("surge_end_hour"));
                    // Each city type needs a nested type_details object, which supplies the
                    // vehicle type's own ID, name, description and images.
                    JSONObject typeDetail = citytype.getJSONObject("type_details");
                    city.setTypeId(typeDetail.getString("_id"));
                    city.setTypeName(typeDetail.optString("typename"));
                    city.setDescription(typeDetail.getString("description"));
                    // Both image paths are relative and get the fixed server prefix.
                    city.setTypeImageUrl("https://rides.example/" + typeDetail.getString("type_image_url"));
                    city.setMapPinImageUrl("https://rides.example/" + typeDetail.getString("map_pin_image_url"));
                    // Each type is added only after all its fields parse, but types added in
                    // earlier iterations stay in the list if a later one fails.
                    typeLists.add(city);
                }
                return true;
            } else {
                DialogUtils.showErrorToast(response.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }

        return false;
    }

    /**
     * @param content   of the response
     * @param cardLists ArrayList to get response
     * @return true if response was successful
     */
    public boolean parseCards(String content, ArrayList<PaymentCard> cardLists, HashMap<String, String> wallet, ArrayList<Language> lists) {
        // Uses a result flag instead of early returns, so every path reaches the single return at
        // the end.
        boolean isSuccess = false;
        try {
            JSONObject response = new JSONObject(content);
            if (response.getBoolean("success")) {
                // The three wallet values are stored as strings under their own JSON keys,
                // whatever their JSON type.
                wallet.put("wallet", response.getString("wallet"));
                wallet.put("wallet_currency_code", response.getString("wallet_currency_code"));
                wallet.put("is_use_wallet", response.getString("is_use_wallet"));
                JSONArray cardArray = response.getJSONArray("card");
                // Cards are appended to the caller's list; cards added before a failing entry
                // remain there when the method returns false.
                for (int i = 0, card_length = cardArray.length(); i < card_length; i++) {
                    PaymentCard card = new PaymentCard();

                    JSONObject cardDetail = cardArray.getJSONObject(i);
                    card.setId(cardDetail.getString("_id"));
                    card.setCardType(cardDetail.getString("card_type"));
                    card.setLastFour(cardDetail.getString("last_four"));
                    card.setCreatedAt(cardDetail.getString("created_at"));
                    card.setUpdatedAt(cardDetail.getString("updated_at"));
                    card.setPaymentToken(cardDetail.getString("payment_token"));
                    card.setCustomerId(cardDetail.getString("customer_id"));
                    card.setIsDefault(cardDetail.getInt("is_default"));
                    cardLists.add(card);
                }

                JSONArray paymentGateways = response.getJSONArray("payment_gateway");

                // Payment gateways are stored as Language objects, which carry only an ID and a
                // name here.
                for (int k = 0, gate_length = paymentGateways.length(); k < gate_length; k++) {

                    JSONObject gateway = paymentGateways.getJSONObject(k);
                    Language paymentGateway = new Language();
                    paymentGateway.setId(gateway.getInt("id"));
                    paymentGateway.setName(gateway.getString("name"));
                    lists.add(paymentGateway);
                }

                isSuccess = true;
            } else {
                DialogUtils.showErrorToast(response.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return isSuccess;
    }

    /**
     * @param response string returned from API
     * @return return true if success is true
     */
    public boolean parseInvoice(String response) {
        // Logs the body before parsing; the failure log below uses a different tag from the other
        // parsers.
        Logger.log("ParseContent", response);

        try {
            // Fetches the shared invoice first, so a successful parse overwrites the fields of the
            // one FareBreakdown every screen reads.
            FareBreakdown invoice = FareBreakdown.getInstance();
            JSONObject content = new JSONObject(response);
            if (content.getBoolean("success")) {
                // The tripservice block holds the pricing rules; the trip block below holds the
                // amounts actually charged.
                JSONObject tripService = content.getJSONObject("tripservice");

                invoice.setTax(tripService.getDouble("tax"));
                invoice.setBasePriceDistance(tripService.getInt("base_price_distance"));
                invoice.setBasePrice(tripService.getDouble("base_price"));
                invoice.setPricePerUnitDistance(tripService.getDouble("price_per_unit_distance"));
                invoice.setPriceForTotalTime(tripService.getDouble("price_for_total_time"));
                invoice.setPriceForWaitingTime(tripService.getDouble("price_for_waiting_time"));
                invoice.setSurgeMultiplier(tripService.getDouble("surge_multiplier"));
                // User tax, provider tax and minimum fare use optDouble and become NaN when
                // absent, while the rates above are required.
                invoice.setUserTax(tripService.optDouble("user_tax"));
                invoice.setProviderTax(tripService.optDouble("provider_tax"));
                invoice.setMinFare(tripService.optDouble("min_fare"));

                JSONObject trip = content.getJSONObject("trip");

                invoice.setDistanceCost(trip.getDouble("distance_cost"));
                invoice.setTimeCost(trip.getDouble("time_cost"));
                invoice.setSurgeFee(trip.getDouble("surge_fee"));
                invoice.setReferralPayment(trip.getDouble("referral_payment"));
                invoice.setPromoPayment(trip.getDouble("promo_payment"));
                invoice.setTotalDistance(trip.getDouble("total_distance"));
                // Totals, tax and payment split fields are required; a missing one stops the parse
                // after the earlier setters have run, leaving FareBreakdown partly updated.
                invoice.setTotal(trip.getDouble("total"));
                invoice.setTotalTime(trip.getDouble("total_time"));
                invoice.setTotalWaitingTime(trip.getDouble("total_waiting_time"));
                invoice.setCurrency(trip.getString("currency"));
                invoice.setUnit(trip.getInt("unit"));
                invoice.setTaxFee(trip.getDouble("tax_fee"));
                invoice.setTotalAfterTaxFees(trip.getDouble("total_after_tax_fees"));
                invoice.setPaymentMode(trip.getInt("payment_mode"));
                invoice.setInvoiceNumber(trip.getString("invoice_number"));
                // Waiting cost, wallet payment, trip type and the fixed-fare fields are optional:
                // a missing double reads as NaN, a missing int as 0 and a missing boolean as
                // false.
                invoice.setWaitingTimeCost(trip.optDouble("waiting_time_cost"));
                invoice.setWalletPayment(trip.optDouble("wallet_payment"));
                invoice.setRemainingPayment(trip.getDouble("remaining_payment"));
                invoice.setCardPayment(trip.getDouble("card_payment"));
                invoice.setCashPayment(trip.getDouble("cash_payment"));
                invoice.setTipAmount(trip.getDouble("tip_amount"));
                invoice.setTollAmount(trip.getDouble("toll_amount"));
                invoice.setUserMiscellaneousFee(trip.getDouble("user_miscellaneous_fee"));
                invoice.setUserTaxFee(trip.getDouble("user_tax_fee"));
                invoice.setProviderMiscellaneousFee(trip.getDouble("provider_miscellaneous_fee"));
                invoice.setProviderTaxFee(trip.getDouble("provider_tax_fee"));
                invoice.setTripType(trip.optInt("trip_type"));
                invoice.setTripTypeAmount(trip.optDouble("trip_type_amount"));
                invoice.setMinFareUsed(trip.optInt("is_min_fare_used"));
                invoice.setPendingPayments(trip.optInt("is_pending_payments"));
                invoice.setFixedPrice(trip.optDouble("fixed_price"));
                invoice.setFixedFare(trip.optBoolean("is_fixed_fare"));
                return true;
            } else {
                DialogUtils.showErrorToast(content.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("InvoiceFragment", e);
        }

        return false;
    }

    /**
     * @param response of the api
     * @param myTrips  the ArrayList to get all the trips from the API call
     * @return returns true if all the data successfully get or else returns false
     */
    public boolean parseTripHistory(String response, ArrayList<Trip> myTrips) {
        // Logs the body before parsing so a malformed history response can be inspected.
        Logger.log("ParseContent", response);

        try {
            JSONObject content = new JSONObject(response);

            if (content.getBoolean("success")) {
                JSONArray trips = content.getJSONArray("trips");
                // Appends one Trip per history row to the caller's list; rows added before a
                // failing row stay in the list.
                for (int i = 0, trip_length = trips.length(); i < trip_length; i++) {
                    JSONObject data = trips.getJSONObject(i);
                    Trip trip = new Trip();

                    trip.setTripId(data.getString("trip_id"));
                    // Provider name and picture sit on the row itself; the picture path gets the
                    // fixed server prefix.
                    trip.setProviderPicture("https://rides.example/" + data.getString("picture"));
                    trip.setProviderFirstName(data.getString("first_name"));
                    trip.setProviderLastName(data.getString("last_name"));
                    // Total and time are optional and become empty strings when absent, while
                    // currency and unit are required.
                    trip.setTotal(data.optString("total"));
                    trip.setCancelledByUser(data.getInt("is_trip_cancelled_by_user"));
                    // Reset on every row because the shared parser must read the quoted Z
                    // timestamp as UTC.
                    utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = utcDateTimeFormat.parse(data.getString("user_create_time"));
                    // The list heads its rows with the date in the device zone, and the time apart.
                    trip.setDate(dateFormat.format(date));
                    // Uses the 12-hour pattern, for example "3:05 PM", in the device zone.
                    trip.setTime(amPmTimeFormat.format(date));
                    trip.setTotalTime(data.optString("time"));
                    trip.setCurrency(data.getString("currency"));
                    trip.setUnit(data.getInt("unit"));
                    myTrips.add(trip);
                }
                return true;
            } else {
                DialogUtils.showErrorToast(content.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        } catch (ParseException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response of the API response
     * @return true if response data was parsed successfully
     */
    public boolean parseFareEstimate(String response) {
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);

            // A false success flag returns false silently; no error toast is shown for estimates.
            if (content.getBoolean("success")) {
                AppState state = AppState.getInstance();
                // Fare, distance, time and base price are required, and trip type defaults to 0
                // when absent.
                state.setEstimatedFare(content.getDouble("estimated_fare"));
                state.setDistance(content.getDouble("distance"));
                state.setTime(content.getInt("time"));
                state.setTripType(content.optInt("trip_type"));
                state.setBasePrice(content.getDouble("base_price"));

                return true;
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response       of the API response
     * @param scheduledTrips to add the parser data
     * @return true if the response data successfully parsed
     */
    public boolean parseScheduledTrips(String response, ArrayList<Trip> scheduledTrips) {
        // Logs the body before parsing so it can be inspected when parsing fails.
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);
            if (content.getBoolean("success")) {

                JSONArray trips = content.getJSONArray("scheduledtrip");

                // An empty list falls through to the final return false with no toast, so callers
                // see the same result as for a failed parse.
                if (trips.length() != 0) {
                    for (int i = 0, len = trips.length(); i < len; i++) {
                        Trip trip = new Trip();
                        JSONObject schedule = trips.getJSONObject(i);
                        trip.setTripId(schedule.getString("_id"));
                        trip.setSourceAddress(schedule.getString("source_address"));
                        // Needed each time because the quoted Z in the pattern sets no zone on its
                        // own.
                        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = utcDateTimeFormat.parse(schedule.getString("server_start_time"));
                        // The time and the date are in the trip's zone, formatted by copies so that
                        // the shared formats keep the device zone for the other screens.
                        SimpleDateFormat tripTimeFormat = (SimpleDateFormat) amPmTimeFormat.clone();
                        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an
                        // unknown zone string shows GMT times instead of failing.
                        tripTimeFormat.setTimeZone(TimeZone.getTimeZone(schedule.getString("timezone")));
                        trip.setStartTime(tripTimeFormat.format(date));
                        // The day and month copies reuse the time copy's zone so all three parts
                        // of the start time agree near midnight.
                        SimpleDateFormat tripDayFormat = (SimpleDateFormat) dayFormat.clone();
                        tripDayFormat.setTimeZone(tripTimeFormat.getTimeZone());
                        SimpleDateFormat tripMonthFormat = (SimpleDateFormat) monthYearFormat.clone();
                        tripMonthFormat.setTimeZone(tripTimeFormat.getTimeZone());
                        // Integer.valueOf turns the "d" output, for example "5", into a day number
                        // from 1 to 31.
                        trip.setStartDate(DialogUtils.formatDayOfMonth(Integer.valueOf(tripDayFormat.format(date))) + " " + tripMonthFormat.format(date));
                        // Only the ID, source address, start time and start date are set on each
                        // scheduled Trip.
                        scheduledTrips.add(trip);
                    }
                    return true;
                }
            } else {
                DialogUtils.showErrorToast(content.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        } catch (ParseException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response string of this parser
     */
    public boolean parseCreateTrip(String response) {
        // Logs the body before parsing so it can be inspected when parsing fails.
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);

            if (content.getBoolean("success")) {
                AppState state = AppState.getInstance();
                // The trip ID and a created flag of 1 go to preferences; the assigned provider's
                // details go to AppState.
                preferences.putTripId(content.getString("trip_id"));
                preferences.putTripCreated(1);
                state.setProviderFirstName(content.getString("first_name"));
                state.setProviderLastName(content.getString("last_name"));
                // The provider picture path is relative and gets the fixed server prefix.
                state.setProviderPicture("https://rides.example/" + content.getString("picture"));
                state.setProviderPhone(content.getString("phone"));
                state.setProviderId(content.getString("provider_id"));
                state.setCarModel(content.getString("car_model"));
                state.setCarNumber(content.getString("car_number"));
                // A false success flag returns false here without an error toast.
                return true;
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response of the API response to be parsed
     * @param myCards  ArrayList to set parsed data
     * @return true if the response was successfully parsed
     */
    public boolean parseAddCard(String response, ArrayList<PaymentCard> myCards) {
        try {
            JSONObject content = new JSONObject(response);

            if (content.getBoolean("success")) {
                // The new card is read from the top level of the response, not from a nested
                // object, and is appended to the caller's list.
                PaymentCard card = new PaymentCard();
                card.setId(content.getString("_id"));
                card.setCardType(content.getString("card_type"));
                card.setLastFour(content.getString("last_four"));
                card.setPaymentToken(content.getString("payment_token"));
                card.setCustomerId(content.getString("customer_id"));
                // Unlike parseCards, no created or updated times are read, so those fields stay
                // unset on the added card.
                card.setIsDefault(content.getInt("is_default"));
                myCards.add(card);
                return true;
            } else {
                DialogUtils.showErrorToast(content.getString("error_code"), context);
            }

        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response of the API response
     * @return true if the parser successfully parsed the response
     */
    public boolean parseProvider(String response) {
        // Logs the body before parsing so it can be inspected when parsing fails.
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);
            if (content.getBoolean("success")) {
                AppState state = AppState.getInstance();
                JSONObject data = content.getJSONObject("provider");

                state.setProviderFirstName(data.getString("first_name"));
                state.setProviderLastName(data.getString("last_name"));
                // The provider ID comes from the _id field of the nested provider object,
                // overwriting any ID set earlier by trip status.
                state.setProviderId(data.getString("_id"));
                state.setCarModel(data.getString("car_model"));
                state.setCarNumber(data.getString("car_number"));
                state.setProviderPicture("https://rides.example/" + data.getString("picture"));
                state.setProviderPhone(data.getString("phone"));
                // Provider country phone code is stored only by this parser, alongside the phone
                // number.
                state.setProviderCountryPhoneCode(data.getString("country_phone_code"));

                // The location array is [latitude, longitude], read as text for AppState's string
                // setters.
                JSONArray location = data.getJSONArray("providerLocation");
                state.setProviderLatitude(location.getString(0));
                state.setProviderLongitude(location.getString(1));
                return true;
            } else {
                DialogUtils.showErrorToast(content.getString("error_code"), context);
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response string from server
     * @param contacts ArrayList to pass the contacts
     * @return true if the response is parsed
     */
    public boolean parseEmergencyContacts(String response, ArrayList<Contact> contacts) {
        // Logs the body before parsing so it can be inspected when parsing fails.
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);

            if (content.getBoolean("success")) {

                JSONArray details = content.getJSONArray("emergency_contact_data");

                // Contacts are appended to the caller's list; a contact that fails to parse stops
                // the loop, and earlier ones stay in the list.
                for (int i = 0, len = details.length(); i < len; i++) {
                    Contact contact = new Contact();
                    JSONObject data = details.getJSONObject(i);
                    contact.setId(data.getString("_id"));
                    contact.setName(data.getString("name"));
                    contact.setPhone(data.getString("phone"));
                    // The share flag is kept as an int as the server sends it.
                    contact.setAlwaysShareRideDetail(data.getInt("is_always_share_ride_detail"));
                    contacts.add(contact);
                }
                // A false success flag returns false without an error toast.
                return true;
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * Reads a Google Distance Matrix response for a single origin and destination and returns the
     * first element's values as strings, or null when any expected field is missing.
     */
    public HashMap<String, String> parseDistanceMatrix(String response) {
        Logger.log("ParseContent", response);

        HashMap<String, String> distanceInfo = new HashMap<>();
        try {
            JSONObject distanceObject = new JSONObject(response);

//            for getting duration from google map api
            String destinationAddress = distanceObject.getJSONArray("destination_addresses").getString(0);
            // Only the first origin and destination address are kept; any further entries are
            // ignored.
            String originAddress = distanceObject.getJSONArray("origin_addresses").getString(0);
            JSONArray rows = distanceObject.getJSONArray("rows");
            JSONArray elements = rows.getJSONObject(0).getJSONArray("elements");
            // Takes element [0][0], the pair of the first origin and the first destination.
            JSONObject element = elements.getJSONObject(0);
            // In the Distance Matrix format, distance.value is in meters and duration.value in
            // seconds; both are read as text here.
            String distance = element.getJSONObject("distance").getString("value");
            String duration = element.getJSONObject("duration").getString("value");
            // The text field is the human-readable duration string.
            String text = element.getJSONObject("duration").getString("text");

            distanceInfo.put("destination_addresses", destinationAddress);
            distanceInfo.put("distance", distance);
            distanceInfo.put("duration", duration);
            distanceInfo.put("origin_addresses", originAddress);
            distanceInfo.put("text", text);

        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
            // Callers get null rather than an empty map on a JSON failure, unlike parseGeocode,
            // which returns an empty map.
            distanceInfo = null;
        }
        return distanceInfo;
    }

    /**
     * @param response data received from the API
     * @param lists    ArrayList of the language model class
     */
    public void parsePaymentGateways(String response, ArrayList<Language> lists) {

        // Reads no success flag; the result depends only on both gateway arrays being present.
        try {
            JSONObject data = new JSONObject(response);

            // The top-level list holds every gateway with its ID and name; the city list holds
            // only the IDs this city allows.
            JSONArray gateways = data.getJSONArray("payment_gateway");

            JSONObject cityDetail = data.getJSONObject("city_detail");

            JSONArray cityGateways = cityDetail.getJSONArray("payment_gateway");
            int gatewayCount = gateways.length(), c_payment_length = cityGateways.length();
            // The outer loop follows the city's ID list, so the result keeps the city order: with
            // gateways [10, 20] and city IDs [20, 10], the list gets 20 first and then 10.
            for (int k = 0; k < c_payment_length; k++) {

                for (int i = 0; i < gatewayCount; i++) {

                    JSONObject gateway = gateways.getJSONObject(i);
                    // A city ID with no matching gateway adds nothing, and an ID listed twice by
                    // the city adds the gateway twice.
                    if (gateway.getInt("id") == cityGateways.getInt(k)) {
                        Language paymentGateway = new Language();
                        paymentGateway.setId(gateway.getInt("id"));
                        paymentGateway.setName(gateway.getString("name"));

                        lists.add(paymentGateway);
                    }
                }
            }

        } catch (JSONException e) {
            // Failure is only logged; entries added before the error stay in the caller's list and
            // nothing is returned.
            Logger.handleException("ParseContent", e);
        }
    }

    /**
     * @param response string returned from API
     * @return true if response was successfully parsed
     */
    public boolean parseAppSettings(String response) {
        try {
            JSONObject content = new JSONObject(response);
            // A false success flag returns false without a toast, leaving the stored settings
            // unchanged.
            if (content.getBoolean("success")) {
                // Keys and IDs for external services are stored as received, overwriting earlier
                // values.
                preferences.putGoogleApiKey(content.getString("android_user_app_google_key"));
                preferences.putStripePublishableKey(content.getString("stripe_publishable_key"));
                preferences.putHotlineAppId(content.getString("hotline_app_id"));
                preferences.putHotlineAppKey(content.getString("hotline_app_key"));
                preferences.putTwilioNumber(content.getString("twilio_number"));
                // The two verification switches are required booleans; a missing one aborts the
                // parse after the keys above are already stored.
                preferences.putEmailVerification(content.getBoolean("userEmailVerification"));
                preferences.putSmsVerification(content.getBoolean("userSms"));
                preferences.putContactUsEmail(content.getString("contactUsEmail"));
                preferences.putAdminPhone(content.getString("admin_phone"));
                // The pre-start minutes and user path flag are optional and default to 0 and
                // false.
                preferences.putScheduledRequestPreStartMinute(content.optInt("scheduledRequestPreStartMinute"));
                preferences.putUserPath(content.optBoolean("userPath"));

                return true;
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
        }
        return false;
    }

    /**
     * @param response string returned from API
     * @param countries ArrayList to get result
     * @return true if response was successfully parsed
     */
    public boolean parseCountries(String response, ArrayList<Country> countries) {
        // Logs the body before parsing so it can be inspected when parsing fails.
        Logger.log("ParseContent", response);
        try {
            JSONObject content = new JSONObject(response);
            // No success flag is checked; a response with a country array is parsed whatever its
            // other fields say.
            JSONArray countryArray = content.getJSONArray("country");

            // Clears the caller's list first, so it holds only this response's countries, or a
            // partial list if an entry fails.
            countries.clear();
            for(int i = 0;i<countryArray.length();i++){
                Country country = new Country();
                JSONObject jsonObject = countryArray.getJSONObject(i);
                country.setCountryPhoneCode(jsonObject.getString("countryphonecode"));
                country.setCountryName(jsonObject.getString("countryname"));
                // Maximum and minimum phone number lengths are stored for each country.
                country.setPhoneNumberLength(jsonObject.getInt("phone_number_length"));
                country.setPhoneNumberMinLength(jsonObject.getInt("phone_number_min_length"));
                countries.add(country);
            }


            return true;
        }catch (JSONException e){
            Logger.handleException("ParseContent",e);
        }
    return false;
    }


    /**
     * @param response string from API
     * @return false if the response is empty or the session is no longer valid
     */
    public boolean isValidResponse(String response) {

        // Starts false so an empty response stays invalid.
        boolean isValid = false;

        if (TextUtils.isEmpty(response)) {
            // An empty or null body is logged and reported as invalid without being parsed.
            Logger.log("HTTP_RESPONSE", response);
        } else {
            try {

                JSONObject content = new JSONObject(response);

                // optBoolean yields false for a missing flag, so a body without a success field
                // goes through the error code checks.
                if (!content.optBoolean("success")) {

                    String errorCode = content.optString("error_code");

                    // error codes 451 and 474 clear the session token and restart the app
                    if (TextUtils.equals(errorCode, "451")) {
                        // 451 and 474 are handled the same way: toast, clear token, restart the
                        // main screen.
                        DialogUtils.showErrorToast(errorCode, context);
                        // The token is cleared before the restart so the fresh main screen starts
                        // with no session.
                        preferences.putSessionToken(null);
                        isValid = false;
                        restartMainActivity();
                    } else if (TextUtils.equals(errorCode, "474")) {
                        DialogUtils.showErrorToast(errorCode, context);

                        preferences.putSessionToken(null);
                        isValid = false;
                        restartMainActivity();
                    } else {
                        // Any other error code counts as valid, so the caller's own parser handles
                        // the failure and shows its error.
                        isValid = true;
                    }
                } else {
                    isValid = true;
                }
            } catch (JSONException e) {
                Logger.handleException("ParseContent", e);
                // A body that is not JSON is treated as valid and passed on to the caller.
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Appends one Document per entry to the caller's list; picture paths get the fixed server
     * prefix and dates become plain yyyy-MM-dd text.
     */
    public boolean parseDocuments(String response, ArrayList<Document> documents){
        try{
            JSONObject content = new JSONObject(response);
            if(content.getBoolean("success")){
                JSONArray jsonArray = content.getJSONArray("userdocument");
                // An entry that fails a required field stops the loop and returns false; documents
                // added before it stay in the list.
                for(int i = 0,len=jsonArray.length();i<len;i++){
                    Document userDocument = new Document();
                    JSONObject object = jsonArray.getJSONObject(i);
                    userDocument.setId(object.getString("_id"));
                    userDocument.setDocumentPicture("https://rides.example/"+object.getString("document_picture"));
                    userDocument.setName(object.getString("name"));
                    userDocument.setUploaded(object.getInt("is_uploaded"));
                    userDocument.setHasExpiredDate(object.getBoolean("is_expired_date"));
                    userDocument.setHasUniqueCode(object.getBoolean("is_unique_code"));
                    userDocument.setOption(object.getInt("option"));

                    // A missing or empty unique code becomes an empty string, so the field is
                    // never null.
                    if(!TextUtils.isEmpty(object.optString("unique_code"))){
                        userDocument.setUniqueCode(object.optString("unique_code"));
                    }else {
                        userDocument.setUniqueCode("");
                    }

                    if(!TextUtils.isEmpty(object.optString("expired_date"))){
                        // Set before parsing because the quoted Z in the pattern does not make the
                        // parser read UTC by itself.
                        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try  {

                            Date date = utcDateTimeFormat.parse(object.getString("expired_date"));
                            // Only the date part is kept, formatted in the device's default zone.
                            userDocument.setExpiredDate(dateFormat.format(date));
                        } catch (ParseException e) {
                            userDocument.setExpiredDate("");
                            Logger.handleException("ParseContent",e);
                        }
                    }else {
                        userDocument.setExpiredDate("");
                    }

                    documents.add(userDocument);
                }
                return true;

            }

        }catch (JSONException e){
            Logger.handleException("ParseContent",e);
        }
        return false;
    }
    /**
     * Reads a Google Geocoding response and keeps the first result's coordinates plus the names of
     * its locality, district, region and country.
     */
    public HashMap<String, String> parseGeocode(String response) {
        Logger.log("ParseContent", response);
        HashMap<String, String> addressComponent = new HashMap<>();

        try {
            JSONObject content = new JSONObject(response);

            // A status other than OK returns an empty map, the same as a JSON failure.
            if (content.getString("status").equals("OK")) {
                // Only the first result is read; any others are ignored.
                JSONObject jsonObject = content.getJSONArray("results").getJSONObject(0);
                JSONArray addressComponents = jsonObject.getJSONArray("address_components");
                //getting lat and lng of the first result
                JSONObject geometry = jsonObject.getJSONObject("geometry");
                // Latitude and longitude are stored as text in the map under lat and lng.
                addressComponent.put("lat", geometry.getJSONObject("location").getString("lat"));
                addressComponent.put("lng", geometry.getJSONObject("location").getString("lng"));

                for (int k = 0, len = addressComponents.length(); k < len; k++) {
                    JSONObject component = addressComponents.getJSONObject(k);
                    JSONArray types = component.getJSONArray("types");

                    // Only the first type of each component is compared, so a component whose
                    // locality type is not listed first is skipped, and a later component of the
                    // same type overwrites an earlier one.
                    if ("locality".equals(types.get(0).toString())) {
                        addressComponent.put("locality", component.getString("long_name"));
                    } else if ("administrative_area_level_2".equals(types.get(0).toString())) {
                        addressComponent.put("administrative_area_level_2", component.getString("long_name"));
                    } else if ("administrative_area_level_1".equals(types.get(0).toString())) {
                        addressComponent.put("administrative_area_level_1", component.getString("long_name"));
                    } else if ("country".equals(types.get(0).toString())) {
                        addressComponent.put("country", component.getString("long_name"));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.handleException("ParseContent", e);
            // Replaces the map so the caller gets none of the partial values on failure.
            addressComponent = new HashMap<>();
        }

        return addressComponent;
    }

    /**
     * @param response from the API call
     * @return true if successfully parsed or else returns false
     */
    public boolean parseUserAddress(String response) {
        // Updates the shared LocalStore with the saved home and work addresses and coordinates.
        try {
            JSONObject content = new JSONObject(response);
            if (content.getBoolean("success")) {
                LocalStore state = LocalStore.getInstance();
                JSONObject location = content.getJSONObject("user_address");

                // Short addresses are reset first, so an address that is now empty leaves its
                // short form empty rather than stale.
                state.setHomeShortAddress("");
                state.setWorkShortAddress("");

                state.setHomeAddress(location.getString("home_address"));

                // Coordinates are read only when the address is non-empty; when it is empty the
                // stored coordinates are not touched.
                if (!TextUtils.isEmpty(state.getHomeAddress())) {
                    state.setHomeShortAddress(DialogUtils.trimAddress(state.getHomeAddress()));
                    // The location array is [latitude, longitude], read as doubles.
                    state.setHomeLatitude(location.getJSONArray("home_location").getDouble(0));
                    state.setHomeLongitude(location.getJSONArray("home_location").getDouble(1));
                }

                state.setWorkAddress(location.getString("work_address"));

                // The work address follows the same rule as the home address above.
                if (!TextUtils.isEmpty(state.getWorkAddress())) {
                    state.setWorkShortAddress(DialogUtils.trimAddress(state.getWorkAddress()));
                    state.setWorkLatitude(location.getJSONArray("work_location").getDouble(0));
                    state.setWorkLongitude(location.getJSONArray("work_location").getDouble(1));
                }
                return true;
            }
        } catch (JSONException e) {
            // Logged under a different tag from the other parsers; the method then returns false,
            // with any fields set before the error kept.
            Logger.handleException("MapFragment", e);
        }
        return false;
    }
}
