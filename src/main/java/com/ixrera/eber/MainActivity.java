/*
 * Start screen that offers sign-in, registration and a language choice, and shows the app version.
 * onCreate binds the views, checks for Google Play services and, on Xiaomi devices, shows a
 * one-time prompt that leads to the auto-start settings. Choosing a different language stores it,
 * finishes every activity in the task and reopens the splash screen. onResume registers listeners
 * and then clicks the sign-in view itself.
 */
package com.ixrera.eber;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixrera.R;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.LanguageDialog;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.utils.Logger;

public class MainActivity extends BaseActivity {


    private MyFontTextView signInText;
    private MyFontTextView registerText;
    private MyFontTextView versionText;

    private LanguageDialog languageDialog;

    /**
     * Google Play Service Availability
     * If Playservice is not available it will through dialog otherwise it will finish application
     */
    private boolean checkPlayServices() {

        // Returns false when services are missing. A fixable error shows Google's resolution
        // dialog with request code 12; otherwise the activity finishes.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status, 12).show();
            }
            else {
                Logger.log("Google Paly Service", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void showLanguageDialog() {
        if (languageDialog == null || !languageDialog.isShowing()) {
            languageDialog = new LanguageDialog(this) {
                @Override
                public void onLanguageSelected(String languageName, String languageCode) {

                    //Only If Language Changed
                    if (!TextUtils.equals(userSession.getLanguageCode(), languageCode)) {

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

    private void showXiaomiPermissionDialog(boolean isShowAutoStartDialog) {
        // Shown only on Xiaomi devices and only while the stored flag is set. The flag is cleared
        // right after showing, so the prompt appears once.
        if (TextUtils.equals(Build.MANUFACTURER, "Xiaomi") && isShowAutoStartDialog) {
            EnableDisableDialog dialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_enable_notification_permission),
                    getString(R.string.text_done), getString(R.string.text_done)) {
                @Override
                public void onEnable() {
                    dismiss();
                    Intent intent = new Intent();
                    // Explicit component for the MIUI auto-start management screen.
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    startActivity(intent);
                }

                @Override
                public void onDisable() {

                }
            };
            // Both buttons carry the same label, so the disable button is hidden and only onEnable
            // can be reached.
            dialog.findViewById(R.id.btnDisable).setVisibility(View.GONE);
            dialog.show();

            userSession.putShowAutoStartDialog(false);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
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
    }

    @Override
    public void onClick(View view) {
        // The register, sign-in and change-language views share this listener and are told apart
        // by view id.
        switch (view.getId()) {
            case R.id.tvRegister: {
                openRegister();
                break;
            }

            case R.id.tvSingIn: {
                openSignIn();
                break;
            }

            case R.id.tvChangeLanguage: {
                showLanguageDialog();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        versionText = (MyFontTextView) findViewById(R.id.tvVersion);
        signInText = (MyFontTextView) findViewById(R.id.tvSingIn);
        registerText = (MyFontTextView) findViewById(R.id.tvRegister);

        registerText.setOnClickListener(this);
        findViewById(R.id.tvChangeLanguage).setOnClickListener(this);
        signInText.setOnClickListener(this);

        checkPlayServices();
        showXiaomiPermissionDialog(userSession.isShowAutoStartDialog());

        versionText.setText(getResources().getString(R.string.text_version) + " " + getAppVersion());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);

        // Every resume triggers the sign-in click, so openSignIn runs as soon as this screen comes
        // to the front.
        signInText.performClick();
    }
}
