/*
 * Lists the documents the server expects from the signed-in user and lets the user upload a
 * picture, an ID number and an expiry date for each one. onCreate builds the list and the camera
 * helper, then fetchDocuments posts the session to the server. Replies arrive in onResponse and
 * are routed by request code (52 list, 53 upload, 8 logout) to handlers that fill documentList or
 * update one entry. Tapping a row records selectedPosition and opens an upload dialog whose views
 * are held in fields, so the date picker, the image preview and the response handler all act on
 * the dialog that is currently shown. An image comes from the gallery (code 4) or the camera (code
 * 5) after the camera and storage permission flow (code 3), and its path is kept in
 * documentImageData until it is uploaded.
 */
package com.ixrera.eber;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.adapter.DocumentAdapter;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.MyAppTitleFontTextView;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.PictureChooserDialog;
import com.ixrera.eber.interfaces.OnItemClickListener;
import com.ixrera.eber.interfaces.RecyclerItemClickListener;
import com.ixrera.eber.models.Document;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.network.MultipartUploader;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.FileHelper;
import com.ixrera.eber.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploading user documents.
 */

public class DocumentActivity extends BaseActivity {


    private MyFontButton submitButton;
    /**
     * The adapter is given this same list object, so entries added by parseDocuments or changed by
     * handleUploadResponse appear once notifyDataSetChanged is called.
     */
    private ArrayList<Document> documentList;
    private RecyclerView documentRecyclerView;
    private DocumentAdapter documentAdapter;
    private com.mindorks.paracamera.Camera imagePicker;
    /**
     * Row index of the last tapped document, for example 2 after tapping the third row;
     * handleUploadResponse writes the server reply into this row.
     */
    private int selectedPosition = 0;
    /**
     * Rebuilt on every row tap; the fields below point at views inside it, so they belong to the
     * most recently opened dialog.
     */
    private Dialog uploadDialog;
    public FileHelper fileHelper;
    private Uri picUri;
    /**
     * Stored picture address of the open document; the submit check compares it with the bare
     * service address to tell whether a picture already exists.
     */
    private String documentImageUrl = "";
    /**
     * Local file path of a newly chosen image, sent as pictureData; empty means no new image was
     * chosen.
     */
    private String documentImageData = "";
    private String imagePath = null;
    private ImageView documentImageView;
    private MyFontEdittextView documentNumberInput;
    private MyFontEdittextView expireDateInput;
    private TextInputLayout documentNumberLayout;
    private MyAppTitleFontTextView documentTitleView;
    /**
     * UTC-formatted expiry sent to the server; it is preset from the document's stored date and
     * replaced when a date is picked.
     */
    private String expiryDate;
    private EnableDisableDialog permissionDialog;
    /**
     * Set from the "is_click_inside_drawer" extra in onCreate; it decides whether back navigates
     * or asks to log out.
     */
    private boolean isOpenedFromDrawer;
    private ConfirmDialog logoutDialog;
    private PictureChooserDialog imageSourceDialog;


