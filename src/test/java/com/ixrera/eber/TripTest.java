/*
 * Plays whole trips on the rider's trip screen against BackendStub. A test enters in one of two
 * ways. book() signs in through HomeTest and books on the map as a rider would, leaving the driver
 * still to accept. openTrip() creates the trip through the Trips createtrip answer, passes the
 * reply to ResponseParser, has HomeTest.drive play the driver's steps, then opens home on that
 * trip. driverDoes sends one driver step and pushes it to the screen, while waitForPoll lets the
 * app's status poll find steps that were not pushed. Trips.chargesSucceed is static, so @After
 * resets it.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ixrera.R;
import com.ixrera.eber.models.AppState;
import com.ixrera.eber.network.ResponseParser;

import backend.BackendStub;
import backend.Trips;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The trip screen: the driver's steps, what the rider does during the trip, its end, the invoice and the rating. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    /**
     * Tests compare these points with equals against marker and polyline positions. PICKUP is the
     * source of every trip, PAVILION the destination chosen on the map, and MID_VALLEY the
     * destination of openTrip.
     */
    static final LatLng PICKUP = new LatLng(3.1478, 101.6934);
    static final LatLng PAVILION = new LatLng(3.149, 101.7134);
    static final LatLng MID_VALLEY = new LatLng(3.1178, 101.6776);

    BackendStub backend;
    /**
     * Holds the signed-in rider, or null until book() or openTrip() signs in; openTrip reuses it,
     * so one test can open several trips for the same rider.
     */
    JSONObject user;
    final AppRun run = new AppRun();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @After
    public void stopBackend() {
        // The flag is static on Trips, so without this reset a test that turns charges on would
        // leave them on for every later test.
        Trips.chargesSucceed = false;
        backend.stop();
    }

    /** The rider books a ride to Pavilion on the map, as BookingTest does; its driver is asked. */
    JSONObject book() throws Exception {
        user = HomeTest.signIn(backend, 1, "merdeka-square");
        HomeTest.openHome(run);
        return rideToPavilion();
    }

    /** On the map: Pavilion from the place picker, then Ride now. */
    JSONObject rideToPavilion() {
        run.screen.findViewById(R.id.tvDestinationLocation2).performClick();
        // The destination field starts a picker for a result; the test answers that request itself
        // with RESULT_OK and place id pavilion-kl.
        ShadowActivity.IntentForResult picker = shadowOf(run.screen).getNextStartedActivityForResult();
        shadowOf(run.screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_ID, "pavilion-kl"));
        run.settle();
        tap(R.id.btnRideNow);
        // The new booking is the last entry in backend.trips. Tests keep this object and later
        // read the backend's changes from it, such as the rating and the payment mode.
        return backend.trips.get(backend.trips.size() - 1);
    }

    /** The rider's trip from Jalan Raja to Mid Valley in a compact car, played by its driver up to the step; home opens on it. */
    JSONObject openTrip(int paymentMode, String... actions) throws Exception {
        // The first call signs in and gives ResponseParser the app context before parseCreateTrip
        // runs; later calls in the same test reuse that rider.
        if (user == null) {
            user = HomeTest.signIn(backend, 1, "merdeka-square");
            ResponseParser.getInstance().init(AppRun.app());
        }
        // Calls the Trips createtrip handler directly with the fields the app's booking request
        // carries; payment_mode 1 shows as Cash and 0 as Card.
        JSONObject booked = new Trips(backend).answer("createtrip", new JSONObject().put("user_id", user.getString("user_id"))
                .put("token", user.getString("token")).put("service_type_id", "kl-compact").put("latitude", PICKUP.latitude)
                .put("longitude", PICKUP.longitude).put("source_address", "Jalan Raja, 50050 Kuala Lumpur, Malaysia")
                .put("d_latitude", MID_VALLEY.latitude).put("d_longitude", MID_VALLEY.longitude)
                .put("destination_address", "Mid Valley Megamall").put("payment_mode", paymentMode));
        // Parsing the reply as the app would parse its own booking is what lets openHome open on
        // this trip.
        ResponseParser.getInstance().parseCreateTrip(booked.toString());
        for (String action : actions) {
            // Each action, such as accept or start, is played before the screen opens, so the
            // screen starts at that point without any push.
            HomeTest.drive(backend, booked.getString("trip_id"), action);
        }
        HomeTest.openHome(run);
        return backend.trips.get(backend.trips.size() - 1);
    }

    void driverDoes(JSONObject trip, String action) throws Exception {
        // HomeTest.drive changes the trip on the backend, and its result goes to BookingTest.push
        // as the notification the rider would receive; settle() lets the screen react.
        BookingTest.push(HomeTest.drive(backend, trip.getString("_id"), action));
        run.settle();
    }

    /** The status poll runs every five seconds. */
    void waitForPoll() {
        // Runs six rounds of settle(), one more than the five-second poll interval if each round
        // covers a second, so at least one poll takes place.
        for (int second = 0; second < 6; second++) {
            run.settle();
        }
    }

    void tap(int id) {
        run.screen.findViewById(id).performClick();
        run.settle();
    }

    String texts() {
        // Removes one trailing " |" from run.texts(), so the expected strings can end on the last
        // text.
        return run.texts().replaceAll(" \\|$", "");
    }

    /**
     * Tells the driver's marker apart by position only: it is the first marker on neither PICKUP
     * nor PAVILION, or null if every marker is on one of those two.
     */
    static Marker driverMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if (!marker.getPosition().equals(PICKUP) && !marker.getPosition().equals(PAVILION)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void theTripScreenFollowsTheDriverFromTheBookingToTheInvoiceAndTheRating() throws Exception {
        run.launch(); // the splash stores the app keys, which turn the route on
        JSONObject trip = book();
        driverDoes(trip, "accept");
        assertEquals("Ongoing trip | Jalan Raja | Jalan Raja, 50050 Kuala Lumpur, Malaysia | 168 Jalan Bukit Bintang"
                + " | 168 Jalan Bukit Bintang, 55100 Kuala Lumpur, Malaysia | Aiman Rahman | SOS | Plate number | WA 1001 K"
                + " | Car model | Perodua Myvi | 1 | Cash", texts());
        GoogleMap map = HomeTest.map(run.screen.findViewById(R.id.tripMapView));
        LatLng before = driverMarker(map).getPosition();
        waitForPoll();
        LatLng after = driverMarker(map).getPosition();
        // The driver must come nearer PICKUP across one poll, with distance taken in plain degrees
        // through Math.hypot.
        assertTrue("the driver comes closer: " + before + " " + after, Math.hypot(after.latitude - PICKUP.latitude, after.longitude - PICKUP.longitude)
                < Math.hypot(before.latitude - PICKUP.latitude, before.longitude - PICKUP.longitude));

        driverDoes(trip, "coming");
        assertEquals(run.screen.getString(R.string.text_driver_started) + " | OK", texts());
        driverDoes(trip, "arrive");
        assertEquals(run.screen.getString(R.string.text_driver_arrvied) + " | OK", texts());
        AppRun.dialog().findViewById(R.id.btnClose).performClick();
        // After arrive, closing the dialog reveals a wait-time count the regex keeps between 100
        // and 119 seconds.
        assertTrue(texts(), texts().matches(".*Perodua Myvi \\| Wait time starts after \\| 1[01]\\ds \\| Cash"));
        List<Polyline> route = map.getPolylines();
        // The newest polyline has exactly two points, from PICKUP straight to PAVILION.
        assertEquals(Arrays.asList(PICKUP, PAVILION), route.get(route.size() - 1).getPoints());

        driverDoes(trip, "start");
        assertEquals(run.screen.getString(R.string.text_trip_started) + " | OK", texts());
        AppRun.dialog().findViewById(R.id.btnClose).performClick();
        waitForPoll();
        // After a poll the distance must be something other than a bare 0, and the minutes must be
        // 1 or more, so the running totals grow during the trip.
        assertTrue(texts(), texts().matches(".*Aiman Rahman \\| SOS \\| Total distance \\| (?!0 )[.\\d]+ km \\| Total time \\| [1-9]\\d* mins \\| 1 \\| Cash"));

        driverDoes(trip, "end");
        // A fixed-price booking bills the fixed RM5.0 with no per-km or per-minute lines, and all
        // of it falls to cash because the wallet holds 0.0.
        assertEquals("the booked fixed price", "Invoice | Submit | INV00001 | 2.22 km | 4.0 mins | Fixed price | RM5.0 | Referral bonus | RM0.0"
                + " | Promo bonus | RM0.0 | Total | RM5.0 | Pay by | Wallet : 0.0 | Cash : 5.0", texts());
        ((MainDrawerActivity) run.screen).actionButton.performClick();
        run.settle();
        assertEquals("Feedback | Aiman Rahman | Total distance | 2.22 km | Total time | 4.0 mins | Comment | Submit", texts());
        // Submitting with no rating only shows a toast; with 4 stars and a comment it stores both
        // on the trip and returns to the booking map.
        tap(R.id.btnFeedBackDone);
        assertEquals(run.screen.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());
        ((RatingBar) run.screen.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) run.screen.findViewById(R.id.etComment)).setText("Smooth ride");
        tap(R.id.btnFeedBackDone);
        assertTrue(texts(), texts().startsWith("Book your ride | Jalan Raja | Where to?"));
        assertEquals(4, trip.getInt("user_rating"));
        assertEquals("Smooth ride", trip.getString("user_review"));
    }

    @Test
    public void theRiderChangesTheDestinationThePaymentAndAppliesAPromoCode() throws Exception {
        // A geocode answer for pavilion is stored in AppState before the trip opens, and the
        // trip's destination [3.149,101.7134], the same as PAVILION, comes from it.
        AppState.getInstance().setGeocodeResponse(new Trips(backend).answer("geocode", new JSONObject().put("address", "pavilion")).toString());
        JSONObject trip = openTrip(1, "accept");
        assertEquals("the stored geocode's destination", "[3.149,101.7134]", trip.getJSONArray("destinationLocation").toString());
        // Toasts are cleared so that a count of zero after the poll shows the destination was not
        // sent a second time.
        ShadowToast.reset();
        waitForPoll();
        assertEquals("posted once", 0, ShadowToast.shownToastCount());
        tap(R.id.ivSelectDestination);
        assertTrue(run.screen.findViewById(R.id.btnTripDestinationConfirm).isShown());
        // Moving the camera to 3.134, 101.6863 and confirming sends that centre as the new
        // destination, and the screen then shows the address the backend returns for it.
        HomeTest.map(run.screen.findViewById(R.id.tripMapView)).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(3.134, 101.6863), 15, 0, 0)));
        run.settle();
        tap(R.id.btnTripDestinationConfirm);
        assertEquals(run.screen.getString(R.string.message_code_183), ShadowToast.getTextOfLatestToast());
        assertEquals("[3.134,101.6863]", trip.getJSONArray("destinationLocation").toString());
        assertTrue(texts(), texts().contains("| Jalan Stesen Sentral 5 | Jalan Stesen Sentral 5, 50470 Kuala Lumpur, Malaysia |"));

        tap(R.id.ivSelectPayment);
        tap(R.id.ivBtnCard);
        // Choosing card sets payment_mode to 0 on the backend's trip.
        assertEquals(run.screen.getString(R.string.message_code_184), ShadowToast.getTextOfLatestToast());
        assertEquals(0, trip.getInt("payment_mode"));
        assertTrue(texts(), texts().endsWith("| Card"));

        // The promo dialog uses the password dialog's ids: btnEnablePassword submits and
        // etCurrentPassword holds the code. An empty code shows a prompt, RIDE50 is refused with
        // error 485, and KLRIDE5 is accepted, which closes the dialog and stops the promo button
        // from being pressed again.
        tap(R.id.ivBtnPromo);
        View promoDialog = AppRun.dialog().getWindow().getDecorView();
        promoDialog.findViewById(R.id.btnEnablePassword).performClick();
        assertEquals(run.screen.getString(R.string.text_enter_promo_code), ShadowToast.getTextOfLatestToast());
        ((EditText) promoDialog.findViewById(R.id.etCurrentPassword)).setText("RIDE50");
        promoDialog.findViewById(R.id.btnEnablePassword).performClick();
        run.settle();
        assertEquals(run.screen.getString(R.string.error_code_485), ShadowToast.getTextOfLatestToast());
        ((EditText) promoDialog.findViewById(R.id.etCurrentPassword)).setText("KLRIDE5");
        promoDialog.findViewById(R.id.btnEnablePassword).performClick();
        run.settle();
        assertEquals(run.screen.getString(R.string.message_code_185), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.dialog());
        assertFalse(run.screen.findViewById(R.id.ivBtnPromo).isClickable());
        assertEquals("KLRIDE5", trip.getString("promo_code"));
    }

    @Test
    public void theRiderCallsTheDriverSharesTheEtaAndSendsAnSos() throws Exception {
        JSONObject trip = openTrip(1, "accept");
        // With CALL_PHONE granted, the call still starts as ACTION_DIAL with the driver's number.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.btnCallDriver);
        Intent dial = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+60123450001", dial.getDataString());

        // The ETA share only shows a toast until the trip starts. After start it opens a chooser,
        // and the intent wrapped in EXTRA_INTENT carries the message with the destination and an
        // 8-minute estimate.
        tap(R.id.ivEtaShare);
        assertEquals(run.screen.getString(R.string.msg_share_et_after_trip_start), ShadowToast.getTextOfLatestToast());
        // start is sent straight after accept with no arrive step, and the screen still moves to
        // the started state.
        driverDoes(trip, "start");
        assertEquals("started, though no arrival was heard", run.screen.getString(R.string.text_trip_started) + " | OK", texts());
        AppRun.dialog().findViewById(R.id.btnClose).performClick();
        tap(R.id.ivEtaShare);
        Intent share = shadowOf(AppRun.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I will reach Lingkaran Syed Putra, Mid Valley City, 59200 Kuala Lumpur, Malaysia with Aiman Rahman in 8 mins",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With no emergency contact, SOS shows only a toast and no countdown. Once
        // add_emergency_contact has stored one, SOS opens a countdown, and after four settles it
        // closes and records an SMS on the user whose text ends with a map link at PICKUP's
        // coordinates.
        tap(R.id.btnSos);
        assertEquals(run.screen.getString(R.string.text_no_emergency_contact), ShadowToast.getTextOfLatestToast());
        assertNull("no countdown", AppRun.dialog());
        PaymentTest.call(backend, "add_emergency_contact", new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"))
                .put("name", "Siti").put("phone", "+60123456789"));
        tap(R.id.btnSos);
        // The countdown shown must be a single digit from 1 to 9.
        assertTrue("a countdown: " + texts(), texts().matches("SOS \\| [1-9] \\| Cancel \\| Send"));
        for (int second = 0; second < 4; second++) {
            run.settle();
        }
        assertNull("sent when the countdown ends", AppRun.dialog());
        JSONArray sent = user.getJSONArray("sms_sent");
        assertEquals("+60123456789", sent.getJSONObject(0).getString("phone"));
        assertTrue(sent.toString(), sent.getJSONObject(0).getString("text").endsWith("https://www.google.co.in/maps/place/3.1478,101.6934"));
    }

    @Test
    public void aTripCancelledByTheRiderOrByTheDriverLeavesForTheMap() throws Exception {
        JSONObject trip = book();
        // Before accept, book() leaves a waiting dialog with the driver and a cancel button;
        // cancelling sets is_trip_cancelled_by_user to 1 and returns to the map.
        assertEquals("until the driver accepts", "Aiman Rahman | Cancel trip", texts());
        AppRun.dialog().findViewById(R.id.btnTripCancel).performClick();
        run.settle();
        assertEquals(1, trip.getInt("is_trip_cancelled_by_user"));
        assertTrue(texts(), texts().startsWith("Book your ride | Jalan Raja | Where to?"));

        // The dialog expected after a driver cancel: its title, message and OK joined the way
        // texts() joins them.
        String cancelled = run.screen.getString(R.string.text_trip_cancelled) + " | " + run.screen.getString(R.string.message_trip_cancel)
                + " | " + run.screen.getString(R.string.text_ok);
        trip = rideToPavilion();
        driverDoes(trip, "accept");
        // This cancel is never pushed, so only the status poll can reveal it; the later cancel
        // goes through driverDoes and appears at once.
        HomeTest.drive(backend, trip.getString("_id"), "cancel");
        waitForPoll();
        assertEquals("the status poll finds it cancelled", cancelled, texts());
        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        assertTrue(texts(), texts().startsWith("Book your ride | Jalan Raja | Where to?"));

        // openTrip reuses the rider that book() signed in, so it works after book() in the same
        // test.
        trip = openTrip(1, "accept");
        assertTrue(texts(), texts().startsWith("Ongoing trip"));
        driverDoes(trip, "cancel");
        assertEquals(cancelled, texts());
    }

    @Test
    public void withTipsOnTheRiderTipsThenTheInvoiceShowsEachLineAndAPendingCardPaymentIsPaid() throws Exception {
        // A card trip marked is_tip before end shows the tip dialog, not the invoice: payments
        // 6.1, total 6.47 and a countdown in seconds.
        JSONObject trip = openTrip(0, "accept", "start");
        trip.put("is_tip", true);
        driverDoes(trip, "end");
        assertTrue(texts(), texts().matches("Total \\| 6.47 \\| Promo bonus \\| 0.0 \\| Referral bonus \\| 0.0 \\| Payments \\| 6.1 \\| \\d+s \\| Tip \\| Cancel \\| Apply"));
        View tipDialog = AppRun.dialog().getWindow().getDecorView();
        // Applying with no amount only shows a toast; a tip of 2 is charged while
        // Trips.chargesSucceed is still false, so the card is refused and the payment stays
        // pending.
        tipDialog.findViewById(R.id.btnApply).performClick();
        assertEquals(run.screen.getString(R.string.text_plz_enter_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) tipDialog.findViewById(R.id.etTipAmount)).setText("2");
        tipDialog.findViewById(R.id.btnApply).performClick();
        run.settle();
        assertEquals("the card is refused", "Payment pending | Your last trip payment is pending. Please update your card or try again. | Update card | Try again", texts());
        // btnYes leaves the pending dialog on screen, while btnNo starts a payment screen for a
        // result, marked is_from_invoice.
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        assertTrue(texts(), texts().startsWith("Payment pending"));
        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(run.screen).getNextStartedActivityForResult();
        assertTrue(payment.intent.getBooleanExtra("is_from_invoice", false));
        // Charges are turned on before the result returns, so the payment retried after RESULT_OK
        // goes through: 6.47 plus the tip of 2 comes to 8.47.
        Trips.chargesSucceed = true;
        shadowOf(run.screen).receiveResult(payment.intent, Activity.RESULT_OK, null);
        run.settle();
        assertNull(AppRun.dialog());
        assertEquals(8.47, trip.getDouble("card_payment"), 0);
        // Worked invoice: 3.77 km less the 2 base km is 1.77 × 0.85 = 1.50; 8.0 min × 0.2 = 1.6.
        // Base 3.0 + 1.5 + 1.6 + wait 0.0 = 6.1, tax 6% of 6.1 = 0.366, shown as 0.37, giving
        // 6.47, and the tip of 2.0 makes RM8.47.
        assertEquals("Invoice | Submit | INV00001 | 3.77 km | 8.0 mins | Base price | /2km | RM3.0 | Distance cost | RM0.85/km | RM1.5"
                + " | Time cost | RM0.2/min | RM1.6 | Wait time | 0.3 /min | RM0.0 | Tax | 6.0% | RM0.37 | Surge price | x1.0 | RM0.0"
                + " | Tip | RM2.0 | Referral bonus | RM0.0 | Promo bonus | RM0.0 | Total | RM8.47 | Pay by | Wallet : 0.0 | Remaining : 8.47", texts());
    }
}
