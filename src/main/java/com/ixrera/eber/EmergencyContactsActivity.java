/*
 * Shows the user's emergency contacts in a list and keeps them in step with the backend through
 * list, add, update and delete POST requests. onCreate sets up the recycler view over the contacts
 * list and fetches the list. Each request carries a request code (45, 42, 43 or 44) that
 * onResponse uses to route the reply to its handler, which edits contacts, refreshes the adapter
 * and closes the progress dialog. Adding a contact goes through the READ_CONTACTS permission, the
 * system contact picker and onActivityResult, with a rationale dialog or a settings dialog when
 * the permission is denied. Adapter callbacks record selectedPosition before a toggle or delete,
 * so the reply handler knows which entry to change.
 */
package com.ixrera.eber;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.ixrera.R;
import com.ixrera.eber.adapter.EmergencyContactAdapter;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Contact;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to add/update/delete {@link Contact}'s
 */
public class EmergencyContactsActivity extends BaseActivity {

    private MyFontButton addContactButton;
    /**
     * Created once in setupRecyclerView and handed to the adapter. The reply handlers change it in
     * place and then call notifyDataSetChanged.
     */
    private ArrayList<Contact> contacts;
    private EmergencyContactAdapter contactsAdapter;
    private RecyclerView contactsRecyclerView;
    /**
     * Holds whichever rationale or settings dialog is open. Both builders check it, so only one of
     * them shows at a time, and dismissPermissionDialog resets it to null.
     */
    private EnableDisableDialog permissionDialog;
    private MyFontTextView maxContactsText;

    /**
     * Index of the row last toggled or deleted. The adapter callbacks set it before the request
     * goes out, and handleUpdateResponse and handleDeleteResponse read it when the reply arrives.
     */
    private int selectedPosition;

