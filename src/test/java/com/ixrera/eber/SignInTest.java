/*
 * Signs in on the sign-in screen reached from the launcher, by email or by Facebook or Google
 * results handed back by hand, and follows where each path leads: home, the referral code screen,
 * the extra-fields dialog with its codes, or payment. Other tests start from a stored session so
 * the launcher opens home, then use its drawer for logout and the referral display, or send
 * approval broadcasts to see the screens react. Users go into a fresh BackendStub per test through
 * addUser, and the object it returns is the backend's own record. Tests change that record to act
 * out events on the server side and read it back to see what the app sent.
 */
package com.ixrera.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixrera.R;
import com.ixrera.eber.utils.AppPreferences;

import backend.BackendStub;
import backend.Users;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Sign-in by email, forgot password, Facebook and Google sign-in, referral, logout and admin approval. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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

    /**
     * The same singleton the app itself writes the session and user details into.
     */
    private static AppPreferences preferences() {
        return AppPreferences.getInstance(AppRun.app());
    }

    /**
     * The referral code is the part of the email before the at sign, upper-cased, so an email
     * starting ana gives ANA.
     */
    private JSONObject addUser(String email, String country) throws Exception {
        return backend.addUser(new JSONObject().put("email", email).put("password", "secret1").put("first_name", "Ana")
                .put("last_name", "Lee").put("phone", "123456789").put("country", country)
                .put("referral_code", email.substring(0, email.indexOf('@')).toUpperCase()));
    }

    private Activity signInScreen() {
        // The first screen after launch leads on to a second one, which must be sign-in.
        run.launch().next();
        Activity signIn = run.next();
        assertTrue(signIn instanceof SignInActivity);
        return signIn;
    }

    /**
     * settle after the tap lets the request and its reply finish before the caller reads toasts or
     * the next screen.
     */
    private void signIn(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.etSignInEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.etSignInPassword)).setText(password);
        screen.findViewById(R.id.btnSignIn).performClick();
        run.settle();
    }

    @Test
    public void signInWithEmailAndPasswordReachesHome() throws Exception {
        JSONObject user = addUser("ana@mail.example", "India");
        Activity screen = signInScreen();

        // A wrong password is refused by the server with error 432, leaving no session and opening
        // no screen.
        signIn(screen, "ana@mail.example", "wrong12");
        assertEquals(screen.getString(R.string.error_code_432), ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getSessionToken());
        assertNull(AppRun.nextScreen());

        // The email typed in different case still matches the account.
        signIn(screen, "ANA@mail.example", "secret1");
        assertEquals(".eber.MainDrawerActivity", AppRun.nextScreen());
        assertEquals(user.getString("token"), preferences().getSessionToken());
        assertEquals(user.getString("user_id"), preferences().getUserId());
        assertEquals("Ana", preferences().getFirstName());
    }

    // Hands back the result of the activity the screen started for a result, as the other app would.
    private void answer(Activity screen, Intent data) {
        // Answers the next activity the screen started for a result, as the Facebook or Google app
        // would.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
        run.settle();
    }

    @Test
    public void facebookSignInOfAKnownUserReachesHome() throws Exception {
        // The social id and login type on the backend record are what lets the Facebook result
        // with id fb-7 find this user.
        JSONObject user = addUser("fb@mail.example", "India").put("social_unique_id", "fb-7").put("login_by", "facebook");
        Activity screen = signInScreen();
        screen.findViewById(R.id.ivFacebook).performClick();
        answer(screen, new Intent().putExtra("id", "fb-7").putExtra("email", "fb@mail.example")
                .putExtra("first_name", "Ana").putExtra("last_name", "Lee"));
        assertEquals(".eber.MainDrawerActivity", AppRun.nextScreen());
        assertEquals(user.getString("token"), preferences().getSessionToken());
    }

    @Test
    public void googleSignInOfANewUserRegistersThroughTheAdditionalFields() throws Exception {
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the email code is asked for, so the verify dialog shows just that field.
        backend.setOtpVerification(true, false);
        // The Google result gives this file's uri as the profile photo, which ends up uploaded
        // under files/.
        File photo = new File(AppRun.app().getCacheDir(), "google.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Activity screen = signInScreen();
        screen.findViewById(R.id.ivGoogle).performClick();
        answer(screen, new Intent().putExtra("id", "g-42").putExtra("email", "bo@mail.example")
                .putExtra("name", "Bo Chan").putExtra("photo", Uri.fromFile(photo).toString()));

        Dialog fields = AppRun.dialog();
        // The country comes out as India, with +91; five digits fail the length check and ten
        // pass.
        assertEquals("+91", ((TextView) fields.findViewById(R.id.tvCountryCodeRegDialog)).getText().toString());
        ((TextView) fields.findViewById(R.id.edtContactNumberRegDialog)).setText("98765");
        fields.findViewById(R.id.btnRegisterDialog).performClick();
        assertEquals(screen.getString(R.string.msg_enter_valid_number), ShadowToast.getTextOfLatestToast());
        ((TextView) fields.findViewById(R.id.edtContactNumberRegDialog)).setText("9876543210");
        fields.findViewById(R.id.btnRegisterDialog).performClick();
        run.settle();

        Dialog verify = AppRun.dialog();
        ((TextView) verify.findViewById(R.id.etEmailVerify)).setText("000000".equals(Users.lastEmailOtp) ? "1" : "000000");
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(screen.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        ((TextView) verify.findViewById(R.id.etEmailVerify)).setText(Users.lastEmailOtp);
        verify.findViewById(R.id.btnVerify).performClick();
        run.settle();

        assertEquals(".eber.PaymentActivity", AppRun.nextScreen());
        JSONObject user = backend.users.values().iterator().next();
        assertEquals("g-42", user.getString("social_unique_id"));
        // The Google name is split, with the first word, Bo, as first name.
        assertEquals("Bo", user.getString("first_name"));
        assertEquals("+91", user.getString("country_phone_code"));
        assertTrue(user.getString("picture"), user.getString("picture").startsWith("files/"));
        assertEquals(user.getString("token"), preferences().getSessionToken());
    }

    @Test
    public void googleSignInOfANewUserWithoutAPhotoAsksForTheAdditionalFields() throws Exception {
        Activity screen = signInScreen();
        screen.findViewById(R.id.ivGoogle).performClick();
        // Without a photo in the result, the extra-fields dialog still appears for a new user.
        answer(screen, new Intent().putExtra("id", "g-43").putExtra("email", "cy@mail.example").putExtra("name", "Cy"));
        assertTrue(run.texts(), AppRun.dialog().findViewById(R.id.btnRegisterDialog).isShown());
    }

    @Test
    public void theSignInFormChecksBeforeAskingTheServer() {
        Activity screen = signInScreen();
        // The checks run locally in order: empty email, then a malformed one, then a
        // five-character password, all before any request.
        signIn(screen, "", "secret1");
        assertEquals(screen.getString(R.string.msg_enter_email), ShadowToast.getTextOfLatestToast());
        signIn(screen, "ana@mail", "secret1");
        assertEquals(screen.getString(R.string.msg_enter_valid_email), ShadowToast.getTextOfLatestToast());
        signIn(screen, "ana@mail.example", "12345");
        assertEquals("no request: an unknown email would show its error", screen.getString(R.string.msg_enter_valid_password),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsTheEmail() throws Exception {
        addUser("ana@mail.example", "India");
        Activity screen = signInScreen();
        screen.findViewById(R.id.tvForgotPassword).performClick();
        Dialog dialog = AppRun.dialog();
        ((TextView) dialog.findViewById(R.id.etCurrentPassword)).setText("bob@mail.example");
        dialog.findViewById(R.id.btnEnablePassword).performClick();
        run.settle();
        assertEquals(screen.getString(R.string.error_code_431), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.etCurrentPassword)).setText("ana@mail.example");
        dialog.findViewById(R.id.btnEnablePassword).performClick();
        run.settle();
        // A known email brings message 142 and closes the dialog.
        assertEquals(screen.getString(R.string.message_code_142), ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void referralCountryAsksForACodeBeforePayment() throws Exception {
        // Both users are in Malaysia, where referral is on, so signing in leads to the referral
        // screen.
        JSONObject friend = addUser("cy@mail.example", "Malaysia");
        JSONObject user = addUser("ana@mail.example", "Malaysia");
        signIn(signInScreen(), "ana@mail.example", "secret1");
        // The test reads the intent instead of the screen, so that it can build the referral
        // screen itself and re-create it.
        Intent next = AppRun.nextIntent();
        assertEquals(ReferralEnterActivity.class.getName(), next.getComponent().getClassName());
        // The phone is turned, which re-creates the screen.
        Activity referral = Robolectric.buildActivity(ReferralEnterActivity.class, next).setup().recreate().get();

        ((TextView) referral.findViewById(R.id.etReferralCode)).setText("NOPE1");
        // An unknown code shows the invalid-referral row and opens nothing.
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        run.settle();
        assertEquals(View.VISIBLE, referral.findViewById(R.id.llInvalidReferral).getVisibility());
        assertNull(AppRun.nextScreen());

        ((TextView) referral.findViewById(R.id.etReferralCode)).setText(friend.getString("referral_code"));
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        run.settle();
        assertEquals(referral.getString(R.string.message_code_144), ShadowToast.getTextOfLatestToast());
        assertEquals(".eber.PaymentActivity", AppRun.nextScreen());
        // The friend whose code was used gains 5 in referral credit, and the phone records the
        // referral as done.
        assertEquals(5, friend.getDouble("referral_credit"), 0);
        assertEquals(1, preferences().getReferralStatus());
        assertEquals(user.getString("token"), preferences().getSessionToken());
    }

    // Home, reached from the launcher with a stored session.
    private Activity home(JSONObject user) throws Exception {
        // A stored user id and session token make the launcher go straight to home.
        preferences().putUserId(user.getString("user_id"));
        preferences().putSessionToken(user.getString("token"));
        run.launch();
        Activity home = run.next();
        assertTrue(home instanceof MainDrawerActivity);
        return home;
    }

    // Opens home's drawer, taps one of its items and lets the drawer slide shut.
    private static void tapDrawerItem(Activity home, int item) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(Gravity.START);
        HomeTest.slide(drawer);
        HomeTest.tap((RecyclerView) home.findViewById(R.id.listViewDrawer), item);
        HomeTest.slide(drawer);
    }

    @Test
    public void logoutFromTheDrawerOrAnExpiredSessionShowsTheLandingScreen() throws Exception {
        Activity home = home(addUser("ana@mail.example", "India"));
        // Item 8 opens the logout confirmation.
        tapDrawerItem(home, 8);
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        assertEquals(home.getString(R.string.message_code_145), ShadowToast.getTextOfLatestToast());
        assertEquals(".eber.MainActivity", AppRun.nextScreen());
        assertNull(preferences().getSessionToken());

        JSONObject user = addUser("bo@mail.example", "India");
        home = home(user);
        // Changing the token on the backend leaves the phone's token stale, as if signed in
        // elsewhere.
        user.put("token", "signed-in-elsewhere");
        tapDrawerItem(home, 8);
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        run.settle();
        // The stale logout is answered with error 451, but the session is still cleared and the
        // landing screen shown.
        assertEquals(home.getString(R.string.error_code_451), ShadowToast.getTextOfLatestToast());
        assertEquals(".eber.MainActivity", AppRun.nextScreen());
        assertNull(preferences().getSessionToken());
    }

    // The referral screen, opened from the drawer of home.
    private Activity referralScreen(JSONObject user) throws Exception {
        // The referral code is put into the preferences before home opens.
        preferences().putReferralCode(user.getString("referral_code"));
        Activity home = home(user);
        tapDrawerItem(home, 9);
        Activity referral = run.next();
        assertTrue(referral instanceof ReferralDisplayActivtiy);
        return referral;
    }

    @Test
    public void referralScreenShowsTheCodeAndCreditAndSharesTheCode() throws Exception {
        JSONObject user = addUser("ana@mail.example", "Malaysia").put("referral_credit", 7.5);
        Activity referral = referralScreen(user);
        String texts = run.texts();
        // The screen shows the code followed by a bar and the credit with two decimals under the
        // country's currency: 7.5 shows as MYR 7.50.
        assertTrue(texts, texts.contains("ANA | ") && texts.contains("MYR 7.50"));
        referral.findViewById(R.id.btnShareReferralCode).performClick();
        // Sharing opens a chooser, with the send intent wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(referral.getString(R.string.msg_my_referral_code_is) + " ANA"));
    }

    @Test
    public void adminApprovalOpensHomeAndADeclineOffersMailOrLogout() throws Exception {
        Activity screen = referralScreen(addUser("ana@mail.example", "India"));
        // The approval arrives as a broadcast while the referral screen is open, and home opens
        // with approval set to 1.
        AppRun.app().sendBroadcast(new Intent("eber.client.CLIENT_APPROVED"));
        run.settle();
        assertEquals(".eber.MainDrawerActivity", AppRun.nextScreen());
        assertEquals(1, preferences().getIsApproved());

        // A decline sets approval to 0 and shows the under-review dialog; with no mail app that
        // answers mailto, yes shows the not-installed message instead.
        AppRun.app().sendBroadcast(new Intent("eber.client.CLIENT_DECLINE"));
        run.settle();
        assertEquals(0, preferences().getIsApproved());
        assertTrue(run.texts().contains(screen.getString(R.string.msg_under_review)));
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        assertTrue(run.texts().contains(screen.getString(R.string.msg_google_mail_app_not_installed)));
        AppRun.dialog().dismiss();

        // Registers a mail compose activity that answers mailto, so that a second yes finds an app
        // to open.
        ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_VIEW);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(gmail);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(gmail, mailto);
        AppRun.dialog().findViewById(R.id.btnYes).performClick();
        Intent mail;
        // Skips the other activities started so far until the mail view intent.
        do {
            mail = shadowOf(AppRun.app()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(mail.getAction()));
        assertEquals("com.google.android.gm", mail.getPackage());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@rides.example"));

        // No in the under-review dialog logs out and shows the landing screen.
        AppRun.dialog().findViewById(R.id.btnNo).performClick();
        run.settle();
        assertEquals(".eber.MainActivity", AppRun.nextScreen());
        assertNull(preferences().getSessionToken());
    }
}
