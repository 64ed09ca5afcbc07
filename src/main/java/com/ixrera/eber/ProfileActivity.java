/*
 * Shows the signed-in user's stored profile and lets them switch into an edit mode to change it.
 * Saving sends the edited details, an optional new password and an optional cropped photo to the
 * server as a multipart update. Choosing a photo runs a permission check, a chooser dialog, the
 * camera or gallery activity and a square crop, and only the path of the cropped file is kept for
 * the upload. When SMS verification is on and the phone number changed, a code is requested from
 * the server and matched before the save, and manual-login accounts must also re-enter their
 * current password. Server replies reach onResponse keyed by task code, while activity and
 * permission results are keyed by request code.
 */
package com.ixrera.eber;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.soundcloud.android.crop.Crop;
import com.ixrera.R;
import com.ixrera.eber.interfaces.ProfileCallback;
import com.ixrera.eber.components.CustomCircularProgressView;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyFontTextViewMedium;
import com.ixrera.eber.components.PictureChooserDialog;
import com.ixrera.eber.components.VerifyDetailDialog;
import com.ixrera.eber.components.VerifyPasswordDialog;
import com.ixrera.eber.models.Country;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.network.MultipartUploader;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.FileHelper;
import com.ixrera.eber.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Integer codes tie each request to its handler: 3 is the camera and storage permission, 4 the
 * gallery pick, 5 the camera capture and 6 the SMS permission, plus the crop library's own code.
 * Server tasks use 12 for the update, 41 for verification and 51 for the country list. Codes 3 and
 * 6 are also used when opening app settings, so returning from settings runs the matching check
 * again.
 */
public class ProfileActivity extends BaseActivity implements ProfileCallback {

    private PictureChooserDialog    imageSourceDialog;
    /**
     * Starts false, so the first toolbar tap only unlocks the fields; once true, the next tap
     * validates and saves.
     */
    private boolean                 editMode;
    private ImageView               profileImageView, closeButton;
    private MyFontEdittextView      emailField, firstNameField, bioField, newPasswordField, genderField,
            confirmPasswordField, lastNameField, addressField, zipCodeField, phoneField, cityField;
    private MyFontTextViewMedium    countryCodeView;

    private MyFontTextView          fullNameView;
    private MyFontButton            saveButton;
    private LinearLayout            emailLayout, newPasswordLayout, confirmPasswordLayout;
    /**
     * Holds the image that the next crop reads, so it must be set before startCrop runs. It is
     * saved across recreation and cleared after a successful crop.
     */
    private Uri                     photoUri;
    private FileHelper              fileHelper;
    /**
     * pictureData receives the local path of the cropped file and is sent as the picture
     * parameter; it stays empty when no new photo was chosen.
     */
    private String                  picturePath = null, pictureBase64 = "", pictureData = "";
    private CustomCircularProgressView progressView;
    /**
     * One dialog slot shared by the camera, SMS and settings prompts; each builder checks
     * isShowing, so only one prompt is on screen at a time.
     */
    private EnableDisableDialog         permissionDialog;
    private com.mindorks.paracamera.Camera					imagePicker;

    /**
     * currentPassword comes from the verify dialog, otpCode from the verification reply, and
     * fullPhoneNumber records the country code plus number that last passed the code check.
     */
    private String                  currentPassword, otpCode, fullPhoneNumber;
    private VerifyPasswordDialog verifyPasswordDialog;
    /**
     * Both limits stay zero until the country list reply matches the session's country code, and a
     * zero maximum turns off the length check in isInputValid.
     */
    private int                     maxPhoneLength, minPhoneLength;
    private VerifyDetailDialog      otpDialog;
    private ArrayList<Country> countries;
    private View.OnClickListener toolbarListener;

