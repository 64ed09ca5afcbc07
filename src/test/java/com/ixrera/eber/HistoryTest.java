/*
 * Robolectric tests for the bookings screen and for trip history with its detail screen, run
 * against a BackendStub started fresh for each test. Before each test a user is signed in through
 * ProfileTest.signIn. Each test puts trip JSON objects straight into backend.trips, opens a screen
 * through the shared AppRun, settles pending work, and then asserts on run.texts(), on views, or
 * on the trips the backend now holds. AppState is a process-wide singleton, so the flag one test
 * sets on it is cleared in the teardown.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.ixrera.R;
import com.ixrera.eber.models.AppState;

import backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** My bookings (scheduled trips and the ongoing one) and the trip history with a trip's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HistoryTest {

    /**
     * A day in milliseconds. The L makes later products such as 10 * DAY long; thirty days in int
     * would be 2,592,000,000, past the int limit of 2,147,483,647.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * A new stub per test, so no trip from one test shows in another.
     */
    private BackendStub backend;
    private final AppRun run = new AppRun();
    /**
     * The signed-in user; its user_id ties every seeded trip to this account.
     */
    private JSONObject user;

    @Before
    public void startBackend() throws Exception {
        // The stub must be running before signIn, because signIn registers the user with it.
        backend = BackendStub.start();
        user = ProfileTest.signIn(backend);
    }

    @After
    public void stopBackend() {
        // bookingsAreCancelledWithAReason sets provider-accepted to 1 on the shared AppState, and
        // without this reset a later test would start with a trip in progress.
        AppState.getInstance().setProviderAccepted(0);
        backend.stop();
    }

    /**
     * Formats an instant as an ISO-8601 UTC timestamp with milliseconds, the form used for
     * user_create_time. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A trip the user finished with driver p1 in a compact car, from Suria KLCC to KL Sentral, with its invoice. */
    private JSONObject finishedTrip(String id, long created, double total) throws Exception {
        // The route has three points; the detail test expects a marker at each end and a polyline
        // through all three. The total is reused as total_after_tax_fees and cash_payment, so the
        // invoice shows one figure, paid fully in cash with nothing remaining.
        JSONObject trip = new JSONObject().put("_id", id).put("unique_id", 70).put("user_id", user.get("user_id"))
                .put("current_provider", "p1").put("service_type_id", "kl-compact").put("payment_mode", 1)
                .put("source_address", "Suria KLCC, Jalan Ampang, 50088 Kuala Lumpur, Malaysia")
                .put("sourceLocation", new JSONArray("[3.1581, 101.7122]"))
                .put("destination_address", "KL Sentral, Jalan Stesen Sentral 5, 50470 Kuala Lumpur, Malaysia")
                .put("destinationLocation", new JSONArray("[3.1340, 101.6863]"))
                .put("startTripToEndTripLocations", new JSONArray("[[3.1581, 101.7122], [3.1478, 101.6934], [3.1340, 101.6863]]"))
                .put("currency", "RM").put("unit", 1).put("is_trip_completed", 1).put("is_trip_cancelled", 0)
                .put("is_trip_cancelled_by_user", 0).put("is_provider_rated", 0).put("user_create_time", utc(created))
                .put("total", total).put("total_distance", 4.2).put("total_time", 9).put("trip_type", 0)
                .put("invoice_number", "INV-" + id).put("distance_cost", 1.87).put("time_cost", 1.8).put("tax_fee", 0.75)
                .put("total_after_tax_fees", total).put("cash_payment", total).put("remaining_payment", 0).put("card_payment", 0)
                .put("wallet_payment", 0);
        // The remaining fee, tip and payment fields are set to 0 so each one is present without
        // changing the total.
        for (String zero : new String[] {"surge_fee", "referral_payment", "promo_payment", "total_waiting_time", "tip_amount",
                "toll_amount", "user_miscellaneous_fee", "user_tax_fee", "provider_miscellaneous_fee", "provider_tax_fee"}) {
            trip.put(zero, 0);
        }
        // The trip only reaches a screen opened after this call, since the history is fetched from
        // backend.trips when the screen loads.
        backend.trips.add(trip);
        return trip;
    }

    /**
     * Sets the open DatePickerDialog to the day daysAgo before today, confirms it and settles. It
     * returns that day as an unpadded year-month-day string. Calendar.MONTH counts from zero,
     * hence the +1, so month index 2 becomes 3. The caller must open the picker first; otherwise
     * the latest dialog is not a DatePickerDialog and the cast fails.
     */
    private String dayPicked(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Taps search, returns the message of the alert that appears and dismisses it so it no longer
     * covers the screen. If no alert opens, the lookup throws a NullPointerException.
     */
    private String searchMessage() {
        run.screen.findViewById(R.id.ivSearchHistory).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    @Test
    public void historyShowsDayHeadersAndFiltersByDate() throws Exception {
        long now = System.currentTimeMillis();
        // Trips ten days old, one day old and current cover the three header forms: a day number,
        // Yesterday and Today.
        finishedTrip("t-old", now - 10 * DAY, 20);
        finishedTrip("t-yesterday", now - DAY, 15);
        finishedTrip("t-today", now, 12.5);
        run.open(new Intent(AppRun.app(), TripHistoryActivity.class));
        RecyclerView list = (RecyclerView) run.screen.findViewById(R.id.history_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        String texts = run.texts();
        assertTrue(texts, texts.contains("Today | Aiman Rahman"));
        assertTrue(texts, texts.contains("RM 12.5"));
        assertTrue(texts, texts.contains("Yesterday | Aiman Rahman"));
        Date old = new Date(now - 10 * DAY);
        // An older trip is headed by its day of month in the default locale, for example 7 rather
        // than 07.
        assertTrue(texts, texts.contains(new SimpleDateFormat("d").format(old) + " | Aiman Rahman"));

        // With no dates chosen, search asks for a valid date; with only the from-date chosen, it
        // asks for the to-date.
        assertEquals(run.screen.getString(R.string.msg_plz_select_valid_date), searchMessage());
        run.screen.findViewById(R.id.rlFromDate).performClick();
        String from = dayPicked(1);
        assertEquals(run.screen.getString(R.string.msg_plz_select_to_date), searchMessage());
        run.screen.findViewById(R.id.rlToDate).performClick();
        dayPicked(0);
        // The chosen from-date is now shown in the unpadded form dayPicked returns.
        assertTrue(run.texts().contains(from));
        run.screen.findViewById(R.id.ivSearchHistory).performClick();
        run.settle();
        // The range from yesterday to today keeps the two newer trips and drops the one from ten
        // days ago.
        assertEquals(2, list.getAdapter().getItemCount());

        // The toolbar icon clears the filter, which brings back all three trips and removes the
        // shown date.
        run.screen.findViewById(R.id.ivToolbarIcon).performClick();
        run.settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(run.texts().contains(from));
    }

    @Test
    public void tripDetailShowsTheRouteInvoiceAndTakesARating() throws Exception {
        finishedTrip("t-today", System.currentTimeMillis(), 12.5);
        run.open(new Intent(AppRun.app(), TripHistoryActivity.class));
        RecyclerView list = (RecyclerView) run.screen.findViewById(R.id.history_recycler_view);
        list.getChildAt(0).findViewById(R.id.llHistory).performClick();
        // The row's click starts the detail screen; run.next() moves run.screen on to it.
        run.next();
        assertTrue(run.screen instanceof TripHistoryDetailActivity);
        String texts = run.texts();
        // The trailing spaces in "9 " and "4.2 " require the unit that follows total_time and
        // total_distance, so a stray 9 elsewhere can't satisfy the check.
        for (String shown : new String[] {"RM12.5", "Suria KLCC", "KL Sentral", "Aiman Rahman", "9 ", "4.2 ", "Today"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // A one-slot array lets the anonymous callback hand the map out; settle runs the callback.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) run.screen.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        run.settle();
        // One marker at each end of the trip, the first at the pickup, and one polyline through
        // every point of the route.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(new LatLng(3.1581, 101.7122), map[0].getMarkers().get(0).getPosition());
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());

        run.screen.findViewById(R.id.btnInvoice).performClick();
        assertTrue(run.texts(), run.texts().contains("INV-t-today"));
        // The invoice dialog is closed so the next taps reach the screen.
        AppRun.dialog().dismiss();

        // The full-screen icon toggles the details panel: the first tap hides it and the second
        // shows it again.
        run.screen.findViewById(R.id.ivFullScreen).performClick();
        assertEquals(View.GONE, run.screen.findViewById(R.id.llDetails).getVisibility());
        run.screen.findViewById(R.id.ivFullScreen).performClick();
        assertEquals(View.VISIBLE, run.screen.findViewById(R.id.llDetails).getVisibility());
        long time = SystemClock.uptimeMillis();
        // A touch-down on the map frame loads the full route map into a WebView. The activity
        // keeps that view in the private field mapWebView, so it is read through reflection.
        run.screen.findViewById(R.id.mapFrameLayout).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Field webView = TripHistoryDetailActivity.class.getDeclaredField("mapWebView");
        webView.setAccessible(true);
        WebView fullMap = (WebView) webView.get(run.screen);
        String mapUrl = shadowOf(fullMap).getLastLoadedUrl();
        // The URL joins the route points with pipes. 3.1340 appears as 3.134 because a double's
        // string form drops trailing zeros.
        assertTrue(mapUrl, mapUrl.contains("3.1581,101.7122|3.1478,101.6934|3.134,101.6863"));
        // The dialog holding the map opens only once the page reports that it has finished.
        shadowOf(fullMap).getWebViewClient().onPageFinished(fullMap, mapUrl);
        assertEquals("the map shows once loaded", fullMap, AppRun.dialog().findViewById(R.id.webViewMap));
        AppRun.dialog().dismiss();
        // A second touch builds a new WebView, so the field is read again before the error is sent
        // to it.
        run.screen.findViewById(R.id.mapFrameLayout).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        fullMap = (WebView) webView.get(run.screen);
        final Uri page = Uri.parse(mapUrl);
        // A failed main-frame load followed by the finish callback must not open the dialog.
        shadowOf(fullMap).getWebViewClient().onReceivedError(fullMap, new WebResourceRequest() {
            @Override public Uri getUrl() { return page; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        shadowOf(fullMap).getWebViewClient().onPageFinished(fullMap, mapUrl);
        assertNull("a map that failed to load stays closed", AppRun.dialog());

        // Submitting with no stars only shows a toast. Four stars then marks the trip rated on the
        // backend and hides the rate row.
        run.screen.findViewById(R.id.llHistoryRate).performClick();
        AppRun.dialog().findViewById(R.id.btnDialogSubmitFeedback).performClick();
        assertEquals(run.screen.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());
        ((RatingBar) AppRun.dialog().findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        AppRun.dialog().findViewById(R.id.btnDialogSubmitFeedback).performClick();
        run.settle();
        assertEquals(1, backend.trips.get(0).getInt("is_provider_rated"));
        assertEquals(run.screen.getString(R.string.text_succesfully_rated), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, run.screen.findViewById(R.id.llHistoryRate).getVisibility());
    }

    @Test
    public void bookingsAreCancelledWithAReason() throws Exception {
        // Two scheduled trips. Each start time is stored in UTC along with the trip's own time
        // zone, and neither trip is cancelled.
        backend.trips.add(new JSONObject().put("_id", "s1").put("user_id", user.get("user_id"))
                .put("source_address", "Pavilion Kuala Lumpur, 168 Jalan Bukit Bintang").put("timezone", "Asia/Kuala_Lumpur")
                .put("server_start_time", "2031-03-05T12:00:00.000Z").put("is_trip_cancelled", 0));
        backend.trips.add(new JSONObject().put("_id", "s2").put("user_id", user.get("user_id"))
                .put("source_address", "KL Sentral, Jalan Stesen Sentral 5").put("timezone", "Asia/Kuala_Lumpur")
                .put("server_start_time", "2031-03-06T12:00:00.000Z").put("is_trip_cancelled", 0));
        // Provider accepted and trip status 4 make the screen show an ongoing-trip card that reads
        // as driver arrived.
        AppState.getInstance().setProviderAccepted(1);
        AppState.getInstance().setTripStatus(4);
        AppState.getInstance().setSourceAddress("Suria KLCC");
        run.open(new Intent(AppRun.app(), BookingActivity.class));
        String texts = run.texts();
        // The start time of 12:00 UTC plus the eight-hour offset of Asia/Kuala_Lumpur gives 8:00
        // PM, so bookings are shown in each trip's own time zone.
        assertTrue(texts, texts.contains("5th March 2031, 8:00 PM | Pavilion Kuala Lumpur"));
        assertTrue(texts, texts.contains("Suria KLCC | " + run.screen.getString(R.string.text_driver_arrvied)));

        RecyclerView bookings = (RecyclerView) run.screen.findViewById(R.id.rcvBooking);
        // Tapping a booking opens the cancel dialog; confirming without a reason only shows a
        // toast and leaves the dialog open.
        AppRun.tap(bookings, 0);
        AppRun.dialog().findViewById(R.id.btnIamSure).performClick();
        assertEquals(run.screen.getString(R.string.msg_plz_give_valid_reason), ShadowToast.getTextOfLatestToast());
        AppRun.dialog().findViewById(R.id.rbReasonTwo).performClick();
        AppRun.dialog().findViewById(R.id.btnIamSure).performClick();
        // The second booking's dialog asks for its own reason instead of reusing the first one.
        // Dismissing it with btnCancel leaves that trip untouched.
        AppRun.tap(bookings, 1);
        AppRun.dialog().findViewById(R.id.btnIamSure).performClick();
        assertTrue("the next booking asks for its own reason", AppRun.dialog() != null);
        AppRun.dialog().findViewById(R.id.btnCancel).performClick();
        run.settle();
        // Reason two is sent as the changed-plan text, and only for the trip it was chosen for.
        assertEquals(run.screen.getString(R.string.text_reason_changed_plan), backend.trips.get(0).getString("cancel_reason"));
        assertFalse(backend.trips.get(1).has("cancel_reason"));
        assertTrue("the cancelled booking leaves the list: " + run.texts(), run.texts().contains("KL Sentral") && !run.texts().contains("Pavilion"));
        // After the first cancellation the remaining booking is row 0. Cancelling it with reason
        // three empties the list and shows the no-items view.
        AppRun.tap(bookings, 0);
        AppRun.dialog().findViewById(R.id.rbReasonThree).performClick();
        AppRun.dialog().findViewById(R.id.btnIamSure).performClick();
        run.settle();
        assertEquals(View.VISIBLE, run.screen.findViewById(R.id.tvNoItemBooking).getVisibility());

        // The ongoing-trip card closes the bookings screen rather than starting a new one.
        run.screen.findViewById(R.id.cvOngoingTrip).performClick();
        assertTrue("the ongoing trip's card leads back to it", run.screen.isFinishing());

        long finished = System.currentTimeMillis();
        finishedTrip("t-today", finished, 12.5);
        run.open(new Intent(AppRun.app(), TripHistoryActivity.class));
        // Unlike bookings, history formats times in the phone's default time zone, so the expected
        // text is built with that same zone.
        assertTrue("history keeps the phone's time zone", run.texts().contains(new SimpleDateFormat("h:mm a").format(new Date(finished))));
    }
}
