/*
 * Drives the profile screen against a BackendStub that each test starts fresh, and checks what the
 * screen shows, the checks it runs before saving, and what reaches the backend record and
 * AppPreferences. Every test begins from signIn, which adds a user to the backend and passes a
 * sign-in reply through ResponseParser so the app holds that user's session. The object signIn
 * returns is the one the backend keeps, so reading it after a save shows what the server stored.
 * Each save goes through a current-password dialog that confirmPassword answers. The photo tests
 * play the camera, gallery and crop apps by hand through receiveResult; writeJpeg and read are
 * also used by RegisterTest.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.ixrera.R;
import com.ixrera.eber.network.ResponseParser;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;
import backend.Users;

import org.json.JSONException;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The profile screen: shown, edited and saved, a new photo, and a changed phone checked by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Started in startBackend and stopped in stopBackend, so no test sees another test's users.
     */
    private BackendStub backend;
    /**
     * Holds the screen opened last in run.screen; settle is called after each action whose outcome
     * the test reads next.
     */
    private final AppRun run = new AppRun();
    /**
     * The backend's live record of the signed-in user, read after saves to see what the server
     * kept.
     */
    private JSONObject user;

    /** A user the stand-in holds, signed in on the phone as the sign-in reply stores one. */
    static JSONObject signIn(BackendStub backend) throws JSONException {
        // Later tests rely on these values: secret1 is the password confirmPassword must give, and
        // the nine-digit phone under +60 passes the length check that the edit test first breaks
        // and then restores.
        JSONObject user = backend.addUser(new JSONObject().put("first_name", "Aisha").put("last_name", "Rahman")
                .put("email", "aisha@example.com").put("password", "secret1").put("phone", "123456789")
                .put("country_phone_code", "+60").put("country", "Malaysia").put("city", "Kuala Lumpur")
                .put("address", "1 Jalan Imbi").put("zipcode", "55100").put("bio", "").put("gender", "Female")
                .put("picture", "").put("social_unique_id", "").put("login_by", "manual").put("referral_code", "AIS1001")
                .put("is_referral", 0).put("is_document_uploaded", 1).put("is_approved", 1));
        ResponseParser parser = ResponseParser.getInstance();
        parser.init(AppRun.app());
        // The reply is built on a copy made with new JSONObject(user.toString()), so success,
        // message and country_detail go only into the reply and never into the backend's record.
        parser.parseUserDetail(new JSONObject(user.toString()).put("success", true).put("message", "141")
                .put("country_detail", new JSONObject().put("is_referral", false)).toString(), 0);
        // Returns the backend's own object rather than the copy, so the tests' asserts follow
        // changes made on the server side.
        return user;
    }

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        // Every test starts signed in as this user, before any screen opens.
        user = signIn(backend);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void openProfile() {
        run.open(new Intent(AppRun.app(), ProfileActivity.class));
    }

    private void clickToolbarIcon() {
        // The same icon switches the screen into edit mode on the first tap and starts a save on
        // the next, as the editing test shows by typing only after one tap.
        run.screen.findViewById(R.id.ivToolbarIcon).performClick();
        run.settle();
    }

    private void type(int field, String text) {
        ((EditText) run.screen.findViewById(field)).setText(text);
    }

    /** Types the current password into the dialog the save opens and confirms it. */
    private void confirmPassword(String password) {
        ((EditText) AppRun.dialog().findViewById(R.id.etCurrentPassword)).setText(password);
        // The tap sends the update with the typed password; settle lets the request and its reply
        // finish before the caller reads toasts or the record.
        AppRun.dialog().findViewById(R.id.btnEnablePassword).performClick();
        run.settle();
    }

    @Test
    public void editedProfileIsSavedWithTheCurrentPassword() throws Exception {
        openProfile();
        assertTrue(run.texts(), run.texts().contains("Aisha Rahman"));
        assertTrue(run.texts().contains("aisha@example.com"));
        assertTrue(run.texts().contains("123456789"));
        // Editing must not be possible until the toolbar icon has been tapped once.
        assertTrue("fields stay read-only until edit", !run.screen.findViewById(R.id.etProfileFirstName).isEnabled());

        clickToolbarIcon();
        type(R.id.etProfileFirstName, "Aishah");
        type(R.id.etNewPassword, "newpass1");
        // Confirmation differs from the new password, so the save stops on the first local check
        // and sends nothing.
        type(R.id.etConfirmPassword, "newpass2");
        clickToolbarIcon();
        assertEquals(run.screen.getString(R.string.msg_incorrect_confirm_password), ShadowToast.getTextOfLatestToast());
        type(R.id.etConfirmPassword, "newpass1");
        // Five digits fall short of the lengths allowed for +60; the nine digits typed back
        // afterwards pass.
        type(R.id.etProfileContactNumber, "12345");
        clickToolbarIcon();
        assertEquals("the country's phone lengths apply", run.screen.getString(R.string.msg_enter_valid_number), ShadowToast.getTextOfLatestToast());
        type(R.id.etProfileContactNumber, "123456789");

        clickToolbarIcon();
        // An empty password is refused in the dialog itself, while a wrong one reaches the server,
        // whose message is toasted and nothing is saved.
        confirmPassword("");
        assertEquals(run.screen.getString(R.string.msg_enter_password), ShadowToast.getTextOfLatestToast());
        confirmPassword("wrong-one");
        assertEquals("The password is not correct.", ShadowToast.getTextOfLatestToast());
        // After the rejected attempt the server record still holds the old first name.
        assertEquals("Aisha", user.getString("first_name"));

        // Each attempt reopens the dialog with a fresh save; the correct password then applies
        // every pending edit at once.
        clickToolbarIcon();
        confirmPassword("secret1");
        assertEquals("Aishah", user.getString("first_name"));
        // The server keeps the new password, which replaces the one signIn set.
        assertEquals("the new password is the one kept", "newpass1", user.getString("password"));
        // The saved name is also copied into the local preferences from the reply.
        assertEquals("Aishah", AppPreferences.getInstance(AppRun.app()).getFirstName());
        assertEquals("Your profile is updated.", ShadowToast.getTextOfLatestToast());
        // A successful save closes the profile screen.
        assertTrue(run.screen.isFinishing());
    }

    @Test
    public void photoFromTheCameraIsCroppedShownAndUploaded() throws Exception {
        // With both permissions granted, tapping the photo opens the camera-or-gallery chooser
        // instead of asking for permission, unlike the denied-camera test.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        clickToolbarIcon();
        run.screen.findViewById(R.id.ivProfileImage).performClick();
        AppRun.dialog().findViewById(R.id.ivCamera).performClick();
        ShadowActivity screen = shadowOf(run.screen);
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the file to write; the test writes a 40-pixel JPEG there to act
        // as the photo taken.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(photo.getPath()), 40);
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Once the photo is back, the screen starts the crop on that same uri and gives it its own
        // output uri, where the test writes a smaller 20-pixel JPEG.
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        assertEquals(photo, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(cropped.getPath()), 20);
        // The crop result carries the output uri back in EXTRA_OUTPUT, which is where the screen
        // reads the cropped file from.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // Saving with btnSave also ends in the current-password dialog.
        run.screen.findViewById(R.id.btnSave).performClick();
        confirmPassword("secret1");
        String picture = user.getString("picture");
        // The server files the upload under files/ and stores that relative path.
        assertTrue(picture, picture.startsWith("files/"));
        // The bytes served at that path equal the cropped file, so the crop output was uploaded,
        // not the camera photo.
        assertArrayEquals(Files.readAllBytes(new File(cropped.getPath()).toPath()), read(new URL(backend.url() + "/" + picture)));
        // The preference keeps the relative path joined to a fixed host prefix, not the bare path
        // the server stored.
        assertEquals("https://rides.example/" + picture, AppPreferences.getInstance(AppRun.app()).getProfilePic());
    }

    @Test
    public void photoFromTheGalleryGoesToTheCrop() throws Exception {
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        // No edit mode here: the photo chooser opens straight from the read-only screen.
        run.screen.findViewById(R.id.ivProfileImage).performClick();
        AppRun.dialog().findViewById(R.id.ivGallery).performClick();
        ShadowActivity screen = shadowOf(run.screen);
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(AppRun.app().getCacheDir(), "picked.jpg");
        writeJpeg(picked, 30);
        // The gallery's answer carries the picked file only as the intent's data.
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The next activity started for a result is the crop, fed the picked file's uri.
        assertEquals(Uri.fromFile(picked), screen.getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void aDeniedCameraShowsThePermissionDialogNotTheChooser() {
        // Storage is granted and the camera is not, so tapping the photo asks for permission.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfile();
        run.screen.findViewById(R.id.ivProfileImage).performClick();
        // The reply reuses the request code and permissions the screen asked with; the first is
        // denied and the second granted, so the screen meets a refusal and shows its permission
        // message.
        ShadowActivity.PermissionsRequest asked = shadowOf(run.screen).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        run.screen.onRequestPermissionsResult(3, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.msg_permission_notification)));
    }

    @Test
    public void changedPhoneIsVerifiedBySmsWhenTheAppKeysAsk() throws Exception {
        // The Google sign-in test turns on only the email code with (true, false), so these
        // arguments turn email codes off and SMS codes on.
        backend.setOtpVerification(false, true);
        // Launching first lets the settings just set on the backend reach the app before the
        // profile opens.
        run.launch();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        openProfile();
        clickToolbarIcon();
        // A new number makes the save ask for an SMS code before the password.
        type(R.id.etProfileContactNumber, "198765432");
        clickToolbarIcon();
        EditText code = (EditText) AppRun.dialog().findViewById(R.id.etSMSVerify);
        assertEquals(View.VISIBLE, code.getVisibility());
        // Picks a code that always differs from the one sent: 111111 if the sent code is 000000,
        // else 000000.
        code.setText("000000".equals(Users.lastSmsOtp) ? "111111" : "000000");
        AppRun.dialog().findViewById(R.id.btnVerify).performClick();
        assertEquals(run.screen.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the stored phone unchanged.
        assertEquals("123456789", user.getString("phone"));

        code.setText(Users.lastSmsOtp);
        AppRun.dialog().findViewById(R.id.btnVerify).performClick();
        // After the right code, the save still needs the current password before the number
        // changes.
        confirmPassword("secret1");
        assertEquals("198765432", user.getString("phone"));
    }

    /**
     * Writes a square size-by-size JPEG at quality 90; mkdirs comes first because the output uris
     * the app hands out may point into folders not yet made.
     */
    static void writeJpeg(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Reads the whole body of the URL, 4096 bytes at a time until read returns -1, so the upload
     * can be compared byte for byte.
     */
    static byte[] read(URL url) throws IOException {
        InputStream in = url.openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }
}
