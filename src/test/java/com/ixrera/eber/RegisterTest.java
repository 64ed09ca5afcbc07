/*
 * Walks the register screen, reached from sign-in, with permissions granted and a location the
 * screen uses to pick the country and its phone code. Tests fill the form, play the camera,
 * gallery and crop apps by writing images where the screen asks, and deliver the SMS code as a
 * received broadcast. They then check the record the BackendStub stored, the uploaded picture's
 * bytes, the saved preferences and the screen that follows. setOtpVerification decides whether a
 * codes dialog comes before the account is made: the first test turns on both codes, and the
 * second sets nothing and registers straight away.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.ixrera.R;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;
import backend.Users;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

/** Registering with email and password: countries, the form's checks, codes by email and SMS, the photo, then referral. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Started before and stopped after each test; backend.users is read after registering to find
     * the new record.
     */
    private BackendStub backend;
    private final AppRun run = new AppRun();

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // The register screen, reached from sign-in, with location allowed and the phone in Kuala Lumpur.
    private Activity registerScreen() {
        // Everything the flow needs is granted up front, so no permission request interrupts a
        // tap.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(3.1478);
        location.setLongitude(101.6934);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // As in SignInTest.signInScreen, the second screen after launch is sign-in, whose register
        // link opens this form.
        run.launch().next();
        run.next().findViewById(R.id.tvGoRegister).performClick();
        Activity register = run.next();
        assertTrue(register instanceof RegisterActivity);
        return register;
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    // A finger's tap, which a view that takes no clicks ignores.
    private void touch(View view) {
        // performClick would call the listener even on a disabled button, while a dispatched touch
        // goes through the view's enabled check; this is how the test sees the done button ignore
        // taps before the terms are accepted.
        long now = SystemClock.uptimeMillis();
        // A down at (1, 1) and an up 50 ms later at the same spot, with no meta state, read as one
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        run.settle();
    }

    /**
     * Fills everything but the gender, so the registered gender is whatever the screen picks
     * first.
     */
    private static void fillForm(Activity screen, String phone) {
        type(screen, R.id.etFirstName, "Siti");
        type(screen, R.id.etLastName, "Rahman");
        type(screen, R.id.etRegisterEmailId, "siti@mail.example");
        type(screen, R.id.etCity, "Kuala Lumpur");
        type(screen, R.id.etRegisterPassword, "secret1");
        type(screen, R.id.etContactNumber, phone);
    }

    // Hands back the result of the activity the screen started for a result, after writing a picture
    // where it asked for its output.
    private File answerWithPicture(Activity screen, int size) throws Exception {
        // Takes whatever the screen last started for a result, camera or crop, and writes a square
        // PNG at the uri it asked to be written.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The output uri is also returned in the result, which is how the crop reply hands its
        // file back.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        run.settle();
        return file;
    }

    // An SMS from the sender the app keys name, as the phone delivers it (3GPP PDU, UCS-2 text).
    private static void receiveSms(String text) throws Exception {
        // A fixed PDU header with the sender, followed by a one-byte length and the UTF-16BE body;
        // write(int) keeps only the low eight bits, so the body must stay under 256 bytes, which
        // is 127 characters.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, 0x08, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        byte[] body = text.getBytes("UTF-16BE");
        // The length counts bytes, not characters: a ten-character text gives 20.
        pdu.write(body.length);
        pdu.write(body);
        // The pdus and format extras are what the platform's SMS parsing reads on an SMS_RECEIVED
        // broadcast.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        AppRun.app().sendBroadcast(sms);
    }

    @Test
    public void registerWithCodesAndACameraPhotoThenSkipTheReferral() throws Exception {
        // Both an email and an SMS code are asked for before the account is made.
        backend.setOtpVerification(true, true);
        Activity screen = registerScreen();
        // The country and its +60 code come from the simulated location, not from the form.
        assertEquals("the phone is in Malaysia", "Malaysia", ((TextView) screen.findViewById(R.id.tvRegisterCountryName)).getText().toString());
        assertEquals("+60", ((TextView) screen.findViewById(R.id.tvCountryCode)).getText().toString());

        screen.findViewById(R.id.ivProfilePicture).performClick();
        run.settle();
        AppRun.dialog().findViewById(R.id.ivCamera).performClick();
        // The first answer plays the camera with 60 pixels and the second the crop with 40; only
        // the crop's file is uploaded.
        answerWithPicture(screen, 60);
        File cropped = answerWithPicture(screen, 40);
        assertTrue("the photo shows", ((ImageView) screen.findViewById(R.id.ivProfilePicture)).getDrawable() instanceof GlideDrawable);

        fillForm(screen, "123456789");
        screen.findViewById(R.id.btnRegisterDone).performClick();
        run.settle();
        Dialog codes = AppRun.dialog();
        // The SMS arrives while the codes dialog is open, and the screen fills the SMS field from
        // it by itself; the email code is typed by hand.
        receiveSms("Your code is " + Users.lastSmsOtp);
        run.settle();
        assertEquals(Users.lastSmsOtp, ((TextView) codes.findViewById(R.id.etSMSVerify)).getText().toString());
        ((TextView) codes.findViewById(R.id.etEmailVerify)).setText(Users.lastEmailOtp);
        codes.findViewById(R.id.btnVerify).performClick();
        run.settle();

        // The backend held no users before, so the only record is the new one.
        JSONObject user = backend.users.values().iterator().next();
        assertEquals("siti@mail.example", user.getString("email"));
        assertEquals("Malaysia", user.getString("country"));
        // The stored bytes match the cropped PNG exactly, so the crop output is uploaded
        // unchanged.
        assertArrayEquals("the stored picture is the cropped photo", Files.readAllBytes(cropped.toPath()),
                ProfileTest.read(new URL(backend.url() + "/" + user.getString("picture"))));
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        assertEquals(user.getString("user_id"), preferences.getUserId());

        // Malaysia has referral turned on, so registering leads to the referral code screen.
        Activity referral = run.next();
        assertTrue("Malaysia has referral on", referral instanceof ReferralEnterActivity);
        referral.findViewById(R.id.btnReferralSkip).performClick();
        run.settle();
        // Skipping the referral still marks it as done on the server, is_referral 1, and goes on
        // to payment with the session stored.
        assertEquals(referral.getString(R.string.message_code_144), ShadowToast.getTextOfLatestToast());
        assertTrue(run.next() instanceof PaymentActivity);
        assertEquals(user.getString("token"), preferences.getSessionToken());
        assertEquals(1, user.getInt("is_referral"));
        run.open(new Intent(AppRun.app(), ProfileActivity.class));
        // The form never chose a gender, so the profile shows the screen's first choice.
        assertEquals("the gender chosen first", "Male", ((TextView) run.screen.findViewById(R.id.etGender)).getText().toString());
    }

    @Test
    public void theFormChecksThenAGalleryPhotoRegistersWithoutCodes() throws Exception {
        // A user who already has this email but a different phone, so the first attempt fails on
        // the email alone with error 433.
        backend.addUser(new JSONObject().put("email", "siti@mail.example").put("phone", "987654321").put("country_phone_code", "+60"));
        Activity screen = registerScreen();
        // Back asks whether to discard the form; yes leaves it for the landing screen.
        screen.onBackPressed();
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        assertEquals("discarding the form leaves it", ".eber.MainActivity", AppRun.nextScreen());
        screen = registerScreen();
        screen.findViewById(R.id.tvTerms).performClick();
        assertTrue(run.next() instanceof TermsActivity);

        // Eight digits fail the length check and an empty city fails the city check; the checks
        // run city first, then phone.
        fillForm(screen, "12345678");
        type(screen, R.id.etCity, "");
        int toasts = ShadowToast.shownToastCount();
        // Before the terms box is ticked, a real tap on the done button does nothing, so the toast
        // count stays the same.
        touch(screen.findViewById(R.id.btnRegisterDone));
        assertEquals("the terms are not accepted yet", toasts, ShadowToast.shownToastCount());
        screen.findViewById(R.id.cbTerms).performClick();
        touch(screen.findViewById(R.id.btnRegisterDone));
        assertEquals(screen.getString(R.string.text_enter_city), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.etCity, "Kuala Lumpur");
        // Once terms are accepted the button is enabled, so performClick and touch act alike.
        screen.findViewById(R.id.btnRegisterDone).performClick();
        assertEquals("Malaysian numbers have 9 or 10 digits", screen.getString(R.string.msg_enter_valid_number), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.etContactNumber, "123456789");
        screen.findViewById(R.id.btnRegisterDone).performClick();
        run.settle();
        assertEquals(screen.getString(R.string.error_code_433), ShadowToast.getTextOfLatestToast());

        // The picked image sits in the cache folder and reaches the screen only as the gallery
        // result's data uri.
        File picked = new File(AppRun.app().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        screen.findViewById(R.id.ivProfilePicture).performClick();
        run.settle();
        AppRun.dialog().findViewById(R.id.ivGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the gallery answer the screen starts the crop, which this call answers with a
        // 50-pixel image.
        File cropped = answerWithPicture(screen, 50);

        type(screen, R.id.etRegisterEmailId, "siti.r@mail.example");
        screen.findViewById(R.id.btnRegisterDone).performClick();
        run.settle();
        // The seeded user took the first id, so the new record is u2.
        JSONObject user = backend.users.get("u2");
        assertEquals("siti.r@mail.example", user.getString("email"));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), ProfileTest.read(new URL(backend.url() + "/" + user.getString("picture"))));
        assertEquals(user.getString("token"), AppPreferences.getInstance(AppRun.app()).getSessionToken());
        // Malaysia has referral on here too, so the referral screen follows.
        assertTrue(run.next() instanceof ReferralEnterActivity);
    }
}