    private void openGalleryPicker() {
        // Request code 4 routes the result to handlePickResult in onActivityResult.
        startActivityForResult(new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
    }

    /**
     * Fetching the document list from server
     */
    private void fetchDocuments() {
        // The body carries only the user id and session token; the reply comes back to onResponse
        // under request code 52.
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userSession.getUserId());
            obj.accumulate("token", userSession.getSessionToken());

            new ApiRequest(this, "https://rides.example/getuserdocument", obj, 52, this, "POST");

            // The progress dialog is removed in handleDocumentsResponse on both its success and
            // failure paths.
            DialogUtils.showProgressDialog(this,
                    getResources().getString(R.string.msg_waiting_for_get_documents), false, null);
        } catch (JSONException e) {
            Logger.handleException("DOCUMENT_ACTIVITY", e);
        }
    }

    private void showCameraPermissionDialog() {

        // The guard keeps a second permission dialog from stacking over one already showing.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {

                    // The order matters: index 0 is camera and index 1 is storage, which is how
                    // handlePermissionResult reads grantResults for request code 3.
                    ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);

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


    private void dismissPermissionDialog() {
        // The field is cleared after dismissing, so the next show call builds a fresh dialog.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    private void setupDocumentList() {
        documentList = new ArrayList<>();
        documentRecyclerView = (RecyclerView) findViewById(R.id.rcvDocumentList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        documentRecyclerView.setLayoutManager(layoutManager);
        documentAdapter = new DocumentAdapter(this, documentList);
        documentRecyclerView.setAdapter(documentAdapter);
        // The tap position is stored before the dialog opens, because the later upload reply
        // updates the entry at selectedPosition.
        documentRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, documentRecyclerView, new OnItemClickListener() {
            @Override
            public void onClick(View view, final int position) {
                selectedPosition = position;
                openDocumentUploadDialog(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    private void showExpiryDatePicker() {

        // The picker opens on today's date in the device calendar.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The date-set listener is left empty; the chosen date is read from the picker inside the
        // positive button handler below.
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            }
        }, year, month, day);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // The date is applied only while an upload dialog exists, because expireDateInput
                // lives inside that dialog.
                if (uploadDialog != null && dialog.isShowing()) {
                    calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                    calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                    // The same moment is written twice: in the display format for the field and in
                    // the UTC format kept in expiryDate for the upload.
                    expireDateInput.setText(responseParser.dateFormat.format(calendar.getTime()));
                    expiryDate = responseParser.utcDateTimeFormat.format(calendar.getTime());
                }
            }
        });
        long now = System.currentTimeMillis();
        // Setting the minimum one second before now blocks earlier days while keeping today
        // selectable.
        dialog.getDatePicker().setMinDate(now - 1000);
        dialog.show();
    }


    private void handleImageUri(Uri uri) {

        // The file path, not the URI, is what uploadDocument sends as pictureData.
        documentImageData = fileHelper.getPathFromUri(uri);

        // When direct URIs are not supported, the camera file path is turned back into a URI
        // through FileHelper before previewing.
        if (DialogUtils.isDirectUriSupported()) {
            showImagePreview(uri);

        } else {
            imagePath = uri.getPath();
            Uri uriNew = fileHelper.getImageUri(imagePath);
            showImagePreview(uriNew);

        }

    }


    /**
     * The reply arrives in onResponse under request code 53 and is handled by
     * handleUploadResponse.
     */
    private void uploadDocument(String expireDate, String uniqueCode, String documentId) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("pictureData", documentImageData);
            params.put("document_id", documentId);
            params.put("token", userSession.getSessionToken());
            params.put("user_id", userSession.getUserId());
            params.put("unique_code", uniqueCode);

            // expired_date is sent only when non-empty, while unique_code is always sent, even as
            // an empty string.
            if (!TextUtils.isEmpty(expireDate))
                params.put("expired_date", expireDate);

            // The progress dialog is shown before the request starts and is removed in
            // handleUploadResponse.
            DialogUtils.showProgressDialog(this,
                    getResources().getString(R.string.msg_waiting_for_upload_document), false, null);
            new MultipartUploader(this, "https://rides.example/uploaduserdocument", params, 53, this, null);

        } catch (Exception e) {
            Logger.handleException("DOCUMENT_ACTIVITY", e);
        }

    }

    private void handlePermissionResult(int[] grantResults) {

        // Storage (index 1) being granted is enough to open the chooser, even if camera was
        // refused.
        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showPictureChooserDialog();
        } else {

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // If Android still allows a rationale, the explanation dialog is shown again;
                // otherwise the user is sent toward the app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(DocumentActivity.this, Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                } else {
                    dismissPermissionDialog();
                    showSettingsPermissionDialog(3);
                }

            } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {

                // The storage branch mirrors the camera branch, with the rationale checked for
                // READ_EXTERNAL_STORAGE.
                if (ActivityCompat.shouldShowRequestPermissionRationale(DocumentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    showCameraPermissionDialog();

                } else {

                    dismissPermissionDialog();

                    showSettingsPermissionDialog(3);
                }

            }


        }
    }

    private void showImagePreview(Uri uri) {

        try {
            MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

            // The image is drawn only into an upload dialog that is still showing, scaled to 200
            // by 200, with the ellipse drawable on error.
            if (uploadDialog != null && uploadDialog.isShowing()) {

                Glide.with(this)
                        .load(uri)
                        .error(R.drawable.ellipse)
                        .override(200, 200)
                        .into(documentImageView);

            }


        } catch (IOException e) {
            Logger.handleException("RegisterActivity", e);
        }
    }

    private void handleUploadResponse(String response) {
        try {
            // The picked image path is cleared before parsing, so even a failed reply leaves no
            // stale image for the next upload.
            documentImageData = "";
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean("success")) {

                // The server returns a relative picture path, which is prefixed with the service
                // base address before it is stored on the selected entry.
                documentList.get(selectedPosition).setDocumentPicture("https://rides.example/" + obj.getString("document_picture"));
                documentList.get(selectedPosition).setUploaded(obj.getInt("is_uploaded"));

                if (!TextUtils.isEmpty(obj.optString("expired_date"))) {
                    // The shared utcDateTimeFormat is switched to UTC before parsing the server date. The
                    // change persists, so later formatting with utcDateTimeFormat, as when a date is
                    // picked, also uses UTC.
                    responseParser.utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The server's UTC date string is parsed and reformatted in the display format
                    // that the list and the upload dialog show.
                    documentList.get(selectedPosition).setExpiredDate(responseParser.dateFormat.format(responseParser.utcDateTimeFormat.parse(obj.getString("expired_date"))));

                } else documentList.get(selectedPosition).setExpiredDate("");


                // A missing or empty unique_code clears the stored code instead of keeping the old
                // one.
                if (!TextUtils.isEmpty(obj.optString("unique_code")))
                    documentList.get(selectedPosition).setUniqueCode(obj.getString("unique_code"));
                else documentList.get(selectedPosition).setUniqueCode("");

                documentAdapter.notifyDataSetChanged();

                // The server's overall upload flag is kept in the session; the submit button reads
                // it to decide whether the user may continue.
                userSession.putDocumentUploaded(obj.getInt("is_document_uploaded"));
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException | ParseException e) {
            DialogUtils.removeProgressDialog();
            Logger.handleException("DOCUMENT_ACTIVITY", e);
        }
    }

    private void handlePickResult(Intent data) {
        if (data != null) {
            picUri = data.getData();
            documentImageData = fileHelper.getPathFromUri(picUri);
            showImagePreview(picUri);
        }
    }

    private void handleDocumentsResponse(String response) {
        // On a failed parse only the progress dialog is removed, and the list stays as it was.
        if (responseParser.parseDocuments(response, documentList)) {

            // An empty document list means nothing is required, so the session is marked as
            // uploaded and the user goes straight to the main drawer.
            if (documentList.size() == 0) {
                userSession.putDocumentUploaded(1);
                openMainDrawer();
            } else {
                documentAdapter.notifyDataSetChanged();
            }

            DialogUtils.removeProgressDialog();
        } else {
            DialogUtils.removeProgressDialog();
        }


    }

    /**
     * Opening the document dialog or upload image
     *
     * @param position the selected document position.
     */
    private void openDocumentUploadDialog(int position) {
        // A tap while a dialog is already showing is ignored.
        if (uploadDialog == null || !uploadDialog.isShowing()) {

            final Document document = documentList.get(position);
            uploadDialog = new Dialog(this);
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uploadDialog.setContentView(R.layout.dialog_document_upload);
            documentImageView = (ImageView) uploadDialog.findViewById(R.id.ivDocumentImage);
            documentNumberInput = (MyFontEdittextView) uploadDialog.findViewById(R.id.etDocumentNumber);
            expireDateInput = (MyFontEdittextView) uploadDialog.findViewById(R.id.etExpireDate);
            documentNumberLayout = (TextInputLayout) uploadDialog.findViewById(R.id.tilDocumentNumber);
            documentTitleView = (MyAppTitleFontTextView) uploadDialog.findViewById(R.id.tvDocumentTitle);
            documentTitleView.setText(document.getName());
            documentImageUrl = "";
            // The stored picture of the document is remembered so submit can accept an existing
            // picture without a new one.
            documentImageUrl = document.getDocumentPicture();
            // A dialog cancelled earlier leaves no picked image or date to this one.
            documentImageData = "";
            expiryDate = "";
            Glide.with(this)
                    .load(document.getDocumentPicture())
                    .dontAnimate()
                    .error(R.drawable.ellipse)
                    .override(200, 200)
                    .placeholder(R.drawable.ellipse)
                    .into(documentImageView);

            // The expiry and number fields stay hidden unless the document requires them, and they
            // are prefilled from its stored values.
            if (document.isExpiryDateRequired()) {
                expireDateInput.setVisibility(View.VISIBLE);
                expireDateInput.setText(document.getExpiryDate());
                expiryDate = document.getExpiryDate();
            }

            if (document.isIdNumberRequired()) {
                documentNumberLayout.setVisibility(View.VISIBLE);
                documentNumberInput.setText(document.getUniqueCode());
            }

            uploadDialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run in order (expiry date, then number, then picture) and only the
                    // first failure is shown as a toast.
                    if (TextUtils.isEmpty(expiryDate)
                            && document.isExpiryDateRequired()) {
                        DialogUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date),
                                DocumentActivity.this);
                    } else if (TextUtils.isEmpty(documentNumberInput.getText().toString().trim())
                            && document.isIdNumberRequired()) {
                        DialogUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_unique_code),
                                DocumentActivity.this);
                    } else if (TextUtils.isEmpty(documentImageData) && documentImageUrl.equals("https://rides.example/")) {
                        DialogUtils.showToast(getResources().getString(R.string.msg_plz_select_document_image),
                                DocumentActivity.this);
                    } else {
                        // The dialog is dismissed before the upload starts; the number is sent
                        // untrimmed, although the emptiness check trims it.
                        uploadDialog.dismiss();
                        uploadDocument(expiryDate, documentNumberInput.getText().toString(), document.getId());
                        expiryDate = "";
                    }

                }
            });

            uploadDialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadDialog.dismiss();
                }
            });

            documentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPictureChooserDialog();
                }
            });


            expireDateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExpiryDatePicker();
                }
            });

            // The dialog is stretched to full screen width, and setCancelable(false) means only
            // the cancel or submit buttons close it.
            WindowManager.LayoutParams params = uploadDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            uploadDialog.getWindow().setAttributes(params);
            uploadDialog.setCancelable(false);
            uploadDialog.show();
        }
    }


    private void handleLogoutResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                DialogUtils.removeProgressDialog();
                DialogUtils.showMessageToast(object.getString("message"), this);
                // Navigation to the main screen happens before the stored session token is
                // cleared.
                openMain();
                userSession.putSessionToken(null);
            } else {
                DialogUtils.removeProgressDialog();
                // On failure the error code from the reply is passed to the error toast and the
                // user stays on this screen.
                DialogUtils.showErrorToast(object.getString("error_code"), this);
            }
        } catch (JSONException e) {
            Logger.handleException("MainDrawerActivity", e);
        }
    }



    private void showSettingsPermissionDialog(final int requestCode) {

        // This shares the permissionDialog field with the rationale dialog, so only one of the two
        // can be showing at a time.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps),
                    getResources().getString(R.string.text_settings)) {
                @Override
                public void onEnable() {
                    dismissPermissionDialog();
                    // Returning from settings arrives in onActivityResult with request code 3,
                    // which runs the permission check in showPictureChooserDialog again.
                    startActivityForResult(appSettingsIntent(), requestCode);
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    // Declining here closes this activity and the activities below it in the same
                    // task.
                    DocumentActivity.this.finishAffinity();
                }
            };

            permissionDialog.show();
        }

    }


    /**
     * Show dialog with some options.
     */
    protected void showPictureChooserDialog() {


        // Both permissions are requested under code 3, and the chooser opens only on the else
        // branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 3);

        } else {

            // The chooser dismisses itself before launching either source; the camera result comes
            // back with code 5 and the gallery result with code 4.
            imageSourceDialog = new PictureChooserDialog(this) {
                @Override
                public void onCameraSelected() {
                    imageSourceDialog.dismiss();
                    try {
                        // A failure to start the camera is only printed and the dialog is already
                        // gone, so the user sees nothing happen.
                        imagePicker.takePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onGallerySelected() {
                    imageSourceDialog.dismiss();
                    openGalleryPicker();
                }
            };
            imageSourceDialog.show();
        }

    }

    /**
     * Showing the logout dialog.
     */
    protected void showLogoutDialog() {
        // Yes hands logout to the base activity; its reply is handled under request code 8 in
        // onResponse.
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onYes() {
                logoutDialog.dismiss();
                logout(DocumentActivity.this);

            }

            @Override
            public void onNo() {
                logoutDialog.dismiss();
            }
        };
        logoutDialog.show();

    }


    @Override
    public void onResponse(String response, int requestCode) {

        // Empty replies are dropped without reaching any handler.
        if (!TextUtils.isEmpty(response)) {

            switch (requestCode) {

                case 52:
                    Logger.log("GET_USER_DOCUMENT", response);
                    handleDocumentsResponse(response);
                    break;

                case 53:
                    Logger.log("UPLOAD_USER_DOCUMENT", response);
                    handleUploadResponse(response);
                    break;
                case 8:

                    Logger.log("LOG_OUT", response);

                    handleLogoutResponse(response);
                    break;
            }

        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onLocationProvidersChanged(boolean isEnabled) {

        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }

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
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 4:// GALLERY_PICTURE
                handlePickResult(data);
                break;
            // Code 5 is the take-photo request code set on the camera builder in onCreate.
            case 5: {
                // Request code 5 builds a file URI from the camera's output path once the capture succeeded.
                if (resultCode == RESULT_OK) handleImageUri(Uri.fromFile(new File(imagePicker.getCameraBitmapPath())));
                break;
            }
            // Code 3 is both the permission request code and the settings request code, so
            // returning from settings checks permissions again.
            case 3:
                showPictureChooserDialog();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Opened from the drawer, back returns to the drawer with a slide animation; opened on its
        // own, back offers to log out instead.
        if (isOpenedFromDrawer) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else showLogoutDialog();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnSubmitDocument:
                // The user may continue only when the session flag equals 1; it is set from the
                // upload reply or when the server lists no documents.
                if (userSession.getIsDocumentUploaded() == 1) {
                    openMainDrawer();
                } else DialogUtils.showToast(getResources().getString(R.string.msg_upload_all_document), this);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        initToolbar();
        setTitle(getResources().getString(R.string.text_Document));
        submitButton = (MyFontButton) findViewById(R.id.btnSubmitDocument);
        submitButton.setOnClickListener(this);

        fileHelper = new FileHelper(this);

        // The camera helper is built once, with its file name fixed from the current time at
        // creation, JPEG format, 75 compression and 1000 pixel height.
        imagePicker = new com.mindorks.paracamera.Camera.Builder().resetToCorrectOrientation(true).setTakePhotoRequestCode(5)
                .setDirectory("pics").setName("doc_" + System.currentTimeMillis()).setImageFormat("jpeg").setCompression(75).setImageHeight(1000)
                .build(this);

        setupDocumentList();
        // The list and adapter must exist before the fetch, because the reply fills documentList
        // and notifies documentAdapter.
        fetchDocuments();

        if (getIntent() != null && getIntent().getExtras() != null)
            isOpenedFromDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            case 3: {
                handlePermissionResult(grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // picUri is saved in onSaveInstanceState and restored here, so a recreated activity keeps
        // the last gallery URI.
        picUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are registered on every resume, so approval and connectivity callbacks
        // reach this screen while it is in front.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected boolean isInputValid() {
        return false;
    }

    @Override
    public void onNavigateBack() {
        // The toolbar back action follows the same drawer or logout rule as the system back
        // button.
        onBackPressed();
    }

}