    /**
     * Gender shows the male label only when the stored value equals that label exactly; any other
     * value, null included, shows the female label.
     */
    private void populateFields() {
        genderField.setText(TextUtils.equals(getResources().getString(R.string.text_male), userSession.getGender()) ?
                        getResources().getString(R.string.text_male) :
                        getResources().getString(R.string.text_female)
        );
        firstNameField.setText(userSession.getFirstName());
        lastNameField.setText(userSession.getLastName());
        addressField.setText(userSession.getAddress());
        bioField.setText(userSession.getBio());
        emailField.setText(userSession.getEmail());
        phoneField.setText(userSession.getPhone());
        cityField.setText(userSession.getCity());
        bioField.setText(userSession.getBio());
        // Joins the two name parts with one space, so a missing last name leaves a trailing space.
        fullNameView.setText(userSession.getFirstName() + " " + userSession.getLastName());
        zipCodeField.setText(userSession.getZipCode());
        countryCodeView.setText(userSession.getCountryCode());
        // The stored picture is loaded, center-cropped and resized to 200 by 200, with the same
        // placeholder used while loading and on failure.
        Glide.with(this)
           .load(userSession.getProfilePic())
           .placeholder(R.drawable.ellipse)
           .centerCrop()
           .override(200, 200)
           .error(R.drawable.ellipse)
           .into(profileImageView);
    }

