/*
 * Robolectric tests that drive four drawer screens against a local backend stub: document upload,
 * emergency contacts picked from the phone book, the contact us page and the settings screen. Each
 * test starts a fresh stub and signs a user in, then clicks views and dialogs through AppRun. They
 * check the toasts shown and the stub's stored data, which is read back with PaymentTest.call or
 * from the user object returned at sign-in. That object is read again after actions and shows the
 * stub's updated fields.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixrera.R;
import com.ixrera.eber.models.LocalStore;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Documents, emergency contacts, contact us and settings, each from the screen the drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * A fresh stub for each test, started in startBackend and stopped in stopBackend.
     */
    private BackendStub backend;
    private final AppRun run = new AppRun();
    /**
     * The signed-in user's record. Assertions read later changes from it, for example token
     * becoming "" after logout.
     */
    private JSONObject user;

    /** The phone book: each contact's row by its id, as the contacts app hands back its Uri. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.DATA1});
            // The contact ID is the last segment of the picked URI. ID 4 gives the row "Friend 4"
            // with number "012-345 674", and ID 0 gives a contact with no number.
            int id = Integer.parseInt(uri.getLastPathSegment());
            cursor.addRow(id == 0 ? new Object[] {"No Number", "0", null} : new Object[] {"Friend " + id, "1", "012-345 67" + id});
            return cursor;
        }

        /**
         * Only query is answered; the other provider methods return null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        // Signing in first supplies the user_id and token that request() sends.
        user = ProfileTest.signIn(backend);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private JSONObject request() throws Exception {
        // The base body for stub calls, carrying the user's ID and token.
        return new JSONObject().put("user_id", user.get("user_id")).put("token", user.get("token"));
    }

    private void submitDocument(Dialog upload) {
        // Settles after the click so any upload and toast have finished before the next assertion.
        upload.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        run.settle();
    }

    @Test
    public void documentsAreUploadedThenHomeOpens() throws Exception {
        // Marks the user as having no documents uploaded before the screen opens.
        user.put("is_document_uploaded", 0);
        run.open(new Intent(AppRun.app(), DocumentActivity.class));
        // Camera and storage permissions are granted before the picture picker is used.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(run.texts(), run.texts().contains("Driving licence"));
        assertTrue(run.texts().contains("Identity card"));
        RecyclerView list = (RecyclerView) run.screen.findViewById(R.id.rcvDocumentList);

        AppRun.tap(list, 0);
        Dialog upload = AppRun.dialog();
        EditText number = (EditText) upload.findViewById(R.id.etDocumentNumber);
        View expiry = upload.findViewById(R.id.etExpireDate);
        // The first document needs an expiry date, so its field is visible. The checks that follow
        // show the order: expiry date, then number, then picture.
        assertEquals(View.VISIBLE, expiry.getVisibility());
        submitDocument(upload);
        assertEquals(run.screen.getString(R.string.msg_plz_enter_document_expire_date), ShadowToast.getTextOfLatestToast());
        // Accepting the date picker with its preset date fills the expiry field.
        expiry.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        submitDocument(upload);
        assertEquals(run.screen.getString(R.string.msg_plz_enter_document_unique_code), ShadowToast.getTextOfLatestToast());
        number.setText("B 1234567");
        submitDocument(upload);
        assertEquals(run.screen.getString(R.string.msg_plz_select_document_image), ShadowToast.getTextOfLatestToast());
        upload.findViewById(R.id.ivDocumentImage).performClick();
        AppRun.dialog().findViewById(R.id.ivGallery).performClick();
        ShadowActivity screen = shadowOf(run.screen);
        File licence = new File(AppRun.app().getCacheDir(), "licence.jpg");
        ProfileTest.writeJpeg(licence, 30);
        // The gallery result hands back a file URI to a real JPEG written to the cache directory.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(licence)));
        run.settle();
        submitDocument(upload);
        // On the stub, document 0 has the uploaded flag, the typed number, a non-empty expiry date
        // and a picture path under files/.
        JSONObject uploaded = call("getuserdocument").getJSONArray("userdocument").getJSONObject(0);
        assertEquals(1, uploaded.getInt("is_uploaded"));
        assertEquals("B 1234567", uploaded.getString("unique_code"));
        assertFalse(uploaded.getString("expired_date").isEmpty());
        assertTrue(uploaded.getString("document_picture").startsWith("files/"));
        assertTrue(run.texts(), run.texts().contains("B 1234567"));

        // With one of the two documents uploaded, the submit button refuses with
        // msg_upload_all_document.
        run.screen.findViewById(R.id.btnSubmitDocument).performClick();
        assertEquals(run.screen.getString(R.string.msg_upload_all_document), ShadowToast.getTextOfLatestToast());

        // A picture picked for document 0 and then cancelled must not carry over: document 1,
        // opened next, still asks for a picture.
        AppRun.tap(list, 0);
        AppRun.dialog().findViewById(R.id.ivDocumentImage).performClick();
        AppRun.dialog().findViewById(R.id.ivGallery).performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(licence)));
        AppRun.dialog().findViewById(R.id.btnDialogDocumentCancel).performClick();
        AppRun.tap(list, 1);
        upload = AppRun.dialog();
        // Document 1 has no expiry date, so its date field is hidden.
        assertEquals(View.GONE, upload.findViewById(R.id.etExpireDate).getVisibility());
        submitDocument(upload);
        assertEquals("a cancelled document keeps its picture", run.screen.getString(R.string.msg_plz_select_document_image), ShadowToast.getTextOfLatestToast());
        upload.findViewById(R.id.ivDocumentImage).performClick();
        AppRun.dialog().findViewById(R.id.ivCamera).performClick();
        // A cancelled camera result leaves no picture. Resetting the toasts ensures the next
        // assertion sees a new toast.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowToast.reset();
        submitDocument(upload);
        assertEquals("no photo was taken", run.screen.getString(R.string.msg_plz_select_document_image), ShadowToast.getTextOfLatestToast());
        upload.findViewById(R.id.ivDocumentImage).performClick();
        AppRun.dialog().findViewById(R.id.ivCamera).performClick();
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        // The app's EXTRA_OUTPUT URI is where it expects the photo. The test writes a JPEG there,
        // then reports success with no data.
        ProfileTest.writeJpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 30);
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        submitDocument(upload);
        // With both documents uploaded, the user's flag becomes 1 and document 1 is stored with an
        // empty expiry date.
        assertEquals(1, user.getInt("is_document_uploaded"));
        assertEquals("no other date is sent", "", call("getuserdocument").getJSONArray("userdocument").getJSONObject(1).getString("expired_date"));
        run.screen.findViewById(R.id.btnSubmitDocument).performClick();
        // Submitting with every document uploaded opens the main drawer screen.
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());

        // When opened from the drawer, an uploaded document can be resubmitted with a new number.
        // The dialog closes, the stub keeps the new number, and the screen text changes only in
        // that number, so the expiry date stays the same.
        run.open(new Intent(AppRun.app(), DocumentActivity.class).putExtra("is_click_inside_drawer", true));
        String shown = run.texts();
        AppRun.tap((RecyclerView) run.screen.findViewById(R.id.rcvDocumentList), 0);
        // Only the number changes; the existing picture and expiry date are resubmitted.
        upload = AppRun.dialog();
        ((EditText) upload.findViewById(R.id.etDocumentNumber)).setText("B 7654321");
        submitDocument(upload);
        assertNull("the re-submitted document is uploaded: " + run.texts(), AppRun.dialog());
        uploaded = call("getuserdocument").getJSONArray("userdocument").getJSONObject(0);
        assertEquals("B 7654321", uploaded.getString("unique_code"));
        assertEquals("the same expiry date", shown.replace("B 1234567", "B 7654321"), run.texts());
    }

    @Test
    public void backOffersLogoutUnlessOpenedFromTheDrawer() throws Exception {
        run.open(new Intent(AppRun.app(), DocumentActivity.class));
        // Not opened from the drawer, back shows a logout dialog instead of finishing. Confirming
        // it clears the token on the stub.
        run.screen.onBackPressed();
        assertFalse(run.screen.isFinishing());
        assertTrue(run.texts(), run.texts().contains(run.screen.getString(R.string.text_logout)));
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        assertEquals("", user.getString("token"));

        run.open(new Intent(AppRun.app(), DocumentActivity.class).putExtra("is_click_inside_drawer", true));
        // Opened from the drawer, back simply finishes the screen.
        run.screen.onBackPressed();
        assertTrue(run.screen.isFinishing());
    }

    private JSONObject call(String name) throws Exception {
        // Posts to the named stub call with the authenticated request body.
        return PaymentTest.call(backend, name, request());
    }

    /** Adds a contact through the phone book's picker, handing back the contact with the given id. */
    private void pickContact(int id) {
        // The add button must launch a picker for phone entries. The URI handed back names the
        // PhoneBook row to read.
        run.screen.findViewById(R.id.btnAddContact).performClick();
        ShadowActivity screen = shadowOf(run.screen);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.intent.getType());
        screen.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id))));
        run.settle();
    }

    @Test
    public void emergencyContactsFromThePhoneBook() throws Exception {
        // Registers PhoneBook under the contacts authority so the screen's contact queries reach
        // it.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Three contacts that always share ride details exist before the screen opens.
        for (int i = 1; i <= 3; i++) {
            PaymentTest.call(backend, "add_emergency_contact", request().put("name", "Known " + i).put("phone", "01100000" + i)
                    .put("is_always_share_ride_detail", 1));
        }
        run.open(new Intent(AppRun.app(), EmergencyContactsActivity.class));
        assertTrue(run.texts(), run.texts().contains("Known 3"));
        View maxText = run.screen.findViewById(R.id.tvMaxContacts), addButton = run.screen.findViewById(R.id.btnAddContact);
        assertEquals(View.GONE, maxText.getVisibility());

        // Contact 0 has no number, so it only shows a toast and adds nothing.
        pickContact(0);
        assertEquals(run.screen.getString(R.string.msg_selected_contact_is_empty), ShadowToast.getTextOfLatestToast());
        // ID 4 becomes the fourth contact and ID 5 the fifth, which is the maximum.
        pickContact(4);
        RecyclerView list = (RecyclerView) run.screen.findViewById(R.id.rcvEmergencyContact);
        assertEquals(4, list.getAdapter().getItemCount());
        pickContact(5);
        JSONArray contacts = call("get_emergency_contact_list").getJSONArray("emergency_contact_data");
        assertEquals(5, contacts.length());
        // "012-345 675" is stored without its dash and space.
        assertEquals("the number as dialled", "012345675", contacts.getJSONObject(4).getString("phone"));
        assertEquals("at five the add button gives way to the notice", View.VISIBLE, maxText.getVisibility());
        assertEquals(View.GONE, addButton.getVisibility());

        // Turning off the first contact's switch stores 0. Deleting that contact leaves four,
        // hides the notice and brings back the add button.
        list.getChildAt(0).findViewById(R.id.switchShareDetails).performClick();
        run.settle();
        assertEquals(0, call("get_emergency_contact_list").getJSONArray("emergency_contact_data").getJSONObject(0)
                .getInt("is_always_share_ride_detail"));
        list.getChildAt(0).findViewById(R.id.ivDeleteContact).performClick();
        run.settle();
        assertEquals(4, call("get_emergency_contact_list").getJSONArray("emergency_contact_data").length());
        assertFalse(run.texts().contains("Known 1"));
        assertEquals(View.GONE, maxText.getVisibility());
        assertEquals(View.VISIBLE, addButton.getVisibility());
    }

    @Test
    public void contactUsShowsTheAdminAndOpensCallEmailAndPages() {
        // The app is launched first, then the started activities are cleared, so the intents
        // checked next come from this screen.
        run.launch();
        shadowOf(AppRun.app()).clearNextStartedActivities();
        run.open(new Intent(AppRun.app(), ContactUsActivity.class));
        assertTrue(run.texts(), run.texts().contains("support@rides.example"));
        assertTrue(run.texts().contains("+15550101"));

        // With CALL_PHONE granted, tapping the phone number starts ACTION_CALL to a tel: URI.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        run.screen.findViewById(R.id.etAdminPhoneNo).performClick();
        Intent call = shadowOf(run.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550101", call.getDataString());

        // A mail app is registered for the mailto intent so the email tap resolves to an activity.
        // The started intent must match its action and data.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@rides.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "Compose";
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(email, mailApp);
        run.screen.findViewById(R.id.etAdminEmail).performClick();
        assertTrue(email.filterEquals(shadowOf(run.screen).getNextStartedActivity()));

        // The social icons open the page URLs held as constants in ContactUsActivity.
        run.screen.findViewById(R.id.ivSupportFacebook).performClick();
        assertEquals(ContactUsActivity.FACEBOOK_URL, shadowOf(run.screen).getNextStartedActivity().getDataString());
        run.screen.findViewById(R.id.ivSupportInstagram).performClick();
        assertEquals(ContactUsActivity.INSTAGRAM_URL, shadowOf(run.screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsKeepSoundsAddressesAndLanguage() throws Exception {
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A simulated GPS fix, with home and work addresses cleared, so the screen offers to add
        // both.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.1579);
        here.setLongitude(101.7116);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        LocalStore.getInstance().setHomeAddress("");
        LocalStore.getInstance().setWorkAddress("");
        run.open(new Intent(AppRun.app(), SettingActivity.class));
        assertTrue(run.texts(), run.texts().contains("English"));
        assertTrue(run.texts().contains("1.0"));
        assertTrue(run.texts().contains(run.screen.getString(R.string.text_add_home)));
        int[] switches = {R.id.switchTripStatusSound, R.id.switchDriverArrivedSound, R.id.switchPushNotificationSound};
        // One click on each sound switch turns it off, and the new state is stored in
        // AppPreferences at once.
        for (int id : switches) {
            run.screen.findViewById(id).performClick();
        }
        AppPreferences preferences = AppPreferences.getInstance(AppRun.app());
        assertFalse(preferences.isTripStatusSoundOn() || preferences.isDriverArrivedSoundOn() || preferences.isPushNotificationSoundOn());

        // Counts threads named with the "pool-" prefix, the default for Executors thread pools, so
        // the test can later check that address lookups leave none running.
        long lookupThreads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
        run.screen.findViewById(R.id.llSettingHome).performClick();
        // The first confirm comes before the map settles and saves nothing. After settling, the
        // second confirm saves the address for the simulated fix.
        AppRun.dialog().findViewById(R.id.btnConfirmFavAddress).performClick(); // before the map settles: nothing to save yet
        run.settle();
        AppRun.dialog().findViewById(R.id.btnConfirmFavAddress).performClick();
        run.settle();
        assertEquals("Jalan Ampang, Kuala Lumpur City Centre, 50088 Kuala Lumpur, Malaysia", user.getString("home_address"));
        // home_location holds the latitude at index 0.
        assertEquals(3.1579, user.getJSONArray("home_location").getDouble(0), 1e-6);
        assertEquals(user.getString("home_address"), LocalStore.getInstance().getHomeAddress());

        run.screen.findViewById(R.id.llSettingWork).performClick();
        run.settle();
        AutoCompleteTextView search = (AutoCompleteTextView) AppRun.dialog().findViewById(R.id.acFavAddress);
        search.requestFocus();
        // Typing "pavilion" and committing the first suggestion saves that place as the work
        // address.
        search.setText("pavilion");
        run.settle();
        search.showDropDown();
        search.onCommitCompletion(new CompletionInfo(0, 0, null));
        run.settle();
        assertTrue(user.getString("work_address"), user.getString("work_address").startsWith("Pavilion Kuala Lumpur"));
        assertEquals(3.1490, LocalStore.getInstance().getWorkLatitude(), 1e-6);
        assertTrue("the map's address lookups leave no thread behind",
                Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count() <= lookupThreads);

        // Reopened, the switches show the stored off state and the saved home address appears.
        run.open(new Intent(AppRun.app(), SettingActivity.class));
        for (int id : switches) {
            assertFalse(((CompoundButton) run.screen.findViewById(id)).isChecked());
        }
        assertTrue(run.texts(), run.texts().contains("Jalan Ampang"));
        // Deleting home clears it on the stub and in LocalStore, and the add prompt returns.
        run.screen.findViewById(R.id.tvDeleteHome).performClick();
        run.settle();
        assertEquals("", user.getString("home_address"));
        assertEquals("", LocalStore.getInstance().getHomeAddress());
        assertTrue(run.texts().contains(run.screen.getString(R.string.text_add_home)));

        // Picking the second language stores "fr" and restarts the app at the splash screen.
        run.screen.findViewById(R.id.tvLanguage).performClick();
        run.settle();
        AppRun.tap((RecyclerView) AppRun.dialog().findViewById(R.id.rcvCountryCode), 1);
        assertEquals("fr", preferences.getLanguageCode());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
