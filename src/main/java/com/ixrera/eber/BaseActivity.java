/*
 * Shared base for the app's screens. onCreate colours the status bar, starts Crashlytics, gets the
 * singleton parser, state, store and preferences objects, tags crash reports with the signed-in
 * user and caps the font scale, in that order. A subclass must call initToolbar after setting its
 * layout before it uses the title, button or icon helpers, because those read views found there.
 * The admin-review, GPS and internet dialogs are kept to one open instance each and are dropped
 * when dismissed. Logout posts request code 8, shows a progress dialog, and handleLogoutReply
 * removes that dialog when the reply arrives.
 */
package com.ixrera.eber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.ixrera.R;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.FontTextViewAvenirBlack;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.NotificationDialog;
import com.ixrera.eber.models.AppState;
import com.ixrera.eber.models.LocalStore;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.network.ResponseParser;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LocaleHelper;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, admin-approval, connectivity and API callback interfaces so each subclass
 * can register itself as the listener; the default onResponse here handles only the logout reply.
 */
public abstract class  BaseActivity extends AppCompatActivity
    implements View.OnClickListener,
        AdminApprovedReceiver.AdminApprovedListener,
        ConnectivityReceiver.ConnectivityListener,
        ApiCallback {

    public FontTextViewAvenirBlack tvTitle;
    public MyFontButton btnToolbar;

    public AppPreferences userSession;

    public ResponseParser responseParser;
    public AppState dataManager;
    public LocalStore localStore;
    /**
     * Taken from the runtime class, so in a subclass it holds that subclass's simple name, for
     * example "TripHistoryActivity".
     */
    public String tag = getClass().getSimpleName();
    protected Toolbar toolbar;
    protected android.support.v7.app.ActionBar actionBar;
    private ImageView ivToolbarIcon;
    /**
     * Each dialog field holds the instance currently shown, or null once it has been dismissed
     * through its dismiss helper.
     */
    private ConfirmDialog exitDialog;
    private ConfirmDialog adminAlertDialog;
    private EnableDisableDialog gpsDialog;
    private EnableDisableDialog internetDialog;


    /* to log crash information in crashliotics*/
    private void initCrashlyticsUser() {
        // initCrashlyticsUser is only called from onCreate after userSession is assigned; the
        // guard skips tagging if the preferences object is missing.
        if (this.userSession != null) {
            com.crashlytics.android.Crashlytics.setUserIdentifier(this.userSession.getUserId());
            com.crashlytics.android.Crashlytics.setUserEmail(this.userSession.getEmail());
            // First and last name are joined with one space, so an empty last name leaves a
            // trailing space.
            com.crashlytics.android.Crashlytics.setUserName(this.userSession.getFirstName() + " " + this.userSession.getLastName());
        }
    }

    @SuppressWarnings("SameParameterValue")
    @TargetApi(21)
    private void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's bar.
        // The translucent flag must be cleared and the system-bar-background flag added, or the
        // colour is not drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }


    protected void dismissGpsDialog() {
        // Setting the field to null after dismissing lets the next show call build a fresh dialog;
        // a field whose dialog is not showing is left as it is.
        if (this.gpsDialog != null && this.gpsDialog.isShowing()) {
            this.gpsDialog.dismiss();
            this.gpsDialog = null;
        }
    }

    protected void dismissInternetDialog() {
        if (this.internetDialog != null && this.internetDialog.isShowing()) {
            this.internetDialog.dismiss();
            this.internetDialog = null;
        }
    }


    public void closeAdminAlertDialog() {
        if (this.adminAlertDialog != null && this.adminAlertDialog.isShowing()) {
            this.adminAlertDialog.dismiss();
            this.adminAlertDialog = null;
        }
    }

    /**
     * Called when the receiver reports approval: the stored flag is updated, any review alert is
     * closed, and the user is sent to the drawer screen.
     */
    public void handleAdminApproved() {
        // 1 marks approved; handleAdminNotApproved stores 0.
        userSession.putApproved(1);
        closeAdminAlertDialog();
        openMainDrawer();
    }

    public void handleAdminNotApproved() {
        // Stores the not-approved flag, then shows the review alert, which does nothing if that
        // alert is already open.
        userSession.putApproved(0);
        showAdminAlertDialog();
    }


    /**
     * App current version Name  like (1.0 ,1.2  )
     */
    protected String getAppVersion() {
        // Stays null if the package lookup fails, so callers must handle a null version name.
        String versionName = null;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.handleException(BaseActivity.class.getName(), e);
        }
        return versionName;
    }

    /**
     * Builds a "package:" URI for this app, which makes the details-settings action open this
     * app's own system settings page.
     */
    protected Intent appSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    protected void openPayment() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // The payment screen is told it was not opened from inside the drawer.
        intent.putExtra("is_click_inside_drawer", false);
        // CLEAR_TOP removes any activities above an existing instance of the target, so repeated
        // navigation does not stack copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openSplash() {
        startActivity(new Intent(this, SplashScreenActivity.class));
    }

    protected void openMainDrawer() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openReferral() {
        Intent intent = new Intent(this, ReferralEnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openSignIn() {
        Intent in = new Intent(this, SignInActivity.class);
        startActivity(in);
        // Sign-in slides in from the left, the opposite of the forward transitions, so it reads as
        // a move back.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void openRegister() {
        Intent in = new Intent(this, RegisterActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // finishAffinity closes this and every activity below it in the same affinity, so Back
        // cannot return to screens from the previous session.
        finishAffinity();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Subclass hook for checking form input; screens without a form return a fixed value.
     */
    protected abstract boolean isInputValid();

    /**
     * Called by the toolbar's navigation click listener set in initToolbar.
     */
    public abstract void onNavigateBack();

    public void sendEmailToAdmin() {

        // The mailto URI carries the admin address from preferences plus a fixed subject and body
        // as query parameters.
        Uri email = Uri.parse("mailto:" + userSession.getAdminEmail() + "?subject=Request to Admin " + "&body=Hello sir");
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, email);

        // The intent is limited to one mail app package; resolveActivity returns null when that
        // app is absent, and then a message dialog is shown instead.
        emailIntent.setPackage("com.google.android.gm");
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            DialogUtils.showMessageDialog(this.getResources().getString(R.string.msg_google_mail_app_not_installed), this);
        }


    }

    public void showAdminAlertDialog() {
        // A new alert is built only when none is showing, so repeated not-approved events do not
        // stack dialogs.
        if (adminAlertDialog == null || !adminAlertDialog.isShowing()) {
            adminAlertDialog = new ConfirmDialog(this,
                    getString(R.string.text_admin_alert), getString(R.string.msg_under_review), getString(R.string.text_email),
                    getString(R.string.text_logout)) {
                @Override
                public void onYes() {
                    // The alert stays open after the email intent starts, so the user still sees
                    // it on return.
                    sendEmailToAdmin();
                }

                @Override
                public void onNo() {
                    closeAdminAlertDialog();
                    // The logout result comes back to this class's own handling of code 8,
                    // which each screen's onResponse would otherwise take in its place.
                    logout(new ApiCallback() {
                        @Override
                        public void onResponse(String response, int code) {
                            handleLogoutReply(response, code);
                        }
                    });
                }
            };
            adminAlertDialog.show();
        }
    }

    protected void showExitDialog(final Activity activity) {

        // Unlike the other dialogs, a new exit dialog is built on every call without checking for
        // one already open.
        exitDialog = new ConfirmDialog(this, getString(R.string.text_exit_caps), getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes),
                getString(R.string.text_no)) {
            @Override
            public void onYes() {
                exitDialog.dismiss();
                // Finishes the given activity together with the activities below it in the same
                // affinity.
                activity.finishAffinity();
            }

            @Override
            public void onNo() {
                exitDialog.dismiss();
            }
        };
        exitDialog.show();
    }

    public void fixFontScale(Configuration c) {// to fix the font scale
        // Only enlarged scales are clamped; a scale of 1.0 or below is left as it is.
        if (c.fontScale > 1.0f) {
            c.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // With fontScale clamped to 1.0 and density 2.0, scaledDensity becomes 2.0, so sp
            // sizes render like dp sizes.
            metrics.scaledDensity = c.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(c, metrics);
        }
    }



    /**
     * show an icon on the toolbar in place of the toolbar button
     * */
    public void showToolbarIcon(Drawable icon, View.OnClickListener clickListener) {
        // The icon and the text button share one toolbar slot; showing one hides the other.
        btnToolbar.setVisibility(View.GONE);
        ivToolbarIcon.setVisibility(View.VISIBLE);
        ivToolbarIcon.setImageDrawable(icon);
        ivToolbarIcon.setOnClickListener(clickListener);

    }

    /**
     * Replaces whatever fragment is in contain_frame. The tag both names the back-stack entry and
     * lets the fragment be found later; without the back stack, Back leaves the screen instead of
     * returning to the previous fragment.
     */
    public void showFragment(Fragment fragment, boolean isAddToBackStack, boolean isShowAnimation, String tag) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (isShowAnimation)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        if (isAddToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.replace(R.id.contain_frame, fragment, tag);
        transaction.commit();
    }

    public void setAdminApprovedListener(AdminApprovedReceiver.AdminApprovedListener listener) {
        // The receiver keeps one static listener, so the most recent caller receives every event;
        // subclasses register again in onResume to become the current one.
        AdminApprovedReceiver.listener = listener;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.listener = listener;
    }


    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * An overload taking String, not an override of Activity.setTitle. It hides both the toolbar
     * button and the icon, so a screen calls it before showToolbarIcon or setActionButton.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
        btnToolbar.setVisibility(View.GONE);
        ivToolbarIcon.setVisibility(View.GONE);
    }


    protected void fetchAppKeys(ApiCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // Posts an empty JSON body under request code 39, and the reply goes to the given
        // callback.
        new ApiRequest(this, "https://api.example/getappkeys", jsonObject, 39, callback, "POST");
    }

    @Override
    public void onResponse(String responseMess, int from) {
        // Screens that do not override onResponse still get the logout reply handled here.
        handleLogoutReply(responseMess, from);
    }

    private void handleLogoutReply(String responseMess, int from) {
        // Empty replies are ignored, and the progress dialog shown by logout stays up.
        if (!TextUtils.isEmpty(responseMess)) {
            switch (from) {
                case 8:
                    Logger.log("LOG_OUT", responseMess);
                    try {
                        JSONObject jsonObject = new JSONObject(responseMess);
                        if (jsonObject.getBoolean("success")) {
                            DialogUtils.removeProgressDialog();
                            DialogUtils.showSuccessDialog(jsonObject.getString("message"), this);
                            // The session token is cleared before openMain, so the main screen
                            // starts signed out.
                            userSession.putSessionToken(null);
                            openMain();

                        } else {
                            DialogUtils.removeProgressDialog();
                            // On failure the server's error_code string is passed to the error
                            // dialog.
                            DialogUtils.showErrorDialog(jsonObject.getString("error_code"), this);
                        }
                    } catch (JSONException e) {
                        // A malformed reply still removes the progress dialog so the screen is not
                        // left blocked.
                        DialogUtils.removeProgressDialog();
                        Logger.handleException(MainDrawerActivity.class.getSimpleName(), e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * this method is use to set name of  toolbar button and its click event
     **/

    public void setActionButton(String buttonText, View.OnClickListener clickListener) {
        ivToolbarIcon.setVisibility(View.GONE);
        btnToolbar.setVisibility(View.VISIBLE);

        btnToolbar.setOnClickListener(clickListener);
        btnToolbar.setText(buttonText);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the userSession field is not yet set and the language is read
        // through the new base context. Wrapping the base context makes resources resolve in the
        // saved language.
        Logger.log(tag, AppPreferences.getInstance(newBase).getLanguageCode());
        super.attachBaseContext(LocaleHelper.setLocale(newBase, AppPreferences.getInstance(newBase).getLanguageCode()));
    }

    public void showDemoDialog(Activity activity) {

        // The notification dialog dismisses itself when its close action fires.
        new NotificationDialog(activity, getString(R.string.text_demo2)) {
            @Override
            public void onClose() {
                dismiss();
            }
        }.show();
    }

    public void logout(ApiCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The server identifies the session by the user id and token held in preferences.
            jsonObject.accumulate("user_id", userSession.getUserId());
            jsonObject.accumulate("token", userSession.getSessionToken());
        } catch (JSONException e) {
            Logger.handleException("MainDrawerActivity", e);
        }
        // Request code 8 matches the case in handleLogoutReply, and the progress dialog shown next
        // is removed there.
        new ApiRequest(this, "https://api.example/logout", jsonObject, 8, callback, "POST");
        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_log_out), false, null);
    }

    public void setToolbarAlpha(int alpha) {

        // Alpha ranges from 0, fully transparent, to 255, fully opaque, and applies only to the
        // toolbar's background drawable.
        toolbar.getBackground().setAlpha(alpha);


    }

    protected void initToolbar() {

        // Must run after setContentView, since the toolbar and its child views are looked up in
        // the current layout.
        toolbar = (Toolbar) findViewById(R.id.appToolbar);
        tvTitle = (FontTextViewAvenirBlack) toolbar.findViewById(R.id.tvToolbarTitle);
        ivToolbarIcon = (ImageView) toolbar.findViewById(R.id.ivToolbarIcon);
        btnToolbar = (MyFontButton) toolbar.findViewById(R.id.btnToolBar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar's own title is hidden because tvTitle shows the title instead.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starts fully opaque, whatever alpha the background drawable had before.
        setToolbarAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subclasses decide what the toolbar's up arrow does through onNavigateBack.
                onNavigateBack();
            }
        });
    }

    public void setToolbarBlack() {

        toolbar.setBackgroundColor(this.getResources().getColor(R.color.color_black));

    }

    /*
     * Create the GPS enable dialog
     * */
    protected void showGpsDialog() {
        Logger.log("Dialog", "Open");
        // A new dialog is built only when none is showing, so repeated provider-off events do not
        // stack dialogs.
        if (gpsDialog == null || !gpsDialog.isShowing()) {

            gpsDialog = new EnableDisableDialog(this, getString(R.string.msg_gps_enable), getString(R.string.text_no),
                    getString(R.string.text_yes)) {

                @Override
                public void onEnable() {
                    // Opens location settings but leaves the dialog up; a subclass's
                    // provider-change callback dismisses it once providers are enabled.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                @Override
                public void onDisable() {
                    dismissGpsDialog();
                    // Declining closes this activity and the activities below it in its affinity.
                    BaseActivity.this.finishAffinity();
                }
            };
            // Skips showing a window for an activity that is already finishing.
            if (!isFinishing()) {
                gpsDialog.show();
            }
        }
    }

    protected void showInternetDialog() {

        if (internetDialog == null || !internetDialog.isShowing()) {
            internetDialog = new EnableDisableDialog(this, getString(R.string.msg_internet_enable),
                    getString(R.string.text_no), getString(R.string.text_yes)) {

                @Override
                public void onEnable() {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }

                @Override
                public void onDisable() {
                    dismissInternetDialog();
                    BaseActivity.this.finishAffinity();
                }
            };
            if (!isFinishing()) {
                internetDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.color_black, null));
        // Crashlytics is started before initCrashlyticsUser below sets user details on it.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());// to init the crashlitics
        responseParser = ResponseParser.getInstance();// to get the instance of response paraser
        // The shared parser is given this activity's context each time a screen is created.
        responseParser.init(this);// to initialize the response parser by passing current context
        dataManager = AppState.getInstance();
        localStore = LocalStore.getInstance();
        // userSession must be assigned before initCrashlyticsUser, which reads it.
        userSession = AppPreferences.getInstance(this);
        initCrashlyticsUser();// to set information
        // Clamps the current configuration's font scale to 1.0 before any subclass inflates its
        // layout.
        fixFontScale(getResources().getConfiguration()); // Check Font Size
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


}
