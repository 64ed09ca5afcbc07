/*
 * Checks the app's start path under Robolectric against a BackendStub that @Before starts and
 * @After stops, so each test begins with fresh server state. Tests open screens through AppRun:
 * launch() starts at the splash, settle() lets queued work run, and AppRun.nextScreen() and
 * AppRun.dialog() give the started screen's name and the dialog on display. setConnected changes
 * the network seen by the app and announces the change, which holds the splash and then releases
 * it.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrera.R;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** App start: splash, landing screen, language, terms, and the connectivity and GPS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendStub backend;
    /**
     * JUnit creates a new StartTest for every test method, so each test gets its own AppRun and
     * nothing carries over between tests.
     */
    private final AppRun run = new AppRun();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Changes connectivity through the ConnectivityManager shadow: true installs a connected Wi-Fi
     * NetworkInfo, and false sets the active network to null, so code that asks sees no network at
     * all.
     */
    private static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is limited to the app's own package and makes registered receivers check
        // again; without it only later queries would notice the change.
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(AppRun.app().getPackageName()));
    }

    @Test
    public void splashStoresTheAppKeysAndOpensTheLandingScreen() {
        // The preference values checked below are the ones the splash wrote into AppPreferences
        // during launch, before it moved on to MainActivity.
        run.launch();
        assertEquals(".eber.MainActivity", AppRun.nextScreen());
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        assertEquals("stand-in-google-key", preferences.getGoogleServerKey());
        assertEquals("pk_test_stand_in", preferences.getStripeKey());
        assertEquals("support@rides.example", preferences.getAdminEmail());
        assertEquals("+15550101", preferences.getAdminContact());
        assertFalse(preferences.isSmsVerificationOn());
        assertNull("the same version asks for no update", AppRun.dialog());
    }

    @Test
    public void splashOpensHomeWhenASessionIsStored() {
        // A stored session token alone makes the splash open MainDrawerActivity instead of
        // MainActivity.
        AppPreferences.getInstance(AppRun.app()).putSessionToken("token");
        run.launch();
        assertEquals(".eber.MainDrawerActivity", AppRun.nextScreen());
    }

    @Test
    public void aNewerServerVersionAsksForAnUpdate() {
        // Version 1.1 with false is an update the user may decline: the dialog offers Not now, and
        // btnNo dismisses it so the splash continues to MainActivity.
        backend.setAppVersion("1.1", false);
        run.launch();
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.meg_update_app)));
        assertTrue(run.texts().contains(run.screen.getString(R.string.text_not_now)));
        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        assertEquals(".eber.MainActivity", AppRun.nextScreen());

        // Version 2.0 with true forces the update, so the dialog offers Exit instead and btnNo
        // finishes the splash without starting any other screen.
        backend.setAppVersion("2.0", true);
        run.launch();
        assertTrue(run.texts().contains(run.screen.getString(R.string.text_exit_caps)));
        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        assertTrue("a forced update closes the app", run.screen.isFinishing());
        assertNull(AppRun.nextScreen());
    }

    @Test
    public void withoutAConnectionTheSplashWaitsBehindTheInternetDialog() {
        // Disconnecting before launch makes the splash see no network from the start, so it stops
        // behind the internet dialog and opens nothing.
        setConnected(false);
        run.launch();
        assertTrue(run.texts().contains(run.screen.getString(R.string.msg_internet_enable)));
        assertNull(AppRun.nextScreen());

        // After reconnecting, settle() gives the receiver time to close the dialog and let the
        // splash continue to MainActivity.
        setConnected(true);
        run.settle();
        assertNull("regaining it closes the dialog", AppRun.dialog());
        assertEquals(".eber.MainActivity", AppRun.nextScreen());
    }

    @Test
    public void gpsTurnedOffShowsTheGpsDialog() {
        // The GPS dialog is checked only after next() has moved past the splash.
        run.launch().next();
        LocationManager manager = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off on the shadow and broadcasting PROVIDERS_CHANGED_ACTION
        // imitates the user switching location off; settle() then lets the dialog appear.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppRun.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(AppRun.app().getPackageName()));
        run.settle();
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.msg_gps_enable)));
    }

    @Test
    public void landingScreenOffersSignInRegisterAndLanguage() throws Exception {
        // The landing screen is built directly, skipping the splash; setup() brings it to resumed,
        // and resuming alone already starts SignInActivity.
        Activity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("resuming opens sign-in", ".eber.SignInActivity", AppRun.nextScreen());
        // The version label ends with a space and the version name, which is 1.0 here.
        assertTrue(((TextView) landing.findViewById(R.id.tvVersion)).getText().toString().endsWith(" 1.0"));
        landing.findViewById(R.id.tvRegister).performClick();
        assertEquals(".eber.RegisterActivity", AppRun.nextScreen());
        landing.findViewById(R.id.tvSingIn).performClick();
        assertEquals(".eber.SignInActivity", AppRun.nextScreen());

        landing.findViewById(R.id.tvChangeLanguage).performClick();
        run.settle();
        RecyclerView languages = (RecyclerView) AppRun.dialog().findViewById(R.id.rcvCountryCode);
        // Row 1 of the language list selects French: it stores "fr", finishes the landing screen
        // and restarts the app through the splash.
        AppRun.tap(languages, 1);
        assertEquals("fr", AppPreferences.getInstance(AppRun.app()).getLanguageCode());
        assertTrue(landing.isFinishing());
        assertEquals("the app restarts through the splash", ".eber.SplashScreenActivity", AppRun.nextScreen());

        // A newly built MainActivity reads the stored language code, so its sign-in label now
        // appears in French.
        Activity french = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Se connecter", ((TextView) french.findViewById(R.id.tvSingIn)).getText().toString());
    }

    @Test
    public void termsPageComesFromTheServer() {
        // The WebView loads /terms from the backend's base URL instead of bundled content.
        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView page = (WebView) terms.findViewById(R.id.webViewTerms);
        assertEquals(backend.url() + "/terms", shadowOf(page).getLastLoadedUrl());
    }
}