    /**
     * Used for social-login accounts: email is locked and the password rows are hidden, so the
     * update sends an empty new_password.
     */
    private void hidePasswordFields() {
        emailField.setEnabled(false);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);

    }

    private void pickImageFromGallery() {

        // The picked image comes back to onActivityResult under code 4 and is handled by
        // handlePickResult.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , 4);
    }

    /**
     * Turns the captured file URI into something the crop screen can read before starting the
     * crop.
     */
    private void processCapturedPhoto() {
        Log.d("takephotoresult",""+photoUri);
        if(DialogUtils.isDirectUriSupported()){
            Log.d("asjdhkajsd",""+photoUri);
            startCrop(photoUri);
        }else {
            // On devices where the direct URI is not used, the file path is pulled out and
            // converted by fileHelper into a new URI, which replaces photoUri because startCrop
            // reads that field.
            picturePath = photoUri.getPath();
            photoUri = fileHelper.getImageUri(picturePath);
            startCrop(photoUri);

        }


    }

    private void startImagePicker(){
        try {
            // The capture returns under code 5, which is set on the builder in onCreate; any
            // failure is only printed and the user sees nothing.
            imagePicker.takePicture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the form fields as string parameters and starts the multipart upload; the reply
     * arrives in onResponse under task 12.
     */
    private void updateProfile() {
        HashMap<String, String> params = new HashMap<>();
        Log.d("uploadImageFilePath",pictureData);


        try {
            hideKeyboard();
            // Only manual-login accounts send the password typed in the verify dialog; every other
            // login type sends an empty old_password.
            if (TextUtils.equals("manual", userSession.getLoginType()))
                params.put("old_password", currentPassword);
            else
                params.put("old_password", "");

            params.put("first_name", firstNameField.getText().toString());
            params.put("last_name", lastNameField.getText().toString());
            params.put("new_password", newPasswordField.getText().toString());
            params.put("phone", phoneField.getText().toString());
            params.put("bio", bioField.getText().toString());
            params.put("user_id", userSession.getUserId());
            params.put("address", addressField.getText().toString());
            params.put("zipcode", zipCodeField.getText().toString());
            params.put("pictureData", pictureData);

            params.put("country_phone_code", this.countryCodeView.getText().toString());
            // City is the only field trimmed before sending; all other values go as typed.
            params.put("city", cityField.getText().toString().trim());
            params.put("token", userSession.getSessionToken());
            new MultipartUploader(this, "https://api.rides.example/userupdate", params, 12, this, null);
            // The progress dialog is shown after the upload is created and is removed in
            // handleUpdateResponse.
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_update_profile), false, null);

        } catch (Exception e) {
            // If anything above throws, the error is logged and no upload or progress dialog
            // appears.
            Logger.handleException("ProfileActivity",e);
        }
    }

    /**
     * Explains why the camera is needed; confirming asks again for both permissions under code 3,
     * so the answer returns to handleCameraPermissionResult.
     */
    private void showCameraRationale() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                }
            };
            permissionDialog.show();
        }
    }

    /**
     * Clears the field after dismissing, so the next prompt builds a fresh dialog instead of
     * reusing a closed one.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Manual-login accounts must type their current password before updateProfile runs; other
     * accounts go straight to the update.
     */
    private void confirmAndSubmit() {
        if (TextUtils.equals("manual", userSession.getLoginType())) {
            verifyPasswordDialog = new VerifyPasswordDialog(this, getResources().getString(R.string.text_verify_account),
                    getResources().getString(R.string.text_yes),
                    getResources().getString(R.string.text_no),
                    getResources().getString(R.string.text_pass_current_hint), false) {
                @Override
                public void onDisablePassword() {
                    dismiss();
                }

                @Override
                public void onEnablePassword(EditText passwordField) {
                    currentPassword = passwordField.getText().toString();
                    // An empty password keeps the dialog open and shows a toast; a non-empty one
                    // is stored and sent as old_password.
                    if (!currentPassword.isEmpty()) {
                        verifyPasswordDialog.dismiss();
                        updateProfile();
                    } else {
                        DialogUtils.showToast(getString(R.string.msg_enter_password), ProfileActivity.this);
                    }
                }

                @Override
                public void onForgotPassword() {
                    dismiss();
                }
            };
            verifyPasswordDialog.show();
        } else
            updateProfile();
    }

    /**
     * Permissions are requested only when both SMS permissions are missing; if either one is
     * granted, the code request goes out at once. A request returns under code 6.
     */
    private void requestSmsPermissionsOrSend() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS }, 6);
        } else
            sendVerificationCode();
    }

    private void sendVerificationCode() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("phone", phoneField.getText());
            params.accumulate("country_phone_code", this.countryCodeView.getText().toString());
            // The phone field and country code are sent with type 1; the reply arrives in
            // onResponse under task 41.
            params.accumulate("type", 1);
            new ApiRequest(this, "https://api.rides.example/verification", params, 41, this, "POST");
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            Logger.handleException("RegisterActivity",e);
        }
    }

    /**
     * Builds the code entry dialog only when none is already showing, so repeated replies do not
     * stack dialogs.
     */
    private void showOtpDialog() {
        if (otpDialog == null || !otpDialog.isShowing()) {
            otpDialog = new VerifyDetailDialog(this, false, true) {
                @Override
                public void onCancel() {
                    dismiss();
                }

                @Override
                public void onVerify(EditText emailField, EditText otpCodeField) {
                    // The typed code must equal the code from the verification reply exactly, with
                    // no trimming.
                    if (otpCode.equals(otpCodeField.getText().toString())) {
                        dismiss();
                        confirmAndSubmit();
                        // Records the verified country code plus number, so a later save with the
                        // same number skips a second verification.
                        fullPhoneNumber = countryCodeView.getText().toString() + phoneField.getText().toString();
                    } else {
                        DialogUtils.showToast(getResources().getString(R.string.msg_otp_wrong), ProfileActivity.this);
                        // A wrong code clears the record, so the next save asks for a new code.
                        fullPhoneNumber = "";
                    }
                }
            };
            otpDialog.show();
        }
    }

    /**
     * Fetches the country list once per screen creation; the reply under task 51 supplies the
     * phone length limits.
     */
    private void fetchCountries() {
        DialogUtils.showProgressDialog(this, "", false, null);
        new ApiRequest(this, "https://api.rides.example/country_list", null, 51, this, "GET");
    }

    /**
     * Same pattern as the camera prompt, but declining closes every activity in the task through
     * finishAffinity.
     */
    private void showSmsRationale() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_sms),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[] { Manifest.permission.RECEIVE_SMS,
                            Manifest.permission.READ_SMS }, 6);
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
     * A successful crop shows the image and stores the output file path for upload; a cancelled
     * crop falls through both branches and changes nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {

        if (resultCode == RESULT_OK) {
            Log.d("imageUridebug",Crop.getOutput(result).toString());
            Logger.log("RegisterActivity","Handle crop");
            showSelectedImage(Crop.getOutput(result));
            // Clearing photoUri means saved state no longer forces edit mode on recreation once
            // the crop is done.
            photoUri = null;
            pictureData = fileHelper.getPathFromUri(Crop.getOutput(result));

        } else if (resultCode == Crop.RESULT_ERROR) {


            // The crop library's error message is shown as a short toast.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The crop source is the photoUri field, so every caller sets it first. Output goes to a file
     * in the cache directory named by fileHelper, asSquare forces a one-to-one crop, and the
     * result comes back under Crop.REQUEST_CROP.
     */
    private void startCrop(Uri imageUri) {
        Log.d("aksjdklas",imageUri+" ssss");
        Log.d("aksjdklas",photoUri+" ssss");
        Uri imageFileUri = Uri.fromFile(fileHelper.getPhotoFile());
        String fileName = fileHelper.getPhotoFileName();
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), fileName));
        Crop.of(photoUri, destinationUri).asSquare().start(this);
    }

    /**
     * Indexes follow the request order: 0 is the camera and 1 is storage. When both are granted
     * the chooser opens. A denial where a rationale is allowed shows the explanation again;
     * otherwise the user chose not to be asked, and the settings dialog opens with code 3. The
     * camera denial is checked before the storage denial.
     */
    private void handleCameraPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showPictureChooserDialog();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.CAMERA)) {
                showCameraRationale();
            } else {
                dismissPermissionDialog();
                showPermissionDeniedDialog(3);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraRationale();
            } else {
                dismissPermissionDialog();
                showPermissionDeniedDialog(3);
            }
        }
    }

    /**
     * Shows the cropped image, then decodes it into a bitmap and keeps its string form in
     * pictureBase64. A read failure is logged and the preview stays.
     */
    private void showSelectedImage(Uri imageUri) {
        Log.d("imageUridebug",imageUri.toString());

        Glide
                .with(this)
                .load(imageUri)
                .error(R.drawable.ellipse)
                .into(profileImageView);
        try {
            Bitmap bMap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            pictureBase64 = null;
            pictureBase64 = DialogUtils.bitmapToString(bMap);
            Logger.log("RegisterActivity",pictureBase64);

        } catch (IOException exception) {
            Logger.handleException("RegisterActivity",exception);
        }
    }

    /**
     * When the parser accepts the reply, the progress dialog closes and the screen exits through
     * onBackPressed; otherwise only the dialog closes and editing can continue.
     */
    private void handleUpdateResponse(String result, int taskCode) {
        if (responseParser.parseUserDetail(result, taskCode)) {
            DialogUtils.removeProgressDialog();
            onBackPressed();
        } else
            DialogUtils.removeProgressDialog();
    }

    /**
     * Only the first result, RECEIVE_SMS, is checked. A grant calls requestSmsPermissionsOrSend
     * again, which now sends the code. The rationale appears only when both permissions allow it;
     * otherwise the settings dialog opens with code 6.
     */
    private void handleSmsPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestSmsPermissionsOrSend();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.RECEIVE_SMS)
                    && ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.READ_SMS)) {
                showSmsRationale();
            } else {
                showPermissionDeniedDialog(6);
            }
        }
    }

    /**
     * A null intent, as when the picker is cancelled, leaves photoUri unchanged and starts no
     * crop.
     */
    private void handlePickResult(Intent intent) {
        if (intent != null) {
            photoUri = intent.getData();
            startCrop(photoUri);
        }
    }

    /**
     * A success flag stores otpForSMS and opens the code dialog; any other reply shows a toast
     * built from error_code.
     */
    private void handleVerificationResponse(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.getBoolean("success")) {
                DialogUtils.removeProgressDialog();
                otpCode = object.getString("otpForSMS");
                showOtpDialog();
            } else {
                DialogUtils.removeProgressDialog();
                DialogUtils.showErrorToast(object.getString("error_code"), ProfileActivity.this);
            }

        } catch (JSONException e) {
            Logger.handleException("RegisterActivity",e);
        }
    }

    /**
     * Replaces every existing filter on the phone field with a single length filter.
     */
    private void setPhoneMaxLength(int length) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        phoneField.setFilters(FilterArray);
    }

    /**
     * Email and gender are not in this list, so they stay read-only even in edit mode.
     */
    private void setFieldsEnabled(boolean isEnabled) {
        confirmPasswordField.setEnabled(isEnabled);
        newPasswordField.setEnabled(isEnabled);
        firstNameField.setEnabled(isEnabled);
        lastNameField.setEnabled(isEnabled);
        bioField.setEnabled(isEnabled);
        addressField.setEnabled(isEnabled);
        phoneField.setEnabled(isEnabled);
        zipCodeField.setEnabled(isEnabled);
        cityField.setEnabled(isEnabled);
        profileImageView.setOnClickListener(this);
        countryCodeView.setEnabled(isEnabled);
    }

    /**
     * Exit closes every activity in the task. Settings is opened with the caller's code, so
     * returning runs onActivityResult case 3 or 6 and checks the permission again.
     */
    private void showPermissionDeniedDialog(final int requestCode) {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps),
                    getResources().getString(R.string.text_settings)) {
                @Override
                public void onEnable() {
                    dismissPermissionDialog();
                    startActivityForResult(appSettingsIntent(), requestCode);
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
     * Validate android profile field.
     *
     * @return the boolean android false = incorrect and true = correct
     */
    @Override
    protected boolean isInputValid() {
        // The name and password checks form one chain, and the phone check runs afterwards and can
        // overwrite its message. For example, an empty first name together with an empty phone
        // shows only the phone message.
        String errorMessage = null;


        if (TextUtils.isEmpty(firstNameField.getText().toString()))
            errorMessage = getString(R.string.msg_enter_name);
        else if (TextUtils.isEmpty(lastNameField.getText().toString())) {
            errorMessage = getString(R.string.msg_enter_lname);

            lastNameField.requestFocus();
        } else if (!TextUtils.isEmpty(newPasswordField.getText().toString()) ||
                !TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
            newPasswordField.requestFocus();
            if (newPasswordField.getText().toString().length() < 6) {
                errorMessage = getString(R.string.msg_enter_valid_password);
                newPasswordField.requestFocus();
            } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                errorMessage = getString(R.string.msg_incorrect_confirm_password);
                confirmPasswordField.requestFocus();
            }
        }

        if(TextUtils.isEmpty(this.phoneField.getText().toString())){
            errorMessage = getString(R.string.msg_enter_number);
            this.phoneField.requestFocus();
        }else if (maxPhoneLength > 0 && (this.phoneField.getText().toString().length() > maxPhoneLength || this.phoneField.getText().toString().length()< minPhoneLength)){
            errorMessage = getString(R.string.msg_enter_valid_number);
            this.phoneField.requestFocus();
        }

        if (errorMessage != null) {
            Toast.makeText(ProfileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    /**
     * Asks for both permissions under code 3 if either is missing; only when both are granted does
     * the camera or gallery chooser open.
     */
    protected void showPictureChooserDialog() {


            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest
                    .permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            } else {
                 imageSourceDialog = new PictureChooserDialog(ProfileActivity.this) {
                    @Override
                    public void onCameraSelected() {
                        imageSourceDialog.dismiss();
                        startImagePicker();
                    }

                    @Override
                    public void onGallerySelected() {
                        imageSourceDialog.dismiss();
                        pickImageFromGallery();
                    }
                };
                imageSourceDialog.show();
            }


    }

    /**
     * Hide keyboard.
     */
    public void hideKeyboard() {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Handle all response of server
     *
     * @param result   The response of server.
     * @param taskCode This task code of server request
     */
    @Override
    public void onResponse(String result, int taskCode) {
        // Empty replies are ignored for every task code.
        if (!TextUtils.isEmpty(result)) {
            switch (taskCode) {
                case 41 : {
                    Logger.log("VERIFICATION",result);
                    handleVerificationResponse(result);
                    break;
                }
                case 51 : {
                    Logger.log("COUNTRIES",result);
                    DialogUtils.removeProgressDialog();
                    // The first country whose phone code equals the session's sets both limits and
                    // the field's maximum length; if none matches, the limits stay zero.
                    if (responseParser.parseCountries(result, countries)) {
                        for (Country country : countries) {
                            if (TextUtils.equals(country.getCountryPhoneCode(), userSession.getCountryCode())) {
                                maxPhoneLength = country.getPhoneNumberMaxLength();
                                minPhoneLength = country.getPhoneNumberMinLength();
                                setPhoneMaxLength(maxPhoneLength);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    Logger.log("UP_DATE_PROFILE",result);

                    handleUpdateResponse(result, taskCode);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onOtpReceived(String otpSms) {
        // SMS codes are only filled in while the code dialog is on screen, and the user still has
        // to confirm them.
        if (otpDialog != null && otpDialog.isShowing()) {
            String code = OtpReader.extractOtp(otpSms);
            otpDialog.setSmsCode(code);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkAvailable) {
        // Connectivity and location changes are passed to the base class dialogs.
        if (isNetworkAvailable) dismissInternetDialog();
        else showInternetDialog();
    }

    @Override
    public void onLocationProvidersChanged(boolean isGpsEnabled) {
        if (isGpsEnabled) dismissGpsDialog();
        else
            showGpsDialog();
    }

    @Override
    public void onClientApproved() {
        // Approval changes are handed to the base class handlers.
        handleAdminApproved();
    }

    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Settings returns under code 3 or 6 re-run the permission checks, whatever the result
        // code is.
        switch (requestCode) {
            case 3: {
                showPictureChooserDialog();
                break;
            }
            case 6: {
                requestSmsPermissionsOrSend();
                break;
            }
            case Crop.REQUEST_CROP: {
                handleCropResult(resultCode, intent);
                break;
            }
            case 4: {
                handlePickResult(intent);
                break;
            }
            case 5: {
                Log.d("takephotoresult",resultCode+" aaa");
                if (resultCode == RESULT_OK) {
                    // The camera library reports where it saved the photo, and that path becomes
                    // the file URI that processCapturedPhoto crops.
                    photoUri = Uri.fromFile(new File(imagePicker.getCameraBitmapPath()));
                    processCapturedPhoto();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation runs whenever the screen closes through back, including after a
        // successful save.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handle click events of views.
     *
     * @param view the view as view
     */
    @Override
    public void onClick(View view) {
        // The save button goes through the same password check as the toolbar but does not run
        // isInputValid or the phone verification.
        switch (view.getId()) {
            case R.id.ivProfileImage: {
                showPictureChooserDialog();
                break;
            }
            case R.id.btnClose: {
                onBackPressed();
                break;
            }
            case R.id.btnSave: {
                confirmAndSubmit();
                break;
            }
        }
    }

    /**
     * Initializing all views and getting data for displaying.
     *
     * @param savedInstanceState the saved instance state as android os bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the layout draw behind the system bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_profile);
        initToolbar();
        setTitle(getResources().getString(R.string.text_profile));

        // picker used for camera capture; its output path is read back for request code 5
         imagePicker = new com.mindorks.paracamera.Camera.Builder()
                .resetToCorrectOrientation(true)
                .setTakePhotoRequestCode(5)
                .setDirectory("pics")
                .setName("img_"+System.currentTimeMillis())
                .setImageFormat("jpeg")
                .setCompression(75)
                .setImageHeight(1000)
                .build(this);

        // First tap unlocks the fields and swaps the icon to a check mark. Later taps validate,
        // then save directly when SMS verification is off, when the phone and country code are
        // unchanged, or when this exact number has already passed the code check; any other number
        // triggers the SMS permission and code flow first.
        showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.edit, null), toolbarListener = new
                View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!editMode) {
                            setFieldsEnabled(true);
                            editMode = true;
                            showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null), this);
                        } else {
                            if (isInputValid()) {
                                if (userSession.isSmsVerificationOn()) {
                                    if ((TextUtils.equals(phoneField.getText().toString(), userSession.getPhone()))
                                            && TextUtils.equals(countryCodeView.getText().toString(), userSession.getCountryCode())) {
                                        confirmAndSubmit();
                                    } else if (TextUtils.equals(fullPhoneNumber, countryCodeView.getText().toString() + phoneField.getText().toString()))
                                        confirmAndSubmit();
                                    else
                                        requestSmsPermissionsOrSend();
                                } else
                                    confirmAndSubmit();
                            }
                        }
                    }
                });
        fileHelper = new FileHelper(this);
        editMode = false;
        emailField = (MyFontEdittextView) findViewById(R.id.etProfileEmail);
        firstNameField = (MyFontEdittextView) findViewById(R.id.etProfileFirstName);
        lastNameField = (MyFontEdittextView) findViewById(R.id.etProfileLastName);
        addressField = (MyFontEdittextView) findViewById(R.id.etProfileAddress);
        zipCodeField = (MyFontEdittextView) findViewById(R.id.etProfileZipCode);
        phoneField = (MyFontEdittextView) findViewById(R.id.etProfileContactNumber);
        bioField = (MyFontEdittextView) findViewById(R.id.etProfileBio);
        newPasswordField = (MyFontEdittextView) findViewById(R.id.etNewPassword);
        confirmPasswordField = (MyFontEdittextView) findViewById(R.id.etConfirmPassword);
        cityField = (MyFontEdittextView) findViewById(R.id.etProfileCity);
        countryCodeView = findViewById(R.id.tvProfileCountryCode);
        countryCodeView.setOnClickListener(this);
        fullNameView = findViewById(R.id.tvProfileFirstName);
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        profileImageView = findViewById(R.id.ivProfileImage);
        profileImageView.setOnClickListener(this);
        progressView = findViewById(R.id.ivProgressBarProfile);
        emailLayout = findViewById(R.id.llEmail);
        newPasswordLayout = findViewById(R.id.llNewPassword);
        confirmPasswordLayout = findViewById(R.id.llConfirmPassword);
        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
         genderField = (MyFontEdittextView) findViewById(R.id.etGender);
        // The list must exist before fetchCountries, because the parser fills it when the reply
        // arrives.
        countries = new ArrayList<>();
        populateFields();
        fetchCountries();

        // A non-empty social ID marks a social-login account, which has no password to change
        // here.
        if (!TextUtils.isEmpty(userSession.getSocialId()))
            hidePasswordFields();
    }

    /**
     * Handle android os on request permission result
     *
     * @param requestCode  the request code as int
     * @param permissions  the permissions as array of string
     * @param grantResults the grant results as int array
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3: {
                    handleCameraPermissionResult(grantResults);
                    break;
                }
                case 6: {
                    handleSmsPermissionResult(grantResults);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // A saved photoUri means a capture or crop was in progress, so the screen returns to edit
        // mode with the check-mark toolbar.
        photoUri = savedState.getParcelable("picUri");
        if (photoUri != null) {
            setFieldsEnabled(true);
            editMode = true;
            showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null), toolbarListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound on every resume with the session's sender ID, so incoming codes reach
        // onOtpReceived.
        OtpReader.bind(this, userSession.getOtpSenderId());
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Keeps the pending image URI so a capture or crop that outlives this instance can
        // continue after recreation.
        outState.putParcelable("picUri", photoUri);
        super.onSaveInstanceState(outState);
    }

}
