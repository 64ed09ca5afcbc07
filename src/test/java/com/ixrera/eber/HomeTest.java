/*
 * Robolectric tests for the home screen, MainDrawerActivity, run against a BackendStub started
 * fresh for each test. The static helpers are shared across the package: signIn fills
 * AppPreferences and simulates a location fix, openHome starts and settles the screen, drive moves
 * a trip forward on the backend's driver side, and map, markers, tap and slide read or work the
 * map, lists and drawer. signIn must come before openHome, because home reads the stored session
 * and the location when it starts. AppPreferences, LocalStore and the shadow LocationManager keep
 * their state across calls, so each test sets up what it needs.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.places.KnownPlaces;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.ixrera.R;
import com.ixrera.eber.models.LocalStore;
import com.ixrera.eber.network.ResponseParser;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;
import backend.Trips;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home on start: the screen it opens, the drawer, and the map screen with its pickup, vehicle types and cars. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Package-private, unlike the other tests' fields.
     */
    BackendStub backend;
    final AppRun run = new AppRun();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * A signed-in user, stored as the sign-in reply's parser stores it, with location allowed and
     * the phone at the given known place.
     */
    static JSONObject signIn(BackendStub backend, int documentsUploaded, String placeId) throws Exception {
        // addUser returns the stored user with the user_id and token that the preferences need
        // next.
        JSONObject user = backend.addUser(new JSONObject().put("first_name", "Nur").put("last_name", "Aisyah")
                .put("email", "nur@mail.example").put("password", "secret1"));
        // Clears trip addresses LocalStore may still hold from earlier tests.
        LocalStore.getInstance().clearTripAddresses();
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        preferences.putUserId(user.getString("user_id"));
        preferences.putSessionToken(user.getString("token"));
        preferences.putFirstName("Nur");
        preferences.putLastName("Aisyah");
        preferences.putProfilePicture("https://rides.example/users/nur.jpg");
        // A value of 0 makes home send the user to the documents screen on start.
        preferences.putDocumentUploaded(documentsUploaded);
        preferences.putApproved(1);
        preferences.putGoogleApiKey("stand-in-google-key");
        // Both location permissions are granted up front, so home can request location without
        // asking.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix lies at the coordinates of the known place and is stamped with the current time.
        Place place = KnownPlaces.byId(placeId);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place.latitude);
        location.setLongitude(place.longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation sets the last known GPS fix and notifies any registered listeners.
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return user;
    }

    /**
     * Settling lets the startup requests and callbacks finish. The run is returned so callers can
     * read .screen straight away.
     */
    static AppRun openHome(AppRun run) {
        return run.open(new Intent(AppRun.app(), MainDrawerActivity.class)).settle();
    }

    /** The map the screen's map view shows. */
    static GoogleMap map(View mapView) {
        // A one-slot array carries the map out of the callback, which only fires once settle runs
        // queued work. If it never fires, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        new AppRun().settle();
        return map[0];
    }

    /** The markers with the given title; cars have none. */
    static List<Marker> markers(GoogleMap map, String title) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            // A null title matches markers that have no title, which is how cars are found.
            // Calling equals on the given title avoids comparing against a null marker title.
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
                found.add(marker);
            }
        }
        return found;
    }

    /** A finger's tap on the list's row at the position. */
    static void tap(RecyclerView list, int position) {
        // findViewByPosition returns null for rows that are not laid out, so the position must be
        // on screen. The point is the row's centre in the list's own coordinates.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down followed by an up 50 ms later goes through the list's own touch handling, unlike
        // performClick on a child view.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the drawer slide: each frame draws it, as the screen would. */
    static void slide(DrawerLayout drawer) {
        // Forty frames of 16 ms give 640 ms of main-looper time. computeScroll moves the drawer
        // one step per frame, so by the end it is fully open or fully closed.
        for (int frame = 0; frame < 40; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The stand-in's driver side acts on the trip; the reply names the push to deliver. */
    static String drive(BackendStub backend, String tripId, String action) throws Exception {
        // The reply's push field names the event the app should receive next.
        return new Trips(backend).answer("stub_driver", new JSONObject().put("trip_id", tripId).put("action", action)).getString("push");
    }

    @Test
    public void homeShowsTheMapWithThePickupTheCityTypesAndNearbyCars() throws Exception {
        signIn(backend, 1, "merdeka-square");
        openHome(run);
        assertEquals("Nur Aisyah", ((TextView) run.screen.findViewById(R.id.tvDrawerFirstName)).getText().toString());
        String texts = run.texts();
        // The whole pickup bar is checked in one string: pickup street, destination prompt,
        // default type, its rate and the payment method.
        assertTrue(texts, texts.contains("Jalan Raja | Where to? | EcoCompact | RM 0.85 / KM | Cash"));
        assertTrue("the nearest car is 0.9 km away: " + texts, texts.contains("ETA : 2 min"));
        GoogleMap map = map(run.screen.findViewById(R.id.mapView));
        // The camera centres on the pickup, the latitude of the simulated fix.
        assertEquals(3.1478, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(1, markers(map, "Pickup").size());
        // Cars are the markers with no title, so this counts both compact cars near the pickup.
        assertEquals("both compact cars near the pickup", 2, markers(map, null).size());

        // The header expands the list of vehicle types. Tapping row 2 picks the MPV and collapses
        // the list back to that one type.
        run.screen.findViewById(R.id.ivRecyclerHeader).performClick();
        run.settle();
        texts = run.texts();
        assertTrue(texts, texts.contains("EcoCompact | RM 0.85 / KM | EcoSedan | RM 1.2 / KM | Family MPV | RM 1.6 / KM"));
        tap((RecyclerView) run.screen.findViewById(R.id.rcvMapVehicleType), 2);
        run.settle();
        texts = run.texts();
        assertTrue(texts, texts.contains("Where to? | Family MPV | RM 1.6 / KM | Cash"));
        assertFalse(texts, texts.contains("EcoSedan"));
        // With only one row shown, row 0 is the MPV, and tapping it again keeps the choice.
        tap((RecyclerView) run.screen.findViewById(R.id.rcvMapVehicleType), 0);
        run.settle();
        assertTrue("a tap on the one shown type keeps it: " + run.texts(), run.texts().contains("Where to? | Family MPV"));
        // After the type changes, only the cars of that type stay on the map.
        List<Marker> cars = markers(map, null);
        assertEquals("the one MPV nearby", 1, cars.size());
        assertEquals(3.15, cars.get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void beforeTheFirstFixHomeWaitsForItAndTheTargetIconTakesThePickup() throws Exception {
        signIn(backend, 1, "merdeka-square");
        LocationManager locations = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        // The fix signIn set is kept aside, and the last known location is cleared so home starts
        // with none.
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread during start are collected instead of ending the run.
        // The previous handler is restored in the finally block so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable crash) {
                crashes.add(crash);
            }
        });
        try {
            openHome(run);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the list's string with "[]" shows any captured crash in the failure message.
        assertEquals("[]", crashes.toString());
        // The fix arrives only after the screen has started; the target icon then fills the pickup
        // from it.
        shadowOf(locations).simulateLocation(fix);
        run.settle();
        run.screen.findViewById(R.id.ivTargetLocation).performClick();
        run.settle();
        assertTrue(run.texts(), run.texts().contains("Jalan Raja | Where to?"));
    }

    @Test
    public void startOpensTheDocumentsOrTheTripInProgressOrItsInvoice() throws Exception {
        // With no documents uploaded, home starts the documents screen. The extra's default of
        // true makes the check fail if the flag is missing.
        JSONObject user = signIn(backend, 0, "merdeka-square");
        openHome(run);
        Intent next = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("is_click_inside_drawer", true));

        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        preferences.putDocumentUploaded(1);
        // The trip is created on the backend directly. parseCreateTrip then stores the reply the
        // way the app stores it, so the next home start finds this trip.
        JSONObject booked = new Trips(backend).answer("createtrip", new JSONObject().put("user_id", user.getString("user_id"))
                .put("token", user.getString("token")).put("service_type_id", "kl-sedan").put("latitude", 3.1478).put("longitude", 101.6934)
                .put("source_address", "Dataran Merdeka").put("d_latitude", 3.149).put("d_longitude", 101.7134)
                .put("destination_address", "Pavilion Kuala Lumpur").put("payment_mode", 1));
        ResponseParser.getInstance().parseCreateTrip(booked.toString());
        String tripId = booked.getString("trip_id");
        // After accept and start, a newly opened home, run on a separate AppRun, shows the trip
        // fragment.
        drive(backend, tripId, "accept");
        drive(backend, tripId, "start");
        MainDrawerActivity home = (MainDrawerActivity) openHome(new AppRun()).screen;
        assertNotNull("an accepted trip opens the trip screen", home.getSupportFragmentManager().findFragmentByTag("tripFragment"));

        // Once the trip has ended, home shows its invoice instead.
        drive(backend, tripId, "end");
        home = (MainDrawerActivity) openHome(new AppRun()).screen;
        assertNotNull("an ended trip opens its invoice", home.getSupportFragmentManager().findFragmentByTag("InvoiceFragment"));
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndTheTappedItemIsHighlighted() throws Exception {
        signIn(backend, 1, "merdeka-square");
        openHome(run);
        DrawerLayout drawer = (DrawerLayout) run.screen.findViewById(R.id.DrawerLayout);
        RecyclerView items = (RecyclerView) run.screen.findViewById(R.id.listViewDrawer);
        // Rows 0 to 7 open these screens in order; row 8 is checked after the loop.
        Class<?>[] screens = {ProfileActivity.class, TripHistoryActivity.class, DocumentActivity.class, PaymentActivity.class,
                EmergencyContactsActivity.class, BookingActivity.class, ContactUsActivity.class, SettingActivity.class};
        int black = run.screen.getResources().getColor(R.color.color_black);
        int white = run.screen.getResources().getColor(R.color.color_white);
        for (int i = 0; i < screens.length; i++) {
            drawer.openDrawer(Gravity.START);
            slide(drawer);
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            tap(items, i);
            slide(drawer);
            assertFalse(drawer.isDrawerVisible(Gravity.START));
            // After each tap, the tapped row has a black background and a non-black title, and
            // every other row has a white background and a black title.
            for (int row = 0; row < 9; row++) {
                View item = items.getLayoutManager().findViewByPosition(row);
                int background = ((ColorDrawable) item.findViewById(R.id.lldrawer).getBackground()).getColor();
                int title = ((TextView) item.findViewById(R.id.tvDrawerItemTitle)).getCurrentTextColor();
                assertEquals("row " + row + " after a tap on " + i, row == i ? black : white, background);
                assertEquals("row " + row + " after a tap on " + i, row != i, title == black);
            }
            // Each tap starts exactly its own screen, read from the started-activity queue.
            Intent next = shadowOf(AppRun.app()).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        drawer.openDrawer(Gravity.START);
        slide(drawer);
        // Row 8 starts no screen; it asks the user to confirm.
        tap(items, 8);
        slide(drawer);
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.msg_are_you_sure)));
    }
}
