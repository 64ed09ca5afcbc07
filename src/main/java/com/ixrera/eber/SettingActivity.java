/*
 * Settings screen for three sound switches, the saved home and work addresses, the display
 * language and the app version. Switch changes go straight into the user session through
 * onCheckedChanged. Addresses are added through a FavAddressDialog whose onAddressSaved updates
 * the matching row. They are removed through deleteAddress, which sends blanks to the server under
 * request code 59 and records in isHomeAddress which row to clear when onResponse hands the reply
 * to handleDeleteAddressResponse. The language dialog stores a newly picked code in the session
 * and starts again from the splash screen, while showCurrentLanguage shows the name of the code
 * already stored.
 */
package com.ixrera.eber;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixrera.R;
import com.ixrera.eber.components.FavAddressDialog;
import com.ixrera.eber.components.LanguageDialog;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Package-private switches, each tied to one sound flag in the user session.
     */
    SwitchCompat tripStatusSwitch, driverArrivedSwitch, pushNotificationSwitch;
    private MyFontTextView versionView, languageView;
    private LinearLayout homeLayout, workLayout;
    private MyFontTextView homeDeleteView, workDeleteView, homeAddressView, workAddressView;
    /**
     * Set by deleteAddress and read by handleDeleteAddressResponse. A second delete started before
     * the first reply arrives overwrites it, so a reply clears whichever row was requested last.
     */
    private boolean isHomeAddress;
    /**
     * Kept so that a tap while a dialog is showing does not open another one. dismissAddressDialog
     * resets it to null.
     */
    private FavAddressDialog addressDialog;
    private LanguageDialog languageDialog;

    /**
     * A row is filled only when its full address is non-empty; it then shows the short form and
     * reveals its delete control. Otherwise the row keeps its layout text and delete visibility.
     */
    private void showFavouriteAddresses() {
        if (!TextUtils.isEmpty(localStore.getHomeAddress())) {
            homeAddressView.setText(localStore.getHomeShortAddress());
            homeDeleteView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(localStore.getWorkAddress())) {
            workAddressView.setText(localStore.getWorkShortAddress());
            workDeleteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses and clears the field only when the dialog is actually showing.
     */
    private void dismissAddressDialog() {
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.dismiss();
            addressDialog = null;
        }
    }

    private void showLanguageDialog() {
        // A new dialog is built each time unless one is already on screen.
        if (null == languageDialog || !languageDialog.isShowing()) {

            languageDialog = new LanguageDialog(this) {
                @Override
                public void onLanguageSelected(String languageName, String languageCode) {

                    languageView.setText(languageName);

                    // Choosing the language already in use only updates the label and closes the
                    // dialog. A different code is saved, every activity in the task is finished
                    // and the splash screen is opened.
                    if (!TextUtils.equals(userSession.getLanguageCode(), languageCode)) {
                        Logger.log(tag, languageCode);
                        userSession.putLanguageCode(languageCode);
                        finishAffinity();
                        openSplash();
                    }
                    dismiss();
                }
            };
            languageDialog.show();
        }
    }

    private void showCurrentLanguage() {
        // language_code and language_name are parallel arrays, so index i of one names the entry
        // at index i of the other. For example, if the stored code matches the third entry of
        // language_code, the label shows the third entry of language_name. With no match, the
        // label keeps its layout text.
        final TypedArray languages = getResources().obtainTypedArray(R.array.language_code);
        final TypedArray languagesName = getResources().obtainTypedArray(R.array.language_name);

        int size = languages.length();
        for (int index = 0; index < size; index++) {
            if (TextUtils.equals(userSession.getLanguageCode(), languages.getString(index))) {
                languageView.setText(languagesName.getString(index));
                break;
            }
        }
        // TypedArray instances are recycled after use. Both are released after the loop, including
        // when it ends through the break.
        languages.recycle();
        languagesName.recycle();
    }

    private void handleDeleteAddressResponse(String response) {
        // The progress dialog from deleteAddress is removed first, whatever the reply holds.
        DialogUtils.removeProgressDialog();
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean("success")) {

                // On success the chosen row returns to its add prompt and hides its delete
                // control. The locally stored address is blanked, so showFavouriteAddresses skips
                // that row next time.
                if (isHomeAddress) {
                    homeDeleteView.setVisibility(View.GONE);
                    homeAddressView.setText(getString(R.string.text_add_home));
                    localStore.setHomeAddress("");
                } else {
                    workDeleteView.setVisibility(View.GONE);
                    workAddressView.setText(getString(R.string.text_add_work));
                    localStore.setWorkAddress("");
                }
            }
        } catch (JSONException e) {
            Logger.handleException("setting activity", e);
        }
    }

    private void showAddressDialog(final boolean isHome) {
        if (addressDialog == null || !addressDialog.isShowing()) {
            addressDialog = new FavAddressDialog(this, isHome) {
                @Override
                public void onAddressSaved(String address) {
                    if (isHome) {
                        homeAddressView.setText(address);
                        homeDeleteView.setVisibility(View.VISIBLE);
                    } else {
                        workAddressView.setText(address);
                        workDeleteView.setVisibility(View.VISIBLE);
                    }
                    dismissAddressDialog();
                }
            };
            addressDialog.show();
        }
    }

    private void deleteAddress(boolean isHomeAddress) {
        // Recorded for the reply, since handleDeleteAddressResponse has no other way to know which
        // address was deleted.
        this.isHomeAddress = isHomeAddress;
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userSession.getUserId());
            obj.accumulate("token", userSession.getSessionToken());

            // Deletion is sent as an update of one address only, with empty text and zero latitude
            // and longitude.
            if (isHomeAddress) {
                obj.accumulate("home_address", "");
                obj.accumulate("home_latitude", 0);
                obj.accumulate("home_longitude", 0);
            } else {
                obj.accumulate("work_address", "");
                obj.accumulate("work_latitude", 0);
                obj.accumulate("work_longitude", 0);
            }
            DialogUtils.showProgressDialog(this, "", false, null);
            // 59 routes the reply to handleDeleteAddressResponse in onResponse.
            new ApiRequest(this, "https://rides.example/set_home_address", obj, 59, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("Setting Activity", e);
        }
    }

    @Override
    public void onResponse(String response, int apiCode) {
        // Unlike the other handlers, this one does not check the response for emptiness.
        // handleDeleteAddressResponse removes the dialog before it parses.
        switch (apiCode) {
            case 59:
                Logger.log("DELETE_ADDRESS", response);
                handleDeleteAddressResponse(response);
                break;
        }
    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    @Override
    protected boolean isInputValid() {
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switchTripStatusSound:
                if (isChecked) {
                    userSession.setTripStatusSoundOn(true);
                } else {
                    userSession.setTripStatusSoundOn(false);
                }

                break;

            case R.id.switchDriverArrivedSound:
                if (isChecked) {
                    userSession.setDriverArrivedSoundOn(true);
                } else {
                    userSession.setDriverArrivedSoundOn(false);
                }
                break;

            case R.id.switchPushNotificationSound:
                if (isChecked) {
                    userSession.setPushNotificationSoundOn(true);
                } else {
                    userSession.setPushNotificationSoundOn(false);
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llSettingHome:
                showAddressDialog(true);
                break;
            case R.id.llSettingWork:
                showAddressDialog(false);
                break;

            case R.id.tvDeleteHome:
                deleteAddress(true);
                break;
            case R.id.tvDeleteWork:
                deleteAddress(false);
                break;
            case R.id.tvLanguage:
                showLanguageDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initToolbar();
        setTitle(getResources().getString(R.string.text_settings));

        versionView = (MyFontTextView) findViewById(R.id.tvVersion);
        tripStatusSwitch = (SwitchCompat) findViewById(R.id.switchTripStatusSound);
        driverArrivedSwitch = (SwitchCompat) findViewById(R.id.switchDriverArrivedSound);
        pushNotificationSwitch = (SwitchCompat) findViewById(R.id.switchPushNotificationSound);

        homeLayout = (LinearLayout) findViewById(R.id.llSettingHome);
        workLayout = (LinearLayout) findViewById(R.id.llSettingWork);
        homeDeleteView = (MyFontTextView) findViewById(R.id.tvDeleteHome);
        workDeleteView = (MyFontTextView) findViewById(R.id.tvDeleteWork);
        homeAddressView = (MyFontTextView) findViewById(R.id.tvSettingHome);
        workAddressView = (MyFontTextView) findViewById(R.id.tvSettingWork);
        languageView = (MyFontTextView) findViewById(R.id.tvLanguage);



        pushNotificationSwitch.setOnCheckedChangeListener(this);
        driverArrivedSwitch.setOnCheckedChangeListener(this);
        tripStatusSwitch.setOnCheckedChangeListener(this);

        workLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        homeDeleteView.setOnClickListener(this);
        workDeleteView.setOnClickListener(this);
        languageView.setOnClickListener(this);

        //check the sound status.
        tripStatusSwitch.setChecked(userSession.isTripStatusSoundOn());
        driverArrivedSwitch.setChecked(userSession.isDriverArrivedSoundOn());
        pushNotificationSwitch.setChecked(userSession.isPushNotificationSoundOn());

        versionView.setText(getAppVersion());

        // Both run after the views are found, since they write into them.
        showFavouriteAddresses();
        showCurrentLanguage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

}
