/*
 * Tests the booking flow end to end against a BackendStub started fresh for each test. Each test
 * signs in and opens home through HomeTest helpers, clicks through the screens and settles so stub
 * replies and posted work run. It then checks the visible texts, map markers, the trips the
 * backend recorded, toasts and notifications. A driver's move is made on the backend by
 * HomeTest.drive, and the code it returns reaches the app through push, as a push message would.
 * Trips.chargesSucceed is static, so it is reset after every test.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrera.R;

import backend.BackendStub;
import backend.Trips;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Booking a ride: destination and fares, ride now, the driver's answer, a pending payment, the pickup screen, home. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    BackendStub backend;
    final AppRun run = new AppRun();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @After
    public void stopBackend() {
        // The flag is static and outlives the test, so leaving it true would let a later test's
        // charges succeed.
        Trips.chargesSucceed = false;
        backend.stop();
    }

    /** The place picker answers with the known place. */
    void pickDestination(String placeId) {
        // The click starts the place picker for a result; the picker never runs, and the recorded
        // request is answered directly with only the place id.
        run.screen.findViewById(R.id.tvDestinationLocation2).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(run.screen).getNextStartedActivityForResult();
        // The same recorded intent is passed back so the shadow can match the result to the
        // request that started it.
        shadowOf(run.screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_ID, placeId));
        run.settle();
    }

    /** Types into the field and taps the first place suggested. */
    static void chooseSuggestion(AppRun run, AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        // Settling before showDropDown lets the suggestions for the typed text arrive first; the
        // popup list is then taken from the latest ListPopupWindow.
        run.settle();
        field.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        run.settle();
    }

    /** The push service hears the backend's push with the code. */
    static void push(String code) {
        // create runs the service's onCreate before the message is handed over, with the code
        // under the data key "message".
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("backend", Collections.singletonMap("message", code)));
    }

    static String notificationText() {
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with this id is read; if none was posted, getNotification gives null
        // and the test fails here.
        return shadowOf(manager).getNotification(2016).extras.getString(Notification.EXTRA_TEXT);
    }

    JSONObject lastTrip() {
        // Trips are appended as they are booked, so the last entry is the newest; this throws when
        // nothing was booked.
        return backend.trips.get(backend.trips.size() - 1);
    }

    @Test
    public void destinationShowsItsMarkersTheFaresOfEachTypeAndTheSelectedTypesEstimate() throws Exception {
        HomeTest.signIn(backend, 1, "merdeka-square");
        HomeTest.openHome(run);
        run.screen.findViewById(R.id.llFareEstimate).performClick();
        // The first fare estimate tap, made before any destination is set, only shows a toast.
        assertEquals(run.screen.getString(R.string.msg_add_destination_first), ShadowToast.getTextOfLatestToast());
        run.screen.findViewById(R.id.ivRecyclerHeader).performClick();
        run.settle();
        // Row 1 is the second type in the list, the sedan that the later fare texts show as
        // selected.
        HomeTest.tap((RecyclerView) run.screen.findViewById(R.id.rcvMapVehicleType), 1);
        run.settle();
        pickDestination("mid-valley");
        String texts = run.texts();
        assertTrue(texts, texts.contains("Lingkaran Syed Putra, Mid Valley City, 59200 Kuala Lumpur, Malaysia | EcoSedan | RM 8.01 | Cash | RM 8.01"));
        GoogleMap map = HomeTest.map(run.screen.findViewById(R.id.mapView));
        assertEquals(new LatLng(3.1478, 101.6934), HomeTest.markers(map, "Pickup").get(0).getPosition());
        assertEquals(new LatLng(3.1178, 101.6776), HomeTest.markers(map, "Destination").get(0).getPosition());
        LatLng camera = map.getCameraPosition().target;
        // With the centre's latitude between the two markers and zoom above 12, the camera was
        // fitted to both points.
        assertTrue("the camera fits both: " + camera, camera.latitude > 3.1178 && camera.latitude < 3.1478 && map.getCameraPosition().zoom > 12);

        run.screen.findViewById(R.id.ivRecyclerHeader).performClick();
        run.settle();
        texts = run.texts();
        assertTrue(texts, texts.contains("EcoCompact | RM 6.01 | EcoSedan | RM 8.01 | Family MPV | RM 11.09"));

        run.screen.findViewById(R.id.llFareEstimate).performClick();
        run.settle();
        texts = run.texts();
        // texts prefers the shown dialog, so the estimate dialog's own texts come first.
        assertTrue(texts, texts.startsWith("EcoSedan | Jalan Raja | Lingkaran Syed Putra | 3.77KM | km | 8Min"));
        assertTrue(texts, texts.contains("Fare estimate | RM 8.01 | Minimum fare | RM 7.0/2km | Distance cost | RM 1.2/km | Time cost | RM 0.25/min"
                + " | Seats | 4 persons | Tax | 6.0 % | Cancellation fee | RM 4.0"));
    }

    @Test
    public void rideNowBooksTheTripAndTheTripScreenShowsTheDriverWhoAccepts() throws Exception {
        HomeTest.signIn(backend, 1, "merdeka-square");
        HomeTest.openHome(run);
        run.screen.findViewById(R.id.llPaymentType).performClick();
        AppRun.dialog().findViewById(R.id.llCard).performClick();
        // The note is typed into a dialog; OK keeps it, and reopening shows it again before Cancel
        // closes the dialog unchanged.
        run.screen.findViewById(R.id.tvNote).performClick();
        ((EditText) AppRun.dialog().findViewById(R.id.edtNote)).setText("At the flag pole");
        AppRun.dialog().findViewById(R.id.llOk).performClick();
        run.screen.findViewById(R.id.tvNote).performClick();
        assertEquals("At the flag pole", ((EditText) AppRun.dialog().findViewById(R.id.edtNote)).getText().toString());
        AppRun.dialog().findViewById(R.id.llCancel).performClick();
        pickDestination("pavilion-kl");
        assertTrue(run.texts(), run.texts().contains("EcoCompact | RM 5.0 | Card | RM 5.0"));

        run.screen.findViewById(R.id.btnRideNow).performClick();
        // Checked before settling: the waiting state appears at once on the click, not after the
        // backend answers.
        assertTrue("the waiting state", run.texts().contains(run.screen.getString(R.string.msg_waiting_for_request_trip)));
        run.settle();
        JSONObject trip = lastTrip();
        assertEquals("Jalan Raja, 50050 Kuala Lumpur, Malaysia", trip.getString("source_address"));
        assertEquals("[3.149,101.7134]", trip.getJSONArray("destinationLocation").toString());
        assertEquals("kl-compact", trip.getString("service_type_id"));
        assertEquals(0, trip.getInt("payment_mode"));
        // The fixed price recorded on the trip equals the fare the screen showed for this
        // destination.
        assertEquals(5.0, trip.getDouble("fixed_price"), 0);
        MainDrawerActivity home = (MainDrawerActivity) run.screen;
        assertNotNull("status polling opens the trip screen", home.getSupportFragmentManager().findFragmentByTag("tripFragment"));
        // Before the driver accepts, the trip screen shows the driver's name and a cancel action.
        assertTrue("the driver asked, until they accept: " + run.texts(), run.texts().startsWith("Aiman Rahman | Cancel trip"));

        push(HomeTest.drive(backend, trip.getString("_id"), "accept"));
        run.settle();
        assertEquals(run.screen.getString(R.string.push_message_203), notificationText());
        assertTrue(run.texts(), run.texts().contains("Aiman Rahman | SOS | Plate number | WA 1001 K"));
    }

    @Test
    public void aDriverWhoDeclinesLeavesTheNoDriverMessageAndTheMapAgain() throws Exception {
        HomeTest.signIn(backend, 1, "merdeka-square");
        HomeTest.openHome(run);
        pickDestination("kl-sentral");
        run.screen.findViewById(R.id.btnRideNow).performClick();
        run.settle();
        push(HomeTest.drive(backend, lastTrip().getString("_id"), "decline"));
        run.settle();
        assertEquals(run.screen.getString(R.string.push_message_213), notificationText());
        // Six more settles give the status poll about six seconds of real time and 15 s of looper
        // time to find that the trip is gone.
        for (int second = 0; second < 6; second++) {
            run.settle();
        }
        assertTrue("the next status poll finds no trip: " + run.texts(), run.texts().startsWith("Book your ride | Jalan Raja | Where to?"));
    }

    @Test
    public void aPendingPaymentAsksToPayItOrToUpdateTheCard() throws Exception {
        JSONObject user = HomeTest.signIn(backend, 1, "merdeka-square");
        // A trip for this user that is still unpaid makes Ride now ask for payment instead of
        // booking.
        backend.trips.add(new JSONObject().put("_id", "unpaid").put("user_id", user.getString("user_id"))
                .put("is_pending_payments", 1).put("is_provider_rated", 1));
        HomeTest.openHome(run);
        pickDestination("kl-sentral");
        run.screen.findViewById(R.id.btnRideNow).performClick();
        run.settle();
        // The trailing " |" that texts leaves after the last button is stripped so the dialog can
        // be compared whole.
        assertEquals("Payment pending | Cancellation charge pending | Update card | Try again", run.texts().replaceAll(" \\|$", ""));
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        // Charges still fail here, so the retry is refused and the payment dialog shows again.
        assertTrue("the card is refused, so the dialog comes back", run.texts().startsWith("Payment pending"));

        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(run.screen).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertTrue(payment.intent.getBooleanExtra("is_from_invoice", false));
        // Charges are turned on before the payment screen returns, so the charge the app makes on
        // that result succeeds.
        Trips.chargesSucceed = true;
        shadowOf(run.screen).receiveResult(payment.intent, Activity.RESULT_OK, null);
        run.settle();
        assertEquals(run.screen.getString(R.string.text_success_paid_pending_payment), ShadowToast.getTextOfLatestToast());
        // Index 0 is the unpaid trip added at the start, now marked paid.
        assertEquals(0, backend.trips.get(0).getInt("is_pending_payments"));
    }

    @Test
    public void thePickupScreenSetsThePickupAndTheDestinationBySuggestion() throws Exception {
        HomeTest.signIn(backend, 1, "merdeka-square");
        HomeTest.openHome(run);
        run.screen.findViewById(R.id.tvPickupLocation2).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(run.screen).getNextStartedActivityForResult();
        // A second AppRun opens the pickup screen; its controller joins the shared list, so both
        // screens are stopped after the test.
        AppRun selection = new AppRun().open(opened.intent);
        selection.screen.findViewById(R.id.llSetLocation).performClick();
        // Moving the pin's map makes the screen look up the address under the new centre during
        // the next settle.
        HomeTest.map(selection.screen.findViewById(R.id.destinationMapView)).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(3.1529, 101.7037), 15, 0, 0)));
        selection.settle();
        assertTrue("the pin's address: " + selection.texts(), selection.texts().contains("2 Jalan Punchak, 50250 Kuala Lumpur, Malaysia"));
        chooseSuggestion(selection, (AutoCompleteTextView) selection.screen.findViewById(R.id.acPickupLocation), "sentral");
        chooseSuggestion(selection, (AutoCompleteTextView) selection.screen.findViewById(R.id.acDestinationLocation), "pavilion");
        // Choosing both places finishes the pickup screen by itself.
        assertTrue(selection.screen.isFinishing());
        // Robolectric does not hand a finished activity's result to its caller, so the result code
        // is passed to home by hand, with no data intent.
        shadowOf(run.screen).receiveResult(opened.intent, shadowOf(selection.screen).getResultCode(), null);
        run.settle();
        assertTrue(run.texts(), run.texts().contains("KL Sentral | Pavilion Kuala Lumpur | EcoCompact | RM 5.6 | Cash | RM 5.6"));

        run.screen.findViewById(R.id.btnRideNow).performClick();
        run.settle();
        assertEquals(new JSONArray().put(3.134).put(101.6863).toString(), lastTrip().getJSONArray("sourceLocation").toString());
        assertEquals("Pavilion Kuala Lumpur", lastTrip().getString("destination_address"));
    }

    @Test
    public void theHomeShortcutSetsTheDestinationWithItsFaresAndClearingItForgetsIt() throws Exception {
        JSONObject user = HomeTest.signIn(backend, 1, "merdeka-square");
        // The home address is saved through Trips before home opens, so home starts with the home
        // shortcut.
        new Trips(backend).answer("set_home_address", new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"))
                .put("home_address", "1 Jalan Telawi 1, Bangsar Baru, 59100 Kuala Lumpur, Malaysia").put("home_latitude", 3.1306).put("home_longitude", 101.671));
        HomeTest.openHome(run);
        assertTrue(run.screen.findViewById(R.id.llHomeAddress).isShown());
        assertTrue("no work address is saved", !run.screen.findViewById(R.id.llWorkAddress).isShown());
        run.screen.findViewById(R.id.llHomeAddress).performClick();
        run.settle();
        assertTrue(run.texts(), run.texts().contains("Jalan Raja | 1 Jalan Telawi 1 | Home | EcoCompact | RM 5.22 | Cash | RM 5.22"));
        run.screen.findViewById(R.id.llFareEstimate).performClick();
        run.settle();
        assertTrue(run.texts(), run.texts().startsWith("EcoCompact | Jalan Raja | 1 Jalan Telawi 1 | 3.14KM | km | 6Min"));
        assertTrue(run.texts(), run.texts().contains("Fare estimate | RM 5.22"));
        GoogleMap map = HomeTest.map(run.screen.findViewById(R.id.mapView));
        AppRun.dialog().findViewById(R.id.btnGetFareEstimate).performClick();
        // Clicking the dialog's get-fare button moves the Destination marker; here it lands on the
        // pickup's position.
        assertEquals("the pickup's whole address was geocoded", new LatLng(3.1478, 101.6934), HomeTest.markers(map, "Destination").get(0).getPosition());

        run.screen.findViewById(R.id.ivClearTextDestMap).performClick();
        run.settle();
        run.screen.findViewById(R.id.ivRecyclerHeader).performClick();
        run.settle();
        HomeTest.tap((RecyclerView) run.screen.findViewById(R.id.rcvMapVehicleType), 1);
        run.settle();
        // With the destination cleared, the selected type shows its per-km rate and the
        // placeholder fare instead of a total.
        assertTrue(run.texts(), run.texts().contains("Where to? | Home | EcoSedan | RM 1.2 / KM | Cash | " + run.screen.getString(R.string.text_fare_est)));
        run.screen.findViewById(R.id.btnRideNow).performClick();
        run.settle();
        assertEquals(run.screen.getString(R.string.msg_add_destination_first), ShadowToast.getTextOfLatestToast());
        // Ride now with no destination only shows a toast, and the backend records no trip.
        assertTrue("nothing is booked", backend.trips.isEmpty());

        run.screen.findViewById(R.id.llHomeAddress).performClick();
        run.settle();
        run.screen.findViewById(R.id.btnRideNow).performClick();
        run.settle();
        // The home shortcut sets the destination again, and the booked trip carries the saved home
        // coordinates.
        assertEquals("[3.1306,101.671]", lastTrip().getJSONArray("destinationLocation").toString());
    }
}