    /**
     * Entry point for adding a contact, reached from the add button and on return from app
     * settings. Without READ_CONTACTS it asks for the permission with request code 5, whose answer
     * comes back in onRequestPermissionsResult. With the permission it opens the picker straight
     * away under code 10.
     */
    private void requestContactsPermissionOrPick() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS}, 5);
        } else {
            openContactPicker(10);
        }
    }

    /**
     * Posts the user id and session token. The reply comes back through onResponse under code 45
     * and is parsed into contacts by handleListResponse, which also closes the loading dialog
     * shown here.
     */
    private void fetchEmergencyContacts() {
        JSONObject details = new JSONObject();
        try {
            details.accumulate("user_id", userSession.getUserId());
            details.accumulate("token", userSession.getSessionToken());

            new ApiRequest(this, "https://backend.example/get_emergency_contact_list",
                    details, 45, this, "POST");

            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);

        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    private void setupRecyclerView() {
        contacts = new ArrayList<>();
        contacts.clear();

        // The anonymous subclass turns row events into server calls. The list itself changes only
        // when the matching reply reports success.
        contactsAdapter = new EmergencyContactAdapter(this, contacts) {
            @Override
            public void onShareToggled(int position, boolean isChecked) {

                selectedPosition = position;

                // The checkbox state becomes 1 or 0 for is_always_share_ride_detail. The name and
                // phone are sent again unchanged, together with the contact's id.
                if (isChecked) {
                    updateContact(contacts.get(position).getName(), contacts.get(position).getPhone(),
                            contacts.get(position).getId(), 1);
                } else {
                    updateContact(contacts.get(position).getName(), contacts.get(position).getPhone(),
                            contacts.get(position).getId(), 0);
                }
            }

            @Override
            public void onContactDeleted(int position) {
                selectedPosition = position;
                // The row leaves contacts only in handleDeleteResponse, after the server reports
                // success.
                deleteContact(contacts.get(position).getId());
            }
        };

        contactsRecyclerView = (RecyclerView) findViewById(R.id.rcvEmergencyContact);
        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactsRecyclerView.setAdapter(contactsAdapter);
    }

    private void showPermissionRationale() {

        // Skips building a new dialog while one is already showing.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_contacts)
                    , getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    // Retry asks again with the same code 5, so the answer returns to
                    // handlePermissionResult. Declining closes the dialog and opens the main
                    // drawer.
                    ActivityCompat.requestPermissions(EmergencyContactsActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, 5);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    openMainDrawer();
                }
            };

            permissionDialog.show();
        }
    }

    /**
     * A dialog that is not showing is left alone. Setting the field to null lets the next show
     * call build a fresh dialog.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * New contacts always start with ride-detail sharing on (1). The reply is handled under code
     * 42 by handleAddResponse.
     */
    private void addContact(String name, String phone) {
        JSONObject details = new JSONObject();
        try {
            details.accumulate("user_id", userSession.getUserId());
            details.accumulate("phone", phone);
            details.accumulate("name", name);
            details.accumulate("token", userSession.getSessionToken());
            details.accumulate("is_always_share_ride_detail", 1);

            new ApiRequest(this, "https://backend.example/add_emergency_contact",
                    details, 42, this, "POST");

            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);

        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    /**
     * The progress dialog here has an empty message and is shown before the body is built, whereas
     * the other requests show a loading message after sending. Code 43 routes the reply to
     * handleUpdateResponse.
     */
    private void updateContact(String name, String phone, String contactId, int isAlwaysShareRideDetail) {
        DialogUtils.showProgressDialog(this, "", false,
                null);
        JSONObject details = new JSONObject();
        try {
            details.accumulate("phone", phone);
            details.accumulate("name", name);
            details.accumulate("emergency_contact_detail_id", contactId);
            details.accumulate("user_id", userSession.getUserId());
            details.accumulate("token", userSession.getSessionToken());
            details.accumulate("is_always_share_ride_detail", isAlwaysShareRideDetail);

            new ApiRequest(this, "https://backend.example/update_emergency_contact",
                    details, 43, this, "POST");

        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    /**
     * The threshold is 5 contacts. At 5 or more, the add button is hidden and maxContactsText
     * shown; below that the other way round. Every path that changes the list size calls this.
     */
    private void updateAddButtonVisibility(ArrayList<Contact> contacts) {
        if (contacts.size() >= 5) {
            maxContactsText.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.GONE);
        } else {
            maxContactsText.setVisibility(View.GONE);
            addContactButton.setVisibility(View.VISIBLE);
        }
    }

    private void handlePermissionResult(int[] grantResults) {
        // Only the first result is read because only READ_CONTACTS is requested.
        // onRequestPermissionsResult has already checked that the array is not empty.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openContactPicker(10);
        }
        else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Android returns false here once the user has chosen not to be asked again. That case
            // goes to the settings dialog with code 5 instead of the rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                showPermissionRationale();
            }
            else {
                showSettingsDialog(5);
            }
        }
    }

    /**
     * On success the row at selectedPosition is removed and the add-button state is recomputed;
     * for example, going from 5 contacts to 4 shows the button again. On failure only the dialog
     * is closed.
     */
    private void handleDeleteResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                contacts.remove(selectedPosition);
                contactsAdapter.notifyDataSetChanged();
                updateAddButtonVisibility(contacts);
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    /**
     * Stores the share flag that the server sends back rather than the value that was sent. The
     * adapter is not notified here.
     */
    private void handleUpdateResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONObject emergencyContactData = jsonObject.getJSONObject("emergency_contact_data");
                contacts.get(selectedPosition).setAlwaysShareRideDetail(emergencyContactData.getInt("is_always_share_ride_detail"));
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    /**
     * Picking with the phone content type returns a phone data row. That is why onActivityResult
     * can read DISPLAY_NAME, HAS_PHONE_NUMBER and DATA1 from it.
     */
    private void openContactPicker(int requestCode) {
        Intent launchPicker =
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        launchPicker.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(launchPicker, requestCode);
    }

    /**
     * responseParser fills contacts in place. On a true result the list and the add-button state
     * are refreshed; in either case the loading dialog closes.
     */
    private void handleListResponse(String response) {
        if (responseParser.parseEmergencyContacts(response, contacts)) {
            contactsAdapter.notifyDataSetChanged();
            updateAddButtonVisibility(contacts);
            DialogUtils.removeProgressDialog();
        } else {
            DialogUtils.removeProgressDialog();
        }
    }

    /**
     * The settings screen is launched with requestCode, which is 5 here. Its return
     * re-runs the permission check in onActivityResult. Exit calls finishAffinity, which closes
     * every activity in this task.
     */
    private void showSettingsDialog(final int requestCode) {

        if (permissionDialog == null || !permissionDialog.isShowing()) {

            permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {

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
     * Builds a Contact from emergency_contact_data using the server-assigned _id, appends it and
     * refreshes the view. On failure the server's error_code is shown as an error toast.
     */
    private void handleAddResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            boolean success = jsonObject.getBoolean("success");

            if (success) {
                JSONObject emergencyContactData = jsonObject.getJSONObject("emergency_contact_data");
                Contact contact = new Contact();

                contact.setId(emergencyContactData.getString("_id"));
                contact.setPhone(emergencyContactData.getString("phone"));
                contact.setName(emergencyContactData.getString("name"));
                contact.setAlwaysShareRideDetail(emergencyContactData.getInt("is_always_share_ride_detail"));

                contacts.add(contact);
                updateAddButtonVisibility(contacts);
                contactsAdapter.notifyDataSetChanged();

                DialogUtils.removeProgressDialog();

            } else {
                DialogUtils.removeProgressDialog();
                DialogUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }
    }

    /**
     * Code 44 routes the reply to handleDeleteResponse, which removes the row at selectedPosition.
     */
    private void deleteContact(String contactId) {
        JSONObject details = new JSONObject();
        try {
            details.accumulate("emergency_contact_detail_id", contactId);
            details.accumulate("token", userSession.getSessionToken());
            details.accumulate("user_id", userSession.getUserId());
        } catch (JSONException e) {
            Logger.handleException("EmergencyContact", e);
        }

        new ApiRequest(this, "https://backend.example/delete_emergency_contact",
                details, 44, this, "POST");

        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
    }

    @Override
    public void onResponse(String response, int requestCode) {

        // Empty replies are dropped before routing. Each case matches the request code that its
        // sender passed to ApiRequest.
        if (!TextUtils.isEmpty(response)) {

            //noinspection SwitchStatementWithoutDefaultBranch
            switch (requestCode) {
                case 42: {
                    Logger.log("ADD_EMERGENCY_CONTACT", response);
                    handleAddResponse(response);
                    break;
                }

                case 45: {
                    Logger.log("GET_EMERGENCY_CONTACT_LIST", response);
                    handleListResponse(response);
                    break;
                }

                case 44: {
                    Logger.log("DELETE_EMERGENCY_CONTACT", response);
                    handleDeleteResponse(response);
                    break;
                }

                case 43: {
                    Logger.log("UPDATE_EMERGENCY_CONTACT", response);
                    handleUpdateResponse(response);
                    break;
                }
            }

        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected boolean isInputValid() {
        return false;
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 5 is the return from app settings, whatever its result code, which
        // rechecks the permission; code 10, the contact picker, needs RESULT_OK.
        if (resultCode == RESULT_OK || requestCode == 5) {
            switch (requestCode) {

                case 5: {
                    requestContactsPermissionOrPick();
                    break;
                }

                case 10: {
                    // Queries the URI returned by the picker with all columns, and each row that
                    // comes back is handled on its own.
                    Uri contactData = data.getData();
                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

                            // HAS_PHONE_NUMBER arrives as a numeric string. Zero means the picked
                            // contact has no number, so a toast is shown and no request is made.
                            if (Integer.parseInt(hasPhoneNumber) > 0) {
                                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                                // Removes every '-' and ' ', so for example "98-76 54" becomes
                                // "987654". Passes after the first find nothing left to replace.
                                for (int i = 0; i < phoneNumber.length(); i++) {
                                    phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
                                }

                                // Each row that has a number sends its own add request.
                                addContact(name, phoneNumber);
                            } else {
                                DialogUtils.showToast(getResources().getString(R.string.msg_selected_contact_is_empty), this);
                            }
                        }
                    }
                    cursor.close();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide transition as the activity closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // Only the add button registers this listener, so any click starts the add flow.
        requestContactsPermissionOrPick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contacts);
        initToolbar();

        setTitle(getResources().getString(R.string.text_emergency_contact));

        // Views are bound before setupRecyclerView and fetchEmergencyContacts, because the list
        // reply handler changes maxContactsText and addContactButton.
        addContactButton = (MyFontButton) findViewById(R.id.btnAddContact);
        maxContactsText = (MyFontTextView) findViewById(R.id.tvMaxContacts);
        addContactButton.setOnClickListener(this);
        setupRecyclerView();
        fetchEmergencyContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request can deliver an empty array, so it is skipped before
        // handlePermissionResult reads index 0.
        if (grantResults.length > 0) {
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (requestCode) {
                case 5: {
                    handlePermissionResult(grantResults);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on every resume, so approval and connectivity events
        // reach this screen while it is in front.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }
}
