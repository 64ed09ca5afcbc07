/*
 * Runs the sign-up screen. It collects profile fields, a country and an optional cropped profile
 * photo, then sends them as a multipart registration request. On every start it checks location
 * permission. Once the location helper connects, it fetches the country list and reverse-geocodes
 * the device position to preselect a country and that country's phone length limits. If email or
 * SMS verification is switched on, registration first checks SMS permission, requests one-time
 * codes and compares them in a dialog before uploading. Network results arrive through onResponse
 * by request code, and permission and activity results share codes 2 to 6.
 */
package com.ixrera.eber;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.soundcloud.android.crop.Crop;
import com.ixrera.R;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.CountryCodeDialog;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.MyAppTitleFontTextView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.components.PictureChooserDialog;
import com.ixrera.eber.components.VerifyDetailDialog;
import com.ixrera.eber.interfaces.ProfileCallback;
import com.ixrera.eber.models.Country;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.network.MultipartUploader;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.FileHelper;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checkbox, editor-action, network-response and location listener, so most
 * callbacks branch on a view id or a request code rather than on separate listener objects.
 */
public class RegisterActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener,
        ProfileCallback, LocationHelper.LocationCallback {

    private FileHelper imageFileHelper;
    /**
     * Filled in place by responseParser.parseCountries and shared with the country dialog;
     * selectCountry and selectCountryByName index into it, so they must only run after a
     * successful parse.
     */
    private ArrayList<Country> countries;
    private VerifyDetailDialog otpDialog;
    private String cityName, countryName;
    private MyFontTextView termsView;
    private Location lastLocation;
    private ImageView closeButton, googleLoginButton;
    /**
     * uploadFilePath is the file path of the last cropped image and is sent as pictureData,
     * staying empty when no photo was chosen; pictureBase64 holds the same image as an encoded
     * string.
     */
    private String picturePath = null, pictureBase64 = "", uploadFilePath = "";
    private ImageView profileImageView;
    private MyFontEdittextView firstNameField, lastNameField, emailField, cityField,
            passwordField, addressField, zipCodeField, contactNumberField;
    private MyFontTextViewMedium countryCodeView, countryNameView;
    private MyAppTitleFontTextView goSignInView;
    private CheckBox termsCheckBox;
    private LocationHelper locationHelper;
    /**
     * Bounds taken from the selected country; isInputValid rejects a phone number whose length
     * falls outside them, and the max also becomes the input filter on the phone field.
     */
    private int minPhoneLength, maxPhoneLength;
    private String loginType = "manual";
    private EnableDisableDialog permissionDialog;
    /**
     * Empty until a country is selected; onConnected uses the empty value to decide whether the
     * country list still has to be fetched, and a change of code clears the phone field.
     */
    private String selectedCountryCode = "";
    /**
     * Source image for cropping; it is saved and restored with the instance state so a capture or
     * pick survives the activity being recreated while another app is in front.
     */
    private Uri photoUri;
    private com.mindorks.paracamera.Camera imagePicker;
    private PictureChooserDialog photoSourceDialog;
    private CountryCodeDialog countryDialog;
    private LinearLayout countryLayout;
    /**
     * Read from the user session in onCreate; when both are false attemptRegister skips the SMS
     * permission and OTP steps entirely.
     */
    private boolean smsOtpRequired, emailOtpRequired;
    /**
     * Codes returned by the verification response, compared locally against what the user types in
     * the OTP dialog.
     */
    private String emailOtp;
    private String smsOtp;
    /**
     * Set only by the discard dialog's yes button, which then re-enters onBackPressed so the
     * second pass leaves the screen.
     */
    private boolean discardConfirmed;
    private MyFontButton registerButton;
    private Spinner genderSpinner;
    /**
     * Holds the English label for the spinner position, not the displayed text, so the server gets
     * the same value in every locale.
     */
    private String gender = "";

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log("RegisterActivity", "GoogleApiClient is Connected Successfully");
        // Caches the last known position before fetching countries, because
        // handleCountriesResponse decides between geocoding and the first country by whether this
        // is null.
        lastLocation = locationHelper.getLastLocation();
        // Skips the fetch when a country was already chosen, so reconnecting after onStop and
        // onStart does not overwrite the user's selection.
        if (TextUtils.isEmpty(selectedCountryCode)) {
            fetchCountries();
        }
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 4 routes the picked image to handlePickResult in onActivityResult.
        startActivityForResult(photoPickerIntent, 4);
    }

    private void takePhoto() {
        try {
            // The picker was built with take-photo request code 5, so the capture result comes
            // back through case 5 in onActivityResult.
            imagePicker.takePicture();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processCapturedPhoto() {
        Log.d("takephotoresult", photoUri + "");
        // When direct URIs are supported, the file URI set in onActivityResult is cropped as is.
        // Otherwise it is turned back into a path and rebuilt through imageFileHelper before
        // cropping.
        if (DialogUtils.isDirectUriSupported()) {
            Log.d("asjdhkajsd", photoUri + "");
            startCrop(photoUri);
        } else {
            // startCrop reads its source from photoUri, which is why the field is reassigned here
            // rather than only passed as the argument.
            picturePath = photoUri.getPath();
            photoUri = imageFileHelper.getImageUri(picturePath);
            startCrop(photoUri);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("RegisterActivity", "GoogleApiClient is Failed to Connect ");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log("RegisterActivity", "GoogleApiClient is Connection Suspended ");
    }

    private void attemptRegister() {
        // A failed validation shows its own toast and focuses the bad field, so nothing else
        // happens here on invalid input.
        if (isInputValid()) {
            if (!emailOtpRequired && !smsOtpRequired)
                registerUser(loginType);
            else
                checkSmsPermission();
        }
    }

    private void showCountryPicker() {
        // A fresh dialog is built on each open so it shows the current contents of countries.
        countryDialog = null;
        countryDialog = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {
                // The phone field is cleared only when the dialing code actually changes, so
                // picking another country with the same code keeps the typed number.
                if (!selectedCountryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
                    {
                        contactNumberField.getText().clear();
                        selectedCountryCode = countries.get(position).getCountryPhoneCode();
                    }
                }
                maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
                minPhoneLength = countries.get(position).getPhoneNumberMinLength();
                // The max length is applied as an input filter before the user types, while the
                // min is only checked later in isInputValid.
                setPhoneMaxLength(maxPhoneLength);
                countryName = countries.get(position).getCountryName();
                countryCodeView.setText(countries.get(position).getCountryPhoneCode());
                countryNameView.setText(countries.get(position).getCountryName());
                countryNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.color_app_text, null));
                // The city belongs to the previous country, so it is cleared on every selection,
                // even a repeated one.
                cityField.getText().clear();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                        toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryDialog.dismiss();
            }
        };
        countryDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tied to the terms checkbox: registration can only be clicked while the terms are ticked.
        if (isChecked)
            enableRegisterButton();
        else
            disableRegisterButton();
    }

    private void enableRegisterButton() {
        // The button is made unclickable rather than disabled, so onClick never receives
        // btnRegisterDone while it is off.
        registerButton.setClickable(true);
        registerButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.new_app_theme_color, null));
    }

    private void disableRegisterButton() {
        registerButton.setClickable(false);
        registerButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.new_app_theme_color, null));
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finishAffinity, leaves MainActivity as the only
        // screen of this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showCameraPermissionDialog() {
        // Only one permission dialog is shown at a time; a request arriving while one is visible
        // is dropped.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().
                    getString(R.string.msg_reason_for_camera_permission),
                    getString(R.string.text_i_am_sure),
                    getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    // Re-requests with code 3, so the answer returns to
                    // handleCameraPermissionResult. Two permissions are requested because that
                    // handler reads grantResults[0] and [1].
                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    // Declining the camera explanation only closes the dialog; the user stays on
                    // the screen without a photo.
                    dismissPermissionDialog();
                }
            };
            permissionDialog.show();
        }
    }

    private void showLocationPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().
                    getString(R.string.msg_reason_for_permission_location),
                    getString(R.string.text_i_am_sure),
                    getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    // Location is required here: refusing the explanation closes every activity in
                    // the task.
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    private void showSmsPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().
                    getString(R.string.msg_reason_for_permission_sms),
                    getString(R.string.text_i_am_sure),
                    getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                            Manifest.permission.RECEIVE_SMS,
                            Manifest.permission.READ_SMS}, 6);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    // Like location, refusing the SMS explanation closes the whole task.
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            // Cleared so the next show method sees null and builds a new dialog.
            permissionDialog = null;
        }
    }

    private void checkLocationPermission() {
        // Location is requested only when both coarse and fine are missing; with either one
        // granted, the helper connects and onConnected continues the country setup.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else
            locationHelper.connect();
    }

    private void checkSmsPermission() {
        // Both SMS permissions have to be missing for the request to be made; if either is held,
        // the OTP request goes out at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS}, 6);
        } else {
            requestVerificationOtp();
        }
    }

    private void showOtpDialog() {
        // Guards against stacking a second OTP dialog when verification is requested again while
        // one is open.
        if (otpDialog == null || !otpDialog.isShowing()) {
            otpDialog = new VerifyDetailDialog(this, emailOtpRequired, smsOtpRequired) {
                @Override
                public void onCancel() {
                    dismiss();
                }

                @Override
                public void onVerify(EditText emailOtpEdit, EditText smsOtpEdit) {
                    // Which codes must match follows the two flags. Both on requires both fields
                    // to match; email only checks the email field; the last branch covers SMS
                    // only, the one case left since this dialog is reached only with at least one
                    // flag set.
                    if (emailOtpRequired && smsOtpRequired) {
                        if (emailOtp.equals(emailOtpEdit.getText().toString()) &&
                                smsOtp.equals(smsOtpEdit.getText().toString())) {
                            dismiss();
                            // Registration starts only from a matching code, so a wrong entry
                            // leaves the dialog open with a toast and the user can retry.
                            registerUser(loginType);
                        } else
                            DialogUtils.showToast(getResources().getString(R.string.msg_otp_wrong),
                                    RegisterActivity.this);
                    } else if (emailOtpRequired) {
                        if (emailOtp.equals(emailOtpEdit.getText().toString())) {
                            dismiss();
                            registerUser(loginType);
                        } else
                            DialogUtils.showToast(getResources().getString(R.string.msg_otp_wrong),
                                    RegisterActivity.this);
                    } else {
                        if (smsOtp.equals(smsOtpEdit.getText().toString())) {
                            dismiss();
                            registerUser(loginType);
                        } else
                            DialogUtils.showToast(getResources().getString(R.string.msg_otp_wrong),
                                    RegisterActivity.this);
                    }
                }
            };
            otpDialog.show();
        }
    }

    private void requestVerificationOtp() {
        JSONObject jObject = new JSONObject();
        try {
            // Email, phone and dialing code identify where the codes go; type 1 is sent as is.
            jObject.accumulate("email", emailField.getText());
            jObject.accumulate("phone", contactNumberField.getText());
            jObject.accumulate("country_phone_code", countryCodeView.getText().toString());
            jObject.accumulate("type", 1);
            // Response code 41 routes the reply to handleVerificationResponse, which removes the
            // progress dialog shown next.
            new ApiRequest(this, "https://api.example/verification", jObject, 41, this, "POST");
            DialogUtils.showProgressDialog(this,
                    getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            Logger.handleException("RegisterActivity", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Codes 2, 3 and 6 return here from the app settings screen opened by
            // showPermissionSettingsDialog, so the permission is checked again when the user comes
            // back.
            case 2: // Location Permission
            {
                checkLocationPermission();
                break;
            }
            case 3: // Camera and Storage Permission
            {
                showCameraPickerDialog();
                break;
            }
            case 4: // PickFromGallery
            {
                handlePickResult(data);
                break;
            }
            case 5: // Camera result
            {
                Log.d("takephotoresult", resultCode + " aaa");
                if (resultCode == Activity.RESULT_OK) {
                    // The camera reports success without a URI, so the saved file path of the
                    // picker is wrapped into a file URI before cropping.
                    photoUri = Uri.fromFile(new File(imagePicker.getCameraBitmapPath()));
                    processCapturedPhoto();
                }
                break;
            }
            case 6: {
                checkSmsPermission();
                break;
            }
            // Crop writes its output to the destination chosen in startCrop and answers with this
            // code.
            case Crop.REQUEST_CROP:
            {
                handleCropResult(resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onOtpReceived(String otp) {
        if (otpDialog != null && otpDialog.isShowing()) {
            // Filled only while the dialog is open; a code arriving before or after is ignored.
            // The raw message is reduced to the code by OtpReader.extractOtp.
            otpDialog.setSmsCode(OtpReader.extractOtp(otp));
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only asks for confirmation; the confirm dialog sets the flag and
        // calls this method again to really leave.
        if (discardConfirmed) {
            super.onBackPressed();
            navigateToMain();
        } else
            showDiscardDialog();
    }

    private void showDiscardDialog() {
        new ConfirmDialog(this, getResources().getString(R.string.msg_are_you_sure),
                getResources().getString(R.string.msg_not_save),
                getResources().getString(R.string.text_yes),
                getResources().getString(R.string.text_no)) {
            @Override
            public void onYes() {
                dismiss();
                discardConfirmed = true;
                RegisterActivity.this.onBackPressed();
            }

            @Override
            public void onNo() {
                dismiss();
            }
        }.show();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) dismissInternetDialog();
        else showInternetDialog();
    }

    /**
     * Handles the crop result. Sets the cropped image as the profile pic.
     */
    private void handleCropResult(int resultCode, Intent data) {
        // Cancelling the crop gives neither OK nor error, so the previous picture and upload path
        // stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            Logger.log("RegisterActivity", "Handle crop");
            // Crop.getOutput returns the destination URI given in startCrop, that is, the cropped
            // file in the cache directory.
            showProfileImage(Crop.getOutput(data));
            // Clearing the source means a later instance-state save no longer carries an image
            // that has already been used.
            photoUri = null;
            // This path, not the base64 string, is what registerUser sends as pictureData.
            uploadFilePath = imageFileHelper.getPathFromUri(Crop.getOutput(data));

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only these ids are handled; the Google login button has this listener too but falls
        // through without effect.
        switch (view.getId()) {
            case R.id.ivProfilePicture:
                showCameraPickerDialog();
                break;

            case R.id.btnRegisterDone:
                attemptRegister();
                break;

            case R.id.tvCountryCode:
            case R.id.llRegisterCountry:
                showCountryPicker();
                break;

            case R.id.btnClose:
                onBackPressed();
                break;

            case R.id.tvGoSignIn:
                openSignIn();
                break;

            case R.id.tvTerms:
                openTerms();
                break;

        }
    }

    private void startCrop(Uri uri) {
        Log.d("aksjdklas", uri + " ssss");
        Log.d("aksjdklas", photoUri + " ssss");
        Uri.fromFile(imageFileHelper.getPhotoFile());
        // The cropped image goes to the cache directory under the helper's photo file name, so
        // each crop replaces the previous output.
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), imageFileHelper.getPhotoFileName()));
        // The source is read from photoUri, not from the argument, so every caller sets photoUri
        // before calling; a square crop is enforced.
        Crop.of(photoUri, destinationUri)
                .asSquare()
                .start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();
        setTitle(getString(R.string.text_register));
        if (Build.VERSION.SDK_INT >= 24) {
            // Allows file:// URIs to be handed to the camera and crop screens
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Request code 5 here must match case 5 in onActivityResult. Each build uses a timestamped
        // name, and pictures are saved as JPEG at compression 75 and height 1000.
        imagePicker=new com.mindorks.paracamera.Camera.Builder().resetToCorrectOrientation(true).setTakePhotoRequestCode(5).setDirectory("pics").setName("photo_" + System.currentTimeMillis()).setImageFormat("jpeg").setCompression(75).setImageHeight(1000).build(this);

        // Makes the toolbar background fully transparent, and the next line hides the up arrow,
        // since leaving goes through the close button and the discard dialog.
        toolbar.getBackground().setAlpha(0);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Fixed for the life of the activity; later changes to the session flags are not seen
        // until the screen is recreated.
        emailOtpRequired = userSession.isEmailVerificationOn();
        smsOtpRequired = userSession.isSmsVerificationOn();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);
        imageFileHelper = new FileHelper(this);
        profileImageView = (ImageView) findViewById(R.id.ivProfilePicture);
        profileImageView.setOnClickListener(this);
        registerButton = (MyFontButton) findViewById(R.id.btnRegisterDone);
        registerButton.setOnClickListener(this);
        firstNameField = (MyFontEdittextView) findViewById(R.id.etFirstName);
        lastNameField = (MyFontEdittextView) findViewById(R.id.etLastName);
        addressField = (MyFontEdittextView) findViewById(R.id.etAddress);
        zipCodeField = (MyFontEdittextView) findViewById(R.id.etZipCode);
        passwordField = (MyFontEdittextView) findViewById(R.id.etRegisterPassword);
        emailField = (MyFontEdittextView) findViewById(R.id.etRegisterEmailId);
        cityField = (MyFontEdittextView) findViewById(R.id.etCity);
        contactNumberField = (MyFontEdittextView) findViewById(R.id.etContactNumber);
        closeButton = (ImageView) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        termsCheckBox = (CheckBox) findViewById(R.id.cbTerms);
        termsView = (MyFontTextView) findViewById(R.id.tvTerms);
        termsCheckBox.setOnCheckedChangeListener(this);
        // The button starts disabled because the terms checkbox starts unticked, and
        // onCheckedChanged fires only on a change.
        disableRegisterButton();
        termsView.setOnClickListener(this);
        countryLayout = (LinearLayout) findViewById(R.id.llRegisterCountry);
        countryNameView = (MyFontTextViewMedium) findViewById(R.id.tvRegisterCountryName);
        countryCodeView = (MyFontTextViewMedium) findViewById(R.id.tvCountryCode);
        countryCodeView.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        googleLoginButton = (ImageView) findViewById(R.id.btnGoogleLogIn);
        googleLoginButton.setOnClickListener(this);
        goSignInView = (MyAppTitleFontTextView) findViewById(R.id.tvGoSignIn);
        goSignInView.setOnClickListener(this);
        cityField.setOnEditorActionListener(this);
        addressField.setOnEditorActionListener(this);
        zipCodeField.setOnEditorActionListener(this);
        // Starts empty so the country dialog and parser always have a list, even before the
        // country response arrives.
        countries = new ArrayList<>();
        setupGenderSpinner();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        switch (textView.getId()) {
            case R.id.etZipCode:
                // Done on the zip code, the last field, scrolls the terms into view and toggles
                // the keyboard. All other cases return false so the default editor action still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    termsView.getParent().requestChildFocus(termsView,termsView);
                    toggleKeyboard();
                    handled = true;
                    break;
                }
        }
        return handled;
    }

    private void openTerms() {
        startActivity(new Intent(RegisterActivity.this, TermsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request can arrive with empty results, and the handlers below
        // index grantResults without checking, so empty results are ignored here.
        if (grantResults.length > 0) {
            switch (requestCode) {

                case 2: // Location Permission
                {
                    handleLocationPermissionResult(grantResults);
                    break;
                }
                case 3: // Camera and Storage Permission
                {
                    handleCameraPermissionResult(grantResults);
                    break;
                }
                case 6: {
                    handleSmsPermissionResult(grantResults);
                    break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the source image saved in onSaveInstanceState, so a crop can continue after the
        // activity is recreated during capture.
        photoUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the SMS reader with the session's sender id on each resume, so incoming codes
        // reach onOtpReceived.
        OtpReader.bind(this, userSession.getOtpSenderId());
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Put before the super call; a null URI is stored as null and restored as null.
        savedInstanceState.putParcelable("picUri", photoUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a permission granted in settings or a reconnect after onStop
        // resumes the location flow.
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with connect in checkLocationPermission from onStart; after this, onConnected
        // fires again on the next start.
        locationHelper.disconnect();
        Logger.log("RegisterActivity", "GoogleApiClient is Disconnected");
    }

    @Override
    protected boolean isInputValid() {
        String errorMsg = null;
        // Checks run in order and stop at the first failure, which sets the message and focuses
        // that field; the country check has no field to focus.
        if (TextUtils.isEmpty(firstNameField.getText().toString()))
        {
            errorMsg = getString(R.string.msg_enter_name);
            firstNameField.requestFocus();
        } else if (TextUtils.isEmpty(lastNameField.getText().toString())) {
            errorMsg = getString(R.string.msg_enter_lname);
            lastNameField.requestFocus();
        } else if (TextUtils.isEmpty(emailField.getText().toString())) {
            errorMsg = getString(R.string.msg_enter_email);
            emailField.requestFocus();
        } else if (!DialogUtils.isValidEmail(emailField.getText().toString())) {
            errorMsg = getString(R.string.msg_enter_valid_email);
            emailField.requestFocus();
        } else if (TextUtils.isEmpty(cityField.getText().toString())) {
            errorMsg = getString(R.string.text_enter_city);
            cityField.requestFocus();
        } else if (countryNameView.getText().toString().
                equals(getResources().getString(R.string.text_hint_select_country)))
        {
            errorMsg = getString(R.string.text_please_select_country);
        } else if (passwordField.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(passwordField.getText().toString())) {
                errorMsg = getString(R.string.msg_enter_password);
                passwordField.requestFocus();
            } else if (passwordField.getText().toString().length() < 6) {
                errorMsg = getString(R.string.msg_enter_valid_password);
                passwordField.requestFocus();
            } else if (TextUtils.isEmpty(contactNumberField.getText().toString())) {
                errorMsg = getString(R.string.msg_enter_number);
                contactNumberField.requestFocus();
            } else {
                int length = contactNumberField.getText().toString().length();
                // Both bounds are inclusive. With min 8 and max 10, a 5-digit number fails and 8,
                // 9 or 10 digits pass.
                if (length > maxPhoneLength || length < minPhoneLength) {
                    errorMsg = getString(R.string.msg_enter_valid_number);
                    contactNumberField.requestFocus();
                }
            }
        } else if ((passwordField.getVisibility() == View.GONE)
                && !TextUtils.isEmpty(pictureBase64)) {
            pictureBase64 = DialogUtils.bitmapToString(
                    DialogUtils.drawableToBitmap(profileImageView.getDrawable()));
        }
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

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

    @Override
    public void onResponse(String response, int requestCode) {
        // Empty responses are dropped before dispatch, so none of the handlers below run for them.
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                // Code 2 here is the network code given to MultipartUploader; it does not clash
                // with permission code 2, which comes back through other callbacks.
                case 2: // Register
                    Logger.log("REGISTER", response);
                    handleRegisterResponse(response, requestCode);
                    break;
                case 41: // Verification; the response carries the OTPs, so it is not logged
                    Logger.log("VERIFICATION", "response received");
                    handleVerificationResponse(response);
                    break;
                case 51: // Get Countries
                    Logger.log("COUNTRIES", response);
                    handleCountriesResponse(response);
                    break;
                // Codes not handled on this screen go to the base activity.
                default: super.onResponse(response, requestCode);
            }
        }
    }

    private void handleVerificationResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                DialogUtils.removeProgressDialog();
                // Both codes are read on success, even when only one kind of verification is on,
                // and stored for comparison in showOtpDialog.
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

    private void fetchCountries() {
        // Request code 51 routes the reply to handleCountriesResponse, which removes this progress
        // dialog whether or not parsing succeeds.
        DialogUtils.showProgressDialog(this, "", false, null);
        new ApiRequest(this, "https://api.example/country_list", null, 51, this, "GET");
    }

    private void setupGenderSpinner() {
        genderSpinner = (Spinner) findViewById(R.id.selectGender);
        String[] genders = getResources().getStringArray(R.array.gender);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, genders);
        genderSpinner.setAdapter(adapter);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] englishGenders = getResources().getStringArray(R.array.gender_english);
                // The displayed and English arrays are indexed by the same position, so both must
                // keep the same length and order.
                gender = englishGenders[position];
                Logger.log("GENDER", gender);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    private void handleCountriesResponse(String response) {
        // A failed parse leaves countries unchanged and selects nothing, so the hint label stays
        // and validation keeps asking for a country.
        if (responseParser.parseCountries(response, countries)) {
            DialogUtils.removeProgressDialog();
            if (lastLocation != null) {
                // With a known position the country is chosen by reverse geocoding; without one,
                // the first country in the list is used.
                new GeocodeTask().execute();
            } else
                selectCountry(0);
        } else
            DialogUtils.removeProgressDialog();
    }

    private void showPermissionSettingsDialog(final int requestCode) {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().
                    getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps),
                    getResources().getString(R.string.text_settings)) {
                @Override
                public void onEnable() {
                    dismissPermissionDialog();
                    // The caller's request code is reused, so returning from settings runs
                    // onActivityResult, which checks that same permission again.
                    startActivityForResult(appSettingsIntent(), requestCode);
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    // Choosing exit here closes every activity in the task, whichever permission
                    // was refused.
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    private void selectCountryByName(String countryName) {
        int len = countries.size();
        for (int i = 0; i < len; i++) {
            // A case-insensitive prefix match where the first hit wins. For example, a geocoded
            // name of "India" selects the first entry whose uppercased name starts with "INDIA".
            if (countries.get(i).getCountryName().toUpperCase().startsWith(countryName.
                    toUpperCase().toString())) {
                selectCountry(i);
                return;
            }
        }
        // Falls back to the first country when nothing matches, so a country and phone limits are
        // always set once the list is loaded.
        selectCountry(0);
    }

    protected class GeocodeTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... data) {
            // Locale.US makes the geocoder return English country names, which is what
            // selectCountryByName matches against.
            Geocoder geocoder = new Geocoder(RegisterActivity.this, Locale.US);
            List<Address> addresses = null;
            try {
                // Asks for one result at the cached position; lastLocation is non-null here
                // because the task is started only when it is.
                addresses = geocoder.getFromLocation(lastLocation.getLatitude(),
                        lastLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                Logger.handleException("RegisterActivity", e);
                // On a geocoder I/O error, publishProgress moves to the UI thread, where
                // onGeocodeError selects the first country; onPostExecute still runs afterwards
                // with null and does nothing.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... data) {
            onGeocodeError(data);
        }

        @Override
        protected void onPostExecute(Address address) {
            // Runs on the UI thread, so selecting a country and updating views here is allowed.
            applyAddress(address);
        }

        protected void onGeocodeError(Void[] data) {
            super.onProgressUpdate(data);
            selectCountry(0);
        }

        protected void applyAddress(Address address) {
            if (address != null) {
                countryName = address.getCountryName();
                selectCountryByName(countryName);
                // The city name falls back from locality to sub-admin area to admin area, taking
                // the first that is not null.
                if (address.getLocality() != null)
                    cityName = address.getLocality();
                else if (address.getSubAdminArea() != null)
                    cityName = address.getSubAdminArea();
                else
                    cityName = address.getAdminArea();

                Logger.log("RegisterActivity", "countryName= " +
                        countryName);
                Logger.log("RegisterActivity", "cityName= " +
                        cityName);

            }
        }
    }

    protected void showCameraPickerDialog() {
        // Asks for both permissions if either camera or storage is missing; the answer comes back
        // with code 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            {
                // Reached only with both permissions held; each choice dismisses the dialog before
                // starting its own activity.
                photoSourceDialog = new PictureChooserDialog(this) {
                    @Override
                    public void onCameraSelected() {
                        photoSourceDialog.dismiss();
                        takePhoto();
                    }

                    @Override
                    public void onGallerySelected() {
                        photoSourceDialog.dismiss();
                        openGallery();
                    }
                };
                photoSourceDialog.show();
            }
        }
    }

    private void selectCountry(int position) {
        // Shared by the geocoding and default paths; it does the same work as the dialog selection
        // except for clearing the city and showing the keyboard.
        maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
        minPhoneLength = countries.get(position).getPhoneNumberMinLength();
        // As in the dialog, the phone number is cleared only when the dialing code changes.
        if (!selectedCountryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
            {
                contactNumberField.getText().clear();
                selectedCountryCode = countries.get(position).getCountryPhoneCode();
            }
        }
        setPhoneMaxLength(maxPhoneLength);
        countryCodeView.setText(countries.get(position).getCountryPhoneCode());
        countryNameView.setText(countries.get(position).getCountryName());
        countryNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                R.color.color_app_text, null));
        countryName = countries.get(position).getCountryName();
    }

    /**
     * Handles the register response for registering the user.
     */
    private void handleRegisterResponse(String registerResponse, int requestCode) {
        // The parser decides success and keeps the user details; the progress dialog is removed in
        // either case, and a failure leaves the user on this screen.
        if (responseParser.parseUserDetail(registerResponse, requestCode)) {
            DialogUtils.removeProgressDialog();
            if (userSession.isReferralOn()) {
                openReferral();
            } else {
                openMainDrawer();
            }
        } else {
            DialogUtils.removeProgressDialog();
        }
    }

    /**
     * Handles the location permission result. If permission is granted,
     * connects the location helper.
     */
    private void handleLocationPermissionResult(int[] grantResults) {
        // Only the first result is read, which belongs to ACCESS_FINE_LOCATION since it was
        // requested first.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.connect();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The explanation dialog is shown only when the rationale applies to both location
            // permissions; otherwise the user is sent to app settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    ActivityCompat.shouldShowRequestPermissionRationale
                            (this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                showPermissionSettingsDialog(2);
            }
        }
    }

    /**
     * Handles the SMS permission result
     */
    private void handleSmsPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Calling the check again finds the permission granted and goes on to request the OTP
            // codes.
            checkSmsPermission();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECEIVE_SMS) && ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.READ_SMS)) {
                showSmsPermissionDialog();
            } else {
                showPermissionSettingsDialog(6);
            }
        }
    }

    /**
     * Handles camera permission result.
     */
    private void handleCameraPermissionResult(int[] grantResults) {
        // Both results must be granted. Index 0 is CAMERA and index 1 is READ_EXTERNAL_STORAGE,
        // matching the order of every code-3 request.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showCameraPickerDialog();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showPermissionSettingsDialog(3);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showPermissionSettingsDialog(3);
            }
        }
    }

    private void registerUser(String loginType) {
        Logger.log("RegisterActivity", "Register valid");
        HashMap<String, String> data = new HashMap<>();
        // Only manual registration builds a request; any other login type sends nothing and leaves
        // no progress dialog.
        if (loginType.equalsIgnoreCase("manual")) {
            try {
                data.put("first_name", firstNameField.getText().toString());
                data.put("last_name", lastNameField.getText().toString());
                data.put("gender", gender);
                data.put("email", emailField.getText().toString());
                // Manual sign-up has no social account, so the social id is sent empty.
                data.put("social_unique_id", "");
                data.put("device_type", "android");
                data.put("device_token", userSession.getDeviceToken());
                data.put("password", passwordField.getText().toString());
                data.put("phone", contactNumberField.getText().toString());
                data.put("country_phone_code", countryCodeView.getText().toString());
                data.put("city", cityField.getText().toString());
                data.put("device_timezone", DialogUtils.getTimeZone());
                data.put("address", addressField.getText().toString());
                data.put("country", countryName);
                data.put("zipcode", zipCodeField.getText().toString());
                data.put("login_by", loginType);

                // The cropped file's path is passed in the data map as pictureData; it stays empty
                // when no photo was cropped.
                data.put("pictureData", uploadFilePath);

                data.put("app_version", getAppVersion());
                Log.d("uploadiamgefilepath", uploadFilePath);
                DialogUtils.showProgressDialog(this,
                        getResources().getString(R.string.msg_waiting_for_registering), false, null);
                // Request code 2 brings the reply back to handleRegisterResponse through
                // onResponse.
                new MultipartUploader(this, "https://api.example/userregister", data, 2, this, null);

            } catch (Exception e) {
                // Any exception while building the request is logged, and no request is sent.
                Logger.handleException("RegisterActivity", e);
            }
        }
    }

    @Override
    public void onLocationProvidersChanged(boolean isEnabled) {
        if (isEnabled) dismissGpsDialog();
        else showGpsDialog();
    }

    private void setPhoneMaxLength(int length) {
        InputFilter[] filterArray = new InputFilter[1];
        // Replaces every filter on the phone field with this single length limit, so a new
        // country's max fully replaces the previous one.
        filterArray[0] = new InputFilter.LengthFilter(length);
        contactNumberField.setFilters(filterArray);
    }

    /**
     * Handles the gallery pick result. Crops the picked image.
     */
    private void handlePickResult(Intent data) {
        // Cancelling the gallery returns null data, so nothing is cropped and the current picture
        // stays.
        if (data != null) {
            // Set before cropping because startCrop reads its source from this field.
            photoUri = data.getData();
            startCrop(photoUri);
        }
    }

    /**
     * Shows the captured picture.
     */
    private void showProfileImage(Uri imageUri) {
        Log.d("imageUridebug", imageUri.toString());
        // Shows the cropped image, with a fallback drawable if it cannot be loaded.
        Glide.with(this)
                .load(imageUri)
                .error(R.drawable.ellipse)
                .into(profileImageView);
        try {
            // Decodes the same URI again so it can be kept as a base64 string. On an I/O error the
            // string keeps its earlier value.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            pictureBase64 = null; // Clear previous reference
            pictureBase64 = DialogUtils.bitmapToString(bitmap);
            Logger.log("RegisterActivity", pictureBase64);
        } catch (IOException e) {
            Logger.handleException("RegisterActivity", e);
        }
    }

}
