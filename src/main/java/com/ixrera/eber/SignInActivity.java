/*
 * Runs the sign-in screen, which offers email and password login and Facebook or Google social
 * login. It also runs the registration that follows when the server does not accept a social
 * login. Every server call goes out through ApiRequest or MultipartUploader with a numeric request
 * code, and onResponse routes each reply by that code to a handle…Response method. A social login
 * first fills the shared fields email, socialId, firstName, lastName and profilePictureUrl. If the
 * server refuses it, the additional-fields dialog collects an email and phone number, loads the
 * country list, may run an OTP round trip, and then registerUser posts all of those fields.
 * Location permission is checked on every start so that the last known location can later be
 * reverse-geocoded to preselect the country and city.
 */
package com.ixrera.eber;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.ixrera.R;
import com.ixrera.eber.components.FontTextViewAvenirBlack;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.components.MyTitleFontTextView;
import com.ixrera.eber.components.CountryCodeDialog;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.VerifyPasswordDialog;
import com.ixrera.eber.components.VerifyDetailDialog;
import com.ixrera.eber.models.Country;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.network.MultipartUploader;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the listener for clicks, editor actions, network responses,
 * location, connectivity and approval events, so all of those arrive at the overrides further
 * down.
 */
public class SignInActivity extends BaseActivity implements
        TextView.OnEditorActionListener,
        LocationHelper.LocationCallback {

    /**
     * Set to "facebook" or "google" once a social profile has been read, and sent as login_by when
     * registration runs after OTP checks; it stays empty until a social profile has been read.
     */
    private String loginType = "";
    /**
     * Filled by handleFacebookToken or handleGoogleResult and read later by loginSocialUser and
     * registerUser; the values live on across attempts, so each new social sign-in overwrites only
     * the fields it manages to read.
     */
    private String email, socialId, profilePictureUrl, firstName, lastName;
    /**
     * Phone code of the country last applied; it starts empty so the first selection always counts
     * as a change and clears the phone field.
     */
    private String selectedCountryCode = "";
    private MyFontEdittextView regEmailEdit, regPhoneEdit, signInEmailEdit, signInPasswordEdit;
    private MyFontButton registerButton, signInButton;
    private CountryCodeDialog countryPickerDialog;
    private MyFontTextViewMedium countryCodeText;
    /**
     * Set by the first back press and reset by a Runnable posted 2000 ms later; a second press
     * while it is true exits the app.
     */
    boolean backPressed = false;
    private TextInputLayout usernameLayout, passwordLayout;
    private ImageView facebookButton, googleButton, profileImageView;

    private CallbackManager callbackManager;
    private FontTextViewAvenirBlack goRegisterText;
    private MyTitleFontTextView forgotPasswordText;
    /**
     * Rebuilt whenever it is null or not showing; dismissAdditionalFieldsDialog sets it to null
     * after closing it, so the next refused social login builds a fresh dialog with fresh view
     * references.
     */
    private Dialog additionalFieldsDialog;
    private VerifyPasswordDialog emailInputDialog;
    /**
     * Shared by the rationale dialog and the settings dialog; both builders check isShowing, so at
     * most one of them is on screen at a time.
     */
    private EnableDisableDialog permissionDialog;
    private LocationHelper locationHelper;
    /**
     * Captured once in onConnected; while it is null, handleCountriesResponse skips geocoding and
     * selects the first country instead.
     */
    private Location lastLocation;
    /**
     * Set from the chosen country or from the geocoded address, and sent as country and city in
     * the registration request.
     */
    private String countryName, cityName;
    /**
     * Created empty in onCreate and filled in place by responseParser.parseCountries;
     * selectCountry(0) and the picker both read this same list.
     */
    private ArrayList<Country> countries;
    /**
     * Bounds of the selected country; they feed setPhoneLengthFilter and the inclusive range check
     * in validateRegistration, and both stay 0 until a country has been applied.
     */
    private int maxPhoneLength, minPhoneLength;
    /**
     * Read once from userSession in onCreate; they decide whether a verification call is made
     * before registering and which code fields the OTP dialog shows.
     */
    private boolean emailOtpRequired, smsOtpRequired;
    /**
     * Codes returned by the verification response and compared exactly with what the user types in
     * the OTP dialog.
     */
    private String emailOtp, smsOtp;
    private VerifyDetailDialog otpDialog;
    /**
     * Null until Glide delivers the social picture and saveProfileBitmap writes it; set back to
     * null when the load fails, and passed as it stands to MultipartUploader.
     */
    private File profileImageFile = null;
    private Bitmap profileBitmap;

    /**
     * Registers the result callback on the shared LoginManager and then starts a login that asks
     * only for the email permission. The outcome reaches the callback because onActivityResult
     * forwards all request codes other than 2 and 2001 to callbackManager. On success a progress
     * dialog opens, and the Graph callback in handleFacebookToken closes it. A cancel does nothing
     * at all.
     */
    private void loginWithFacebook() {

        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        DialogUtils.showProgressDialog(SignInActivity.this, "", false, null);
                        handleFacebookToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.log("Facebook error :", "" + error);
                        DialogUtils.showToast(getString(R.string.message_can_not_signin_facebook), SignInActivity.this);
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));

    }

    /**
     * Uses the GoogleApiClient owned by locationHelper, so Google sign-in depends on that client;
     * the chosen account comes back in onActivityResult under request code 2001.
     */
    private void signInWithGoogle() {

        Intent googleIntent = Auth.GoogleSignInApi.getSignInIntent(locationHelper.googleApiClient);
        startActivityForResult(googleIntent, 2001);
    }

    /**
     * Called just before signInWithGoogle; the sign-out runs asynchronously and its status is only
     * logged.
     */
    private void signOutGoogle() {
        Auth.GoogleSignInApi.signOut(locationHelper.googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Logger.log("Google SignOut", "" + status);
            }
        });

    }

    /**
     * Writes profileBitmap as a quality-100 JPEG to image.jpg in the app's private files
     * directory, replacing any earlier file. Exceptions are printed, and the same File object is
     * returned in every case.
     */
    private File saveProfileBitmap() {
        File f = new File(getFilesDir(), "image.jpg");
        FileOutputStream fos;

        try {
            fos = (new FileOutputStream(f));
            profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Builds the dialog only when none is currently showing, so repeated refused social logins do
     * not stack dialogs. Its button and country-code label use the activity as click listener, so
     * they end in onClick under btnRegisterDialog and tvCountryCodeRegDialog. The dialog is shown
     * first and the country list is requested after that. When the list arrives,
     * handleCountriesResponse fills in the code and the phone limits.
     */
    private void showAdditionalFieldsDialog() {

        if (additionalFieldsDialog == null || !additionalFieldsDialog.isShowing()) {
            additionalFieldsDialog = new Dialog(this);
            additionalFieldsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            additionalFieldsDialog.setContentView(R.layout.layout_additional_fields);

            regEmailEdit = (MyFontEdittextView) additionalFieldsDialog.findViewById(R.id.edtEmailRegDialog);
            regPhoneEdit = (MyFontEdittextView) additionalFieldsDialog.findViewById(R.id.edtContactNumberRegDialog);
            registerButton = (MyFontButton) additionalFieldsDialog.findViewById(R.id.btnRegisterDialog);
            countryCodeText = (MyFontTextViewMedium) additionalFieldsDialog.findViewById(R.id.tvCountryCodeRegDialog);

            regEmailEdit.setText(email);
            // An empty social email (for example, a Facebook response without one) leaves the
            // field editable; a known email is locked and focus moves straight to the phone
            // number.
            if (TextUtils.isEmpty(email)) {

                regEmailEdit.getText().clear();
                regEmailEdit.setEnabled(true);
            } else {
                regEmailEdit.setEnabled(false);
                regPhoneEdit.requestFocus();
            }
            registerButton.setOnClickListener(this);
            countryCodeText.setOnClickListener(this);

            // Stretches the dialog window to the full screen width while its height follows the
            // content.
            WindowManager.LayoutParams params = additionalFieldsDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            additionalFieldsDialog.getWindow().setAttributes(params);

            additionalFieldsDialog.show();

            // fetchCountries opens its own progress dialog, and the reply is handled under request
            // code 51.
            fetchCountries();
        }
    }


    /**
     * Nulls the reference after dismissing it, so showAdditionalFieldsDialog treats the next call
     * as a fresh dialog.
     */
    private void dismissAdditionalFieldsDialog() {

        if (additionalFieldsDialog != null && additionalFieldsDialog.isShowing()) {
            additionalFieldsDialog.dismiss();
            additionalFieldsDialog = null;
        }
    }

    /**
     * onEnablePassword checks the typed email and sends the reset request only if it is valid; an
     * invalid email just shows a toast and keeps the dialog open. On success the dialog is closed
     * by handleForgotPasswordResponse, not here.
     */
    private void showForgotPasswordDialog() {

        emailInputDialog = new VerifyPasswordDialog(this, getResources().getString(R.string.text_insert_email_id), getResources().getString(R.string.text_send), getResources().getString(R.string.text_cancel), getResources().getString(R.string.text_email), true) {
            @Override
            public void onEnablePassword(EditText editText) {
                if (DialogUtils.isValidEmail(editText.getText().toString())) {
                    sendForgotPasswordRequest(editText.getText().toString());
                } else {
                    DialogUtils.showToast(SignInActivity.this.getResources().getString(R.string.msg_enter_valid_email), SignInActivity.this);
                }
            }

            @Override
            public void onDisablePassword() {
                dismiss();
            }

            @Override
            public void onForgotPassword() {

            }
        };

        // Makes the window background transparent so only the dialog's own layout shows.
        emailInputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        emailInputDialog.show();

    }

    /**
     * Requests both location permissions under code 2 only when neither is granted; if either one
     * is held it connects locationHelper, whose onConnected then captures the last location. Runs
     * from onStart and again when the app settings screen returns under code 2.
     */
    private void requestLocationPermission() {

        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {

            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

        } else {
            // at least one location permission is granted.
            
            locationHelper.connect();
        }
    }


    /**
     * The confirm path asks for both permissions again under code 2. The other path closes every
     * activity in the task through finishAffinity, so refusing the rationale exits the app.
     */
    private void showLocationRationale() {

        if (permissionDialog == null || !permissionDialog.isShowing()) {

            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_location), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {

                    android.support.v4.app.ActivityCompat.requestPermissions(SignInActivity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            },
                            2);

                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {

                    dismissPermissionDialog();
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    /**
     * Nulls the reference so the next rationale or settings request builds a new dialog.
     */
    private void dismissPermissionDialog() {

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Plain GET with no body under code 51; the progress dialog it opens is removed in
     * handleCountriesResponse on both success and failure.
     */
    private void fetchCountries() {

        DialogUtils.showProgressDialog(this, "", false, null);
        new ApiRequest(this, "https://server.example/country_list", null, 51, this, "GET");
    }


    /**
     * A new picker is built on each tap over the shared countries list. On a selection it applies
     * the same steps as selectCountry, then toggles the soft keyboard and closes itself.
     */
    private void showCountryPicker() {

        countryPickerDialog = null;
        countryPickerDialog = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {

                // The number is cleared only when the phone code changes; picking another country
                // that shares the same code keeps the typed digits.
                if (!selectedCountryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
                    regPhoneEdit.getText().clear();
                    selectedCountryCode = countries.get(position).getCountryPhoneCode();
                }

                maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
                minPhoneLength = countries.get(position).getPhoneNumberMinLength();
                // The length filter stops input beyond the country's maximum, and the minimum is
                // checked only later in validateRegistration.
                setPhoneLengthFilter(maxPhoneLength);
                countryName = countries.get(position).getCountryName();
                countryCodeText.setText(countries.get(position).getCountryPhoneCode());
                ((InputMethodManager) SignInActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryPickerDialog.dismiss();

            }
        };
        countryPickerDialog.show();
    }

    /**
     * The dialog is told which code fields to show, and onVerify compares each typed value with
     * the stored code by exact string equality. A full match closes the dialog and registers with
     * the current loginType. A mismatch only shows a toast, so the user can retry without a new
     * code.
     */
    private void showOtpDialog() {

        if (otpDialog == null || !otpDialog.isShowing()) {

            otpDialog = new VerifyDetailDialog(this, emailOtpRequired, smsOtpRequired) {
                @Override
                public void onVerify(EditText etEmail, EditText etMobile) {

                    // The last else branch means SMS only: this dialog opens only after
                    // sendVerificationCode, which validateRegistration calls only when at least
                    // one flag is true.
                    if (emailOtpRequired && smsOtpRequired) {
                        if (emailOtp.equals(etEmail.getText().toString()) && smsOtp.equals(etMobile.getText().toString())) {
                            dismiss();
                            registerUser(loginType);
                        } else {
                            DialogUtils.showToast(SignInActivity.this.getResources().getString(R.string.msg_otp_wrong), SignInActivity.this);
                        }

                    } else if (emailOtpRequired) {

                        if (emailOtp.equals(etEmail.getText().toString())) {
                            dismiss();
                            registerUser(loginType);
                        } else {
                            DialogUtils.showToast(SignInActivity.this.getResources().getString(R.string.msg_otp_wrong), SignInActivity.this);
                        }

                    } else {
                        if (smsOtp.equals(etMobile.getText().toString())) {
                            dismiss();
                            registerUser(loginType);
                        } else {
                            DialogUtils.showToast(SignInActivity.this.getResources().getString(R.string.msg_otp_wrong), SignInActivity.this);
                        }
                    }
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            };
            otpDialog.show();
        }
    }


    /**
     * Checks in a fixed order: email empty, email format, phone empty, then phone length. It stops
     * at the first failure, moves focus to that field and shows a toast. When every check passes,
     * it either starts OTP verification or registers at once, depending on the two flags read in
     * onCreate.
     */
    private void validateRegistration() {

        int phoneCount = regPhoneEdit.getText().toString().length();
        String validationMessage = null;

        if (TextUtils.isEmpty(regEmailEdit.getText().toString().trim())) {
            validationMessage = getString(R.string.msg_enter_email);
            regEmailEdit.requestFocus();

        } else if (!DialogUtils.isValidEmail(regEmailEdit.getText().toString().trim())) {
            validationMessage = getString(R.string.msg_enter_valid_email);
            regEmailEdit.requestFocus();

        } else if (TextUtils.isEmpty(regPhoneEdit.getText().toString())) {
            validationMessage = getString(R.string.msg_enter_number);
            regPhoneEdit.requestFocus();

        } else if (phoneCount > maxPhoneLength || phoneCount < minPhoneLength) {
            validationMessage = getString(R.string.msg_enter_valid_number);
            regPhoneEdit.requestFocus();

        } else {
            if (emailOtpRequired || smsOtpRequired) {
                sendVerificationCode();

            } else {
                registerUser(loginType);
            }
        }

        if (validationMessage != null) {
            Toast.makeText(this, validationMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the email, phone, displayed country code and type 1 under request code 41;
     * handleVerificationResponse stores the returned codes and opens the OTP dialog.
     */
    private void sendVerificationCode() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("email", regEmailEdit.getText());
            jsonObject.accumulate("phone", regPhoneEdit.getText());
            jsonObject.accumulate("country_phone_code", countryCodeText.getText().toString());
            jsonObject.accumulate("type", 1);
            new ApiRequest(SignInActivity.this, "https://server.example/verification", jsonObject, 41, SignInActivity.this, "POST");
            // The progress dialog opens after the request object is created; it is removed in
            // handleVerificationResponse on both success and failure.
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            Logger.handleException("SignInActivity", e);
        }
    }

    /**
     * Sends an asynchronous Graph "me" request for id, first and last name and email. The callback
     * closes the progress dialog that loginWithFacebook opened and builds a 250×250 picture URL
     * from the id. It then copies the profile into the shared fields and starts the server-side
     * social login. If id, first_name or last_name is missing, a JSONException is caught,
     * profilePictureUrl is blanked and no login request is sent.
     */
    private void handleFacebookToken(AccessToken token) {

        /* make the API call */
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        /* handle the result */
                        DialogUtils.removeProgressDialog();
                        // A null object means the Graph request produced no user data, so only a
                        // toast is shown.
                        if (object == null) {
                            DialogUtils.showToast(getString(R.string.message_can_not_signin_facebook), SignInActivity.this);
                            return;
                        }
                        try {
                            URL profile_pic = new URL("https://graph.facebook.com/" + object.getString("id") + "/picture?width=250&height=250");
                            profilePictureUrl = profile_pic.toString();
                            // Email is optional in the response; when it is absent the field keeps
                            // its previous value, and an empty email makes the additional-fields
                            // dialog ask for one.
                            if (object.has("email")) {
                                email = object.getString("email");
                            }
                            socialId = object.getString("id");
                            firstName = object.getString("first_name");
                            lastName = object.getString("last_name");
                            loginType = "facebook";
                            loginSocialUser(loginType);
                        } catch (MalformedURLException | JSONException e) {
                            e.printStackTrace();
                            profilePictureUrl = "";

                        }
                        // Logging happens after the try block, so it runs on both the success and
                        // the JSON-error path; object is non-null here.
                        Logger.log("fb response", object.toString());
                    }
                }
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * On success it copies the account id, email, display name and photo URL into the shared
     * fields and sets loginType to "google" before sending the social login. A failed result logs
     * its status code and shows a toast, and no request is sent.
     */
    private void handleGoogleResult(GoogleSignInResult result) {

        if (result.isSuccess()) {

            try {
                GoogleSignInAccount acct = result.getSignInAccount();
                loginType = "google";
                socialId = acct.getId();
                email = acct.getEmail();

                String fullName = acct.getDisplayName();

                // A display name containing a space is split on whitespace runs: "Ana Lopez" gives
                // firstName "Ana" and lastName "Lopez", while "Ana" alone gives firstName "Ana"
                // and an empty lastName.
                if (fullName.trim().contains(" ")) {
                    String[] splittedName = fullName.split("\\s+");

                    firstName = splittedName[0].trim();
                    lastName = splittedName[1].trim();

                } else {
                    firstName = fullName.trim();
                    lastName = "";
                }

                profilePictureUrl = acct.getPhotoUrl().toString();

                loginSocialUser(loginType);

            } catch (Exception e) {
                loginSocialUser("google");
                Logger.handleException("SignInActivity", e);
            }

        } else {
            Logger.log("Error", "" + result.getStatus().getStatusCode());
            DialogUtils.showToast(getString(R.string.message_can_not_signin_google), this);
        }

    }


    /**
     * Looks only at the first result, which belongs to ACCESS_FINE_LOCATION because it is listed
     * first in the request. A grant connects the location helper. A denial shows the rationale
     * only when the system would show one for both permissions; otherwise it offers the app
     * settings under code 2, so that returning from there runs requestLocationPermission again.
     */
    private void handlePermissionResult(int[] grantResults) {

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            locationHelper.connect();

        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

            // explain and ask again while allowed, otherwise send the user to the app settings
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationRationale();
            } else {
                showPermissionSettingsDialog(2);
            }
        }
    }

    /**
     * Builds a request only for "manual"; any other value does nothing. It posts the raw email and
     * password with device type, device token, login_by and app version under request code 3.
     */
    private void performLogin(String loginBy) {
        Log.d("loginggg","ggggggggg");
        Logger.log("SignInActivity", "SingIn valid");
        JSONObject jsonObject = new JSONObject();

        if (loginBy.equalsIgnoreCase("manual")) {
            try {
                jsonObject.accumulate("email", signInEmailEdit.getText().toString());
                jsonObject.accumulate("password", signInPasswordEdit.getText().toString());
                jsonObject.accumulate("device_type", "android");
                jsonObject.accumulate("device_token", userSession.getDeviceToken());
                jsonObject.accumulate("login_by", loginBy);
                jsonObject.accumulate("app_version", getAppVersion());

                DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_sing_in), false, null);
                new ApiRequest(this, "https://server.example/userslogin", jsonObject, 3, this, "POST");

            } catch (JSONException e) {
                Logger.handleException("SignInActivity", e);
            }
        }
    }

    /**
     * A true success flag means the social account is known: parseUserDetail stores the user and
     * the main drawer opens. A false flag is treated as an unregistered account, so the profile
     * picture download starts and the additional-fields dialog opens. A reply that is not JSON
     * only closes the progress dialog.
     */
    private void handleSocialLoginResponse(String result, int requestCode) {


        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("success")) {

                if (responseParser.parseUserDetail(result, requestCode)) {

                    DialogUtils.removeProgressDialog();
                    openMainDrawer();
                } else {
                    DialogUtils.removeProgressDialog();
                }

            } else {
                // The picture loads asynchronously, so profileImageFile holds a file only if Glide
                // has finished before registerUser runs.
                loadProfileImage(profilePictureUrl);
                DialogUtils.removeProgressDialog();
                showAdditionalFieldsDialog();
            }

        } catch (JSONException e) {
            DialogUtils.removeProgressDialog();
            Logger.handleException("SignInActivity", e);
        }

    }

    /**
     * Posts the shared email and social id, with login_by set to the given provider name, under
     * request code 61; the progress dialog is removed in handleSocialLoginResponse.
     */
    private void loginSocialUser(String social) {

        Logger.log("SignInActivity", "SingIn valid");
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.accumulate("email", email);
            jsonObject.accumulate("social_unique_id", socialId);
            jsonObject.accumulate("device_type", "android");
            jsonObject.accumulate("device_token", userSession.getDeviceToken());
            jsonObject.accumulate("login_by", social);
            jsonObject.accumulate("app_version", getAppVersion());

            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_sing_in), false, null);
            new ApiRequest(this, "https://server.example/user_social_login", jsonObject, 61, this, "POST");

        } catch (JSONException e) {
            Logger.handleException("SignInActivity", e);
        }
    }

    /**
     * On a parsed user it opens the referral screen when referrals are on and the stored referral
     * status is 0; in every other case it opens the main drawer. A failed parse only closes the
     * progress dialog.
     */
    private void handleLoginResponse(String response, int requestCode) {

        if (responseParser.parseUserDetail(response, requestCode)) {
            Logger.log("RegisterActivity", "LogIn Success");
            DialogUtils.removeProgressDialog();

            if (userSession.isReferralOn() && userSession.getReferralStatus() == 0) {
                Log.d("loginggg","psspppppppp");
                openReferral();

            } else {
                Log.d("loginggg","ppppppppp");
                openMainDrawer();
            }
        } else {
            DialogUtils.removeProgressDialog();
            Logger.log("RegisterActivity", "LogIn Failed");
        }
    }

    /**
     * Glide loads the URL as a bitmap at original size, cached on disk, using the application
     * context so the request is not bound to this activity. Both listener methods return true,
     * which tells Glide the event was handled and so skips the target; the bitmap is used only
     * through profileBitmap and the saved file.
     */
    private void loadProfileImage(String url) {

        Glide.with(getApplicationContext()).load(url).asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                Logger.handleException("Social profile exception", e);
                profileImageFile = null;
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                profileBitmap = resource;
                profileImageFile = saveProfileBitmap();
                return true;
            }
        }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * A parsed user closes the progress and additional-fields dialogs and opens the referral
     * screen when referrals are on, or the payment screen otherwise. Unlike handleLoginResponse,
     * the referral status is not checked here.
     */
    private void handleRegisterResponse(String response, int requestCode) {

        if (responseParser.parseUserDetail(response, requestCode)) {
            DialogUtils.removeProgressDialog();
            dismissAdditionalFieldsDialog();
            if (userSession.isReferralOn()) {
                openReferral();

            } else {
                openPayment();
            }

        } else {
            DialogUtils.removeProgressDialog();
        }
    }

    /**
     * The request code is passed through to startActivityForResult, so with code 2 the return from
     * settings re-checks location permission in onActivityResult. The other path exits through
     * finishAffinity.
     */
    private void showPermissionSettingsDialog(final int requestCode) {

        if (permissionDialog == null || !permissionDialog.isShowing()) {

            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
                @Override
                public void onEnable() {
                    dismissPermissionDialog();
                    SignInActivity.this.startActivityForResult(appSettingsIntent(), requestCode);
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    /**
     * Success closes the email dialog if it is still showing and shows the server's message;
     * failure shows the error mapped from error_code. A reply that is not JSON is only logged.
     */
    private void handleForgotPasswordResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.getBoolean("success")) {

                if (emailInputDialog != null && emailInputDialog.isShowing()) {
                    emailInputDialog.dismiss();
                }
                DialogUtils.showMessageToast(jsonObject.getString("message"), this);
                DialogUtils.removeProgressDialog();

            } else {
                DialogUtils.removeProgressDialog();
                DialogUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            Logger.handleException("SignInActivity", e);
        }
    }

    /**
     * Applies the country at the given index: phone limits, length filter, displayed code and
     * country name. The phone field is cleared only when the code differs from the previous one.
     * The caller must pass a valid index into countries.
     */
    private void selectCountry(int position) {

        maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
        minPhoneLength = countries.get(position).getPhoneNumberMinLength();

        if (!selectedCountryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
            regPhoneEdit.getText().clear();
            selectedCountryCode = countries.get(position).getCountryPhoneCode();
        }

        setPhoneLengthFilter(maxPhoneLength);
        countryCodeText.setText(countries.get(position).getCountryPhoneCode());
        countryName = countries.get(position).getCountryName();
    }

    /**
     * Posts the email with type 1 under request code 37; the reply goes to
     * handleForgotPasswordResponse.
     */
    private void sendForgotPasswordRequest(String email) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("email", email);
            jsonObject.accumulate("type", 1);
            new ApiRequest(this, "https://server.example/forgotpassword", jsonObject, 37, this, "POST");
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);

        } catch (JSONException e) {

            Logger.handleException("SignInActivity", e);
        }
    }


    /**
     * Replaces every existing filter on the phone field with a single LengthFilter of the given
     * maximum.
     */
    private void setPhoneLengthFilter(int maxLength) {

        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(maxLength);
        regPhoneEdit.setFilters(filter);
    }

    /**
     * Once the list parses, it reverse-geocodes lastLocation if one was captured, and otherwise
     * selects the first country. A failed parse only closes the progress dialog.
     */
    private void handleCountriesResponse(String response) {

        if (responseParser.parseCountries(response, countries)) {

            DialogUtils.removeProgressDialog();

            if (lastLocation != null) {
                new GeocodeTask().execute();

            } else {
                selectCountry(0);
            }
        } else {
            DialogUtils.removeProgressDialog();
        }
    }

    /**
     * Reverse-geocodes lastLocation off the main thread, asking for at most one address. An
     * IOException triggers publishProgress so the first country is chosen on the UI thread
     * instead. onPostExecute selects the country by name and takes the city from the locality,
     * then the sub-admin area, then the admin area.
     */
    protected class GeocodeTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... location) {

            // Locale.US makes the returned country name English, and selectCountryByName matches
            // that name by prefix.
            Geocoder geocoder = new Geocoder(SignInActivity.this, Locale.US);
            Address address = null;

            try {
                List<Address> addressList = geocoder.getFromLocation(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        1);

                if (addressList != null && !addressList.isEmpty()) {
                    address = addressList.get(0);
                }

            } catch (IOException e) {
                Logger.handleException("RegisterActivity", e);
                // doInBackground cannot touch views, so the fallback selection is handed to
                // onProgressUpdate, which runs on the UI thread.
                publishProgress();

            }

            return address;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            selectCountry(0);
        }

        @Override
        protected void onPostExecute(Address address) {

            if (address != null) {

                countryName = address.getCountryName();
                selectCountryByName(countryName);

                // For example, an address with no locality but a sub-admin area uses the sub-admin
                // area as the city; if that is missing too, the admin area is used, even when it
                // is null.
                if (address.getLocality() != null) {
                    cityName = address.getLocality();

                } else if (address.getSubAdminArea() != null) {
                    cityName = address.getSubAdminArea();

                } else {
                    cityName = address.getAdminArea();
                }

                Logger.log("RegisterActivity", "countryName= " + countryName);
                Logger.log("RegisterActivity", "cityName= " + cityName);
            }
        }
    }


    /**
     * Finds the first country whose upper-cased name starts with the upper-cased geocoded name:
     * "United States" matches a list entry "United States of America". If nothing matches, index 0
     * is selected.
     */
    private void selectCountryByName(String countryName) {

        int length = countries.size();
        for (int i = 0; i < length; i++) {

            if (countries.get(i).getCountryName().toUpperCase().startsWith(countryName.toUpperCase().toString())) {
                selectCountry(i);
                return;
            }
        }

        selectCountry(0);
    }

    /**
     * Success stores both otpForEmail and otpForSMS and opens the OTP dialog; getString throws if
     * either key is missing, and that exception is only logged. Failure shows the error mapped
     * from error_code.
     */
    private void handleVerificationResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                DialogUtils.removeProgressDialog();
                emailOtp = jsonObject.getString("otpForEmail");
                smsOtp = jsonObject.getString("otpForSMS");
                showOtpDialog();

            } else {
                DialogUtils.removeProgressDialog();
                DialogUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }

        } catch (JSONException e) {
            Logger.handleException("RegisterActivity", e);
        }
    }


    /**
     * Builds the multipart fields from the shared social fields and the dialog's email, phone and
     * country code. City is added only when one was geocoded, and bio, address and zipcode are
     * sent empty. The fields are uploaded under request code 2 with profileImageFile, which may
     * still be null; handleRegisterResponse receives the reply.
     */
    private void registerUser(String loginBy) {


        HashMap<String, String> registerMap = new HashMap<>();
        registerMap.put("first_name", firstName);
        registerMap.put("last_name", lastName);
        registerMap.put("email", regEmailEdit.getText().toString());
        registerMap.put("social_unique_id", socialId);
        registerMap.put("device_type", "android");
        registerMap.put("device_token", userSession.getDeviceToken());
        registerMap.put("phone", regPhoneEdit.getText().toString());
        registerMap.put("bio", "");
        registerMap.put("country_phone_code", countryCodeText.getText().toString());

        if (!TextUtils.isEmpty(cityName)) {
            registerMap.put("city", cityName);
        }

        registerMap.put("device_timezone", DialogUtils.getTimeZone());
        registerMap.put("address", "");
        registerMap.put("country", countryName);
        registerMap.put("zipcode", "");
        registerMap.put("login_by", loginBy);
        registerMap.put("app_version", getAppVersion());
        registerMap.put("pictureData","social");

        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_registering), false, null);
        new MultipartUploader(this, "https://server.example/userregister", registerMap, 2, this, profileImageFile);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * The location is read once, at connection time; onLocationChanged is empty, so later updates
     * never reach lastLocation.
     */
    @Override
    public void onConnected(Bundle bundle) {

        lastLocation = locationHelper.getLastLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Null or empty results are dropped before dispatch. Codes 51, 2, 3, 61, 37 and 41 match the
     * requests made in this class, and any other code is passed to the superclass.
     */
    @Override
    public void onResponse(String result, int requestCode) {

        if (!TextUtils.isEmpty(result)) {

            switch (requestCode) {

                case 51:

                    Logger.log("COUNTRIES", result);
                    handleCountriesResponse(result);
                    break;

                case 2:

                    Logger.log("REGISTER", result);
                    handleRegisterResponse(result, requestCode);
                    break;

                case 3:

                    Logger.log("LOGIN", result);
                    handleLoginResponse(result, requestCode);
                    break;

                case 61:

                    Logger.log("USER_SOCIAL_LOGIN", result);
                    handleSocialLoginResponse(result, requestCode);
                    break;

                case 37:

                    Logger.log("FORGOT_PASSWORD", result);
                    handleForgotPasswordResponse(result);
                    break;

                case 41:
                    Logger.log("VERIFICATION", result);
                    handleVerificationResponse(result);
                    break;

                default:
                    super.onResponse(result, requestCode);
            }
        }
    }

    /**
     * Shows the no-internet dialog while disconnected and dismisses it when the connection
     * returns.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

        if (isConnected) {
            dismissInternetDialog();

        } else {
            showInternetDialog();
        }
    }

    /**
     * Shows the GPS dialog while location providers are off and dismisses it when they come back.
     */
    @Override
    public void onLocationProvidersChanged(boolean isProviderEnabled) {

        if (isProviderEnabled) {
            dismissGpsDialog();

        } else {
            showGpsDialog();
        }
    }


    /**
     * Passes an approval status change on to the handlers of the superclass.
     */
    @Override
    public void onClientApproved() {
        handleAdminApproved();
    }

    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();

    }

    @Override
    public void onNavigateBack() {

    }

    /**
     * Code 2 is the return from app settings, so permission is checked again; 2001 is the Google
     * sign-in intent. Every other code goes to the Facebook callbackManager, which needs it to
     * complete loginWithFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {

            requestLocationPermission();

        } else if (requestCode == 2001) {

            handleGoogleResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));

        } else {

            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The first press arms backPressed and shows a toast. A second press within 2000 ms calls
     * finishAffinity; for example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and
     * 2500 ms only show the toast again.
     */
    @Override
    public void onBackPressed() {

        if (backPressed) {
            finishAffinity();

        } else {
            backPressed = true;
            Toast.makeText(SignInActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    backPressed = false;
                }
            }, 2000);
        }
    }

    /**
     * Each social button signs out of that provider before starting a new login, so any earlier
     * session is ended first.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvForgotPassword:
                showForgotPasswordDialog();
                break;

            case R.id.ivFacebook:
                LoginManager.getInstance().logOut();
                loginWithFacebook();


                break;

            case R.id.ivGoogle:
                signOutGoogle();
                signInWithGoogle();
                break;


            case R.id.tvGoRegister:
                openRegister();
                break;

            case R.id.tvCountryCodeRegDialog:
                showCountryPicker();
                break;

            case R.id.btnRegisterDialog:
                validateRegistration();
                break;

            case R.id.btnSignIn:
                if (isInputValid()) {
                    performLogin("manual");
                }
                break;
        }
    }

    /**
     * Wires the sign-in views to the activity's listeners. It creates callbackManager before any
     * Facebook login can start, and creates locationHelper before onStart calls
     * requestLocationPermission, which depends on it. countries starts empty here and is filled
     * later in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        signInButton = (MyFontButton) findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);
        forgotPasswordText = (MyTitleFontTextView) findViewById(R.id.tvForgotPassword);
        forgotPasswordText.setOnClickListener(this);
        signInEmailEdit = (MyFontEdittextView) findViewById(R.id.etSignInEmail);
        // A background color of 0 is fully transparent, which removes the default edit-text
        // background.
        signInEmailEdit.setBackgroundColor(0);
        signInPasswordEdit = (MyFontEdittextView) findViewById(R.id.etSignInPassword);
        signInPasswordEdit.setBackgroundColor(0);
        signInPasswordEdit.setOnEditorActionListener(this);
        goRegisterText = (FontTextViewAvenirBlack) findViewById(R.id.tvGoRegister);
        goRegisterText.setOnClickListener(this);
        facebookButton = (ImageView) findViewById(R.id.ivFacebook);
        facebookButton.setOnClickListener(this);
        usernameLayout = (TextInputLayout) findViewById(R.id.tilsigninUsername);
        passwordLayout = (TextInputLayout) findViewById(R.id.tilsigninPassword);
        googleButton = (ImageView) findViewById(R.id.ivGoogle);
        googleButton.setOnClickListener(this);

        callbackManager = CallbackManager.Factory.create();

        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);

        countries = new ArrayList<>();
        emailOtpRequired = userSession.isEmailVerificationOn();
        smsOtpRequired = userSession.isSmsVerificationOn();
    }

    /**
     * Only IME_ACTION_DONE on the password field runs the sign-in path and reports the action as
     * handled; any other action returns false so the default behavior applies.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        boolean isHandled = false;

        switch (view.getId()) {

            case R.id.etSignInPassword:

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isInputValid()) {
                        performLogin("manual");
                    }
                    isHandled = true;
                }
                break;

            default:
                break;
        }

        return isHandled;
    }

    /**
     * An empty grantResults array, which occurs when the request is interrupted, is ignored; only
     * request code 2 is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {

            switch (requestCode) {

                case 2:

                    handlePermissionResult(grantResults);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Listeners are registered again on every resume, so approval and connectivity events reach
     * this activity whenever it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /**
     * Runs the permission check on every start, which also reconnects the location helper once a
     * permission has been granted.
     */
    @Override
    protected void onStart() {
        super.onStart();

        requestLocationPermission();
    }

    /**
     * Checks in order: email empty, email format, password empty, then trimmed password length
     * below 6. It stops at the first failure, moves focus there and shows a toast. For example,
     * "12345 " trims to five characters and is rejected. Returns true only when no message was
     * set.
     */
    @Override
    protected boolean isInputValid() {

        boolean booleanEnableLogin = false;
        String validationMessage = null;

        if (TextUtils.isEmpty(signInEmailEdit.getText().toString().trim())) {
            validationMessage = this.getString(R.string.msg_enter_email);
            signInEmailEdit.requestFocus();

        } else if (!DialogUtils.isValidEmail(signInEmailEdit.getText().toString().trim())) {
            validationMessage = this.getString(R.string.msg_enter_valid_email);
            signInEmailEdit.requestFocus();

        } else if (TextUtils.isEmpty(signInPasswordEdit.getText().toString().trim())) {
            validationMessage = this.getString(R.string.msg_enter_password);
            signInPasswordEdit.requestFocus();

        } else if (signInPasswordEdit.getText().toString().trim().length() < 6) {
            validationMessage = this.getString(R.string.msg_enter_valid_password);
            signInPasswordEdit.requestFocus();
        }

        if (validationMessage != null) {
            Toast.makeText(this, validationMessage, Toast.LENGTH_SHORT).show();

        } else {
            booleanEnableLogin = true;
        }

        return booleanEnableLogin;
    }

}
