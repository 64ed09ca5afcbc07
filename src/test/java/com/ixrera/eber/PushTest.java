/*
 * Sends pushes through BookingTest.push and checks what the app does with each: the notification
 * it posts, the local broadcast event the screens listen for, changes to approval and session, and
 * the device token it keeps and sends. Notifications are read back from the notification manager's
 * shadow under id 2016; each push replaces that one, so the asserts always read the latest. Each
 * test has its own BackendStub. The approval test signs in and the token test stores a session,
 * since what the app does with a push or a token depends on that.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixrera.R;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Pushes from the backend: each trip step's notification and event, approval, the session's end, and the device token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started before and stopped after each test.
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

    static Notification notification() {
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The one slot every push notification in these tests uses, so this is always the last
        // push's notification.
        return shadowOf(manager).getNotification(2016);
    }

    @Test
    public void eachTripPushShowsItsTextWithSoundWhenOnAndSendsTheEventTheScreensHear() {
        final List<String> events = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        // The eight events the screens listen for, each sent with the prefix eber.client.
        for (String event : new String[]{"ACCEPTED", "PROVIDER_STARTED", "PROVIDER_ARRIVED", "TRIP_START", "TRIP_END", "NO_PROVIDER_FOUND",
                "TRIP_CANCEL_BY_PROVIDER", "WAITING_FOR_TIP"}) {
            filter.addAction("eber.client." + event);
        }
        LocalBroadcastManager.getInstance(AppRun.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(12) strips the twelve-character prefix eber.client., so
                // eber.client.TRIP_START is recorded as TRIP_START.
                events.add(intent.getAction().substring(12));
            }
        }, filter);
        // Each code has a string named push_message_ plus the code, looked up by name; for example
        // 206 resolves to push_message_206.
        String[] codes = {"203", "200", "204", "206", "209", "213", "214"};
        for (String code : codes) {
            BookingTest.push(code);
            int text = AppRun.app().getResources().getIdentifier("push_message_" + code, "string", AppRun.app().getPackageName());
            assertEquals(AppRun.app().getString(text), notification().extras.getString(Notification.EXTRA_TEXT));
            // While push sound is on, as it is by default, the notification uses both default
            // sound and lights.
            assertEquals("sound and lights", Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification().defaults);
        }
        // Code 240 posts no notification, so the text stays that of 214, the last code pushed
        // before it.
        BookingTest.push("240");
        assertEquals("no notification of its own", AppRun.app().getString(R.string.push_message_214),
                notification().extras.getString(Notification.EXTRA_TEXT));
        AppPreferences.getInstance(AppRun.app()).setPushNotificationSoundOn(false);
        // A push that is no known code is shown as its own text, and with sound turned off the
        // defaults drop to 0.
        BookingTest.push("Your driver is two minutes away");
        assertEquals("Your driver is two minutes away", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, notification().defaults);
        // Events come through the local broadcast queue, so settle lets them arrive before the
        // list is read.
        run.settle();
        // One event per code in push order, with 240 giving WAITING_FOR_TIP and the free-text push
        // giving none.
        assertEquals("[ACCEPTED, PROVIDER_STARTED, PROVIDER_ARRIVED, TRIP_START, TRIP_END, NO_PROVIDER_FOUND, TRIP_CANCEL_BY_PROVIDER,"
                + " WAITING_FOR_TIP]", events.toString());
    }

    @Test
    public void approvalPushesReachTheOpenScreenAndTheSessionEndShowsTheLanding() throws Exception {
        HomeTest.signIn(backend, 1, "merdeka-square");
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        // Starting unapproved makes the change that code 215 causes visible.
        preferences.putApproved(0);
        HomeTest.openHome(run);
        BookingTest.push("215");
        run.settle();
        assertEquals(AppRun.app().getString(R.string.push_message_215), notification().extras.getString(Notification.EXTRA_TEXT));
        // Code 215 sets approval to 1; 216 sets it back to 0 and the open home screen shows the
        // under-review message.
        assertEquals(1, preferences.getIsApproved());
        BookingTest.push("216");
        run.settle();
        assertEquals(0, preferences.getIsApproved());
        assertTrue(run.texts(), run.texts().contains(AppRun.app().getString(R.string.msg_under_review)));

        // Empties the queue of started activities so the next read after code 220 returns the
        // screen that 220 opens.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        BookingTest.push("220");
        assertEquals(AppRun.app().getString(R.string.push_message_220), notification().extras.getString(Notification.EXTRA_TEXT));
        // Code 220 ends the session: the token is cleared and the landing screen opens with
        // CLEAR_TASK, which drops the screens below it.
        assertNull(preferences.getSessionToken());
        Intent landing = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue((landing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aNewDeviceTokenIsKeptAndSentOnceSignedIn() throws Exception {
        // A backend user with no device_token yet; its user_id and token are stored on the phone
        // later.
        JSONObject user = backend.addUser(new JSONObject().put("first_name", "Nur"));
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        FirebaseInstanceId.getInstance().setToken("device-1");
        // A fresh service reads the token set on FirebaseInstanceId just before, as a refresh
        // would.
        Robolectric.buildService(FcmInstanceIdService.class).create().get().onTokenRefresh();
        run.settle();
        assertEquals("device-1", preferences.getDeviceToken());
        // With no session stored, the token is only kept on the phone, not sent.
        assertTrue("not sent without a session", user.isNull("device_token"));

        // Once a session is stored, the next refresh sends the new token to the backend, which
        // answers with message 186.
        preferences.putUserId(user.getString("user_id"));
        preferences.putSessionToken(user.getString("token"));
        FirebaseInstanceId.getInstance().setToken("device-2");
        Robolectric.buildService(FcmInstanceIdService.class).create().get().onTokenRefresh();
        run.settle();
        assertEquals("device-2", user.getString("device_token"));
        assertEquals(AppRun.app().getString(R.string.message_code_186), ShadowToast.getTextOfLatestToast());
    }
}
