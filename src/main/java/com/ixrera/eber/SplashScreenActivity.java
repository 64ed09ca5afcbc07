/*
 * Entry screen that starts crash reporting, shows the logo, and loads app settings from the server
 * before deciding where to go. When connected, fetchAppKeys sends a request whose reply arrives in
 * onResponse under code 39. Once parseAppSettings accepts that reply, the server's version string
 * is compared with the installed one. An outdated app gets an update dialog, which may be forced;
 * otherwise a stored session token leads to openMainDrawer and no token leads to openMain.
 * Regaining connectivity or location providers starts the settings request again, so the screen
 * can move on after a failed start.
 */
package com.ixrera.eber;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.fabric.sdk.android.Fabric;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.ixrera.R;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {

    private ImageView logoView;

    private void checkInternetAndFetchAppKeys() {
        // Without a connection only the internet dialog is shown. Nothing is requested until
        // onConnectivityChanged reports a connection.
        if (!DialogUtils.isInternetConnected(this)) {
            showInternetDialog();
        } else {
            dismissGpsDialog();
            dismissInternetDialog();
            fetchAppKeys(this);
        }
    }

    /**
     * Compares dot-separated versions part by part from the left, and the first part that differs
     * decides. Server "1.3.0" against installed "1.2.9" gives 1 equals 1, then 3 > 2, so true;
     * server "1.2" against "1.3" returns false at the second part. Identical strings return false.
     * Strings with a different number of parts skip the loop and count as needing an update, so
     * "1.2" against "1.2.0" returns true.
     */
    private boolean isUpdateRequired(String newVersion) {
        boolean isNewVersion = true;

        String[] serverVersion = newVersion.split("\\.");
        String[] currentVersion = getAppVersion().split("\\.");
        int size = serverVersion.length;

        if (size == currentVersion.length) {

            for (int index = 0; index < size; index++) {

                double serverValue = Double.valueOf(serverVersion[index]);
                double currentValue = Double.valueOf(currentVersion[index]);

                if (serverValue > currentValue) {
                    return true;
                } else if (!Integer.valueOf(serverVersion[index]).equals(Integer.valueOf(currentVersion[index]))) {
                    return false;
                }
            }

            isNewVersion = false;
        }
        return isNewVersion;
    }

    private void showUpdateDialog(final boolean isForceUpdate) {

        // The label passed last reads exit for a forced update and not now otherwise, matching the
        // two branches of onNo.
        String positiveText = isForceUpdate ?
                getResources().getString(R.string.text_exit_caps) : getResources().getString(R.string.text_not_now);

        new ConfirmDialog(this, getResources().getString(R.string.text_update_app),
                getResources().getString(R.string.meg_update_app), getResources().getString(R.string.text_update),
                positiveText) {
            @Override public void onYes() {

                String appPackageName = getPackageName();
                // The market URI opens the store app. If no activity handles it, the same listing
                // is opened as a web page instead.
                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                            ".google.com/store/apps/details?id=" + appPackageName)));

                }

                dismiss();
                // The app's activities are finished once the store is opened, whether or not an
                // update then happens.
                finishAffinity();
            }

            @Override public void onNo() {
                dismiss();

                // A forced update leaves no way into the app. Otherwise routing is the same as
                // when no update is needed.
                if (isForceUpdate) {
                    finishAffinity();
                } else {

                    if (!TextUtils.isEmpty(userSession.getSessionToken())) {
                        openMainDrawer();
                    } else {
                        openMain();
                    }

                }
            }
        }.show();

    }

    @Override public void onResponse(String response, int apiCode) {
        if (!TextUtils.isEmpty(response)) {

            switch (apiCode) {
                case 39:
                    Logger.log("GET_APP_KEYS", response);

                    // Routing happens only when parseAppSettings accepts the reply; otherwise the
                    // splash stays on screen.
                    if (responseParser.parseAppSettings(response)) {

                        try {
                            JSONObject obj = new JSONObject(response);

                            // optString gives an empty string when the key is missing. That splits
                            // into one part, so it counts as needing an update whenever the
                            // installed version has more than one part.
                            String playStoreVersion = obj.optString("android_user_app_version_code");
                            if (isUpdateRequired(playStoreVersion)) {
                                showUpdateDialog(obj.getBoolean("android_user_app_force_update"));
                            } else if (!TextUtils.isEmpty(userSession.getSessionToken())) {
                                openMainDrawer();
                            } else {
                                openMain();
                            }

                        } catch (JSONException e) {
                            Logger.handleException(tag, e);
                        }
                    }

                    break;
            }

        }
    }

    @Override public void onNavigateBack() {

    }

    @Override protected boolean isInputValid() {
        return false;
    }

    @Override public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
            fetchAppKeys(this);
        } else {
            showInternetDialog();
        }
    }

    @Override public void onLocationProvidersChanged(boolean isEnabled) {
        if (isEnabled) {
            dismissGpsDialog();
            fetchAppKeys(this);
        } else {
            showGpsDialog();
        }
    }

    @Override public void onClientApproved() {
        handleAdminApproved();
    }

    @Override public void onClientDeclined() {
        handleAdminNotApproved();
    }

    @Override public void onClick(View view) {

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started first, before the layout and the settings request.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);

        logoView = (ImageView) findViewById(R.id.splashLogo);

        Glide.with(this).load(R.drawable.ic_new_zeppon_logo_png).into(logoView);

        checkInternetAndFetchAppKeys();
    }

    @Override protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

}
