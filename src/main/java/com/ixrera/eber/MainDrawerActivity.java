/*
 * Main screen of the app: a navigation drawer plus one content frame that swaps between map, trip,
 * invoice and feedback fragments depending on what the server reports about the current trip. In
 * onStart it asks for location permission, which connects the location helper; onConnected then
 * opens the document screen, shows the map, or requests the trip status. A status reply (request
 * code 17) leads to a provider-info request (code 21), whose reply picks the fragment. While
 * polling is on, a background executor posts a message every 5 seconds, and the main-thread
 * handler sends a fresh status request whose reply goes to the trip or map fragment, chosen by
 * tripMode. The call-permission, location-permission and settings dialogs share one
 * permissionDialog field, so at most one of them is shown at a time.
 */
package com.ixrera.eber;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.NotificationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.ixrera.R;
import com.ixrera.eber.adapter.DrawerAdapter;
import com.ixrera.eber.adapter.PlaceAutocompleteAdapter;
import com.ixrera.eber.components.ConfirmDialog;
import com.ixrera.eber.components.DriverDetailDialog;
import com.ixrera.eber.components.EnableDisableDialog;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.fragment.FeedbackFragment;
import com.ixrera.eber.fragment.InvoiceFragment;
import com.ixrera.eber.fragment.MapFragment;
import com.ixrera.eber.fragment.TripFragment;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.interfaces.OnItemClickListener;
import com.ixrera.eber.interfaces.RecyclerItemClickListener;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.LocationHelper;
import com.ixrera.eber.utils.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDrawerActivity extends BaseActivity implements LocationHelper.LocationCallback {
    /**
     * Read by statusHandler on every poll: true sends the status reply to the fragment tagged
     * "tripFragment", false to the one tagged "MapFragment".
     */
    public boolean tripMode;
    /**
     * Driver detail dialog opened by showCancelReasonDialog; closeWaitingDialog dismisses it and
     * clears the reference.
     */
    public DriverDetailDialog cancelReasonDialog;
    /**
     * Rebuilt on every onConnected from the location helper's client, and null before the first
     * connection.
     */
    public PlaceAutocompleteAdapter placeAdapter;
    /**
     * Guards polling: a second start creates no second executor, and a stop while idle does
     * nothing.
     */
    public boolean scheduled;
    public LocationHelper locationHelper;
    /**
     * Set only in onConnected from getLastLocation; onLocationChanged forwards updates without
     * changing this field.
     */
    public Location location;
    /**
     * Same view as the base class's btnToolbar, assigned in onCreate right after initToolbar.
     */
    public MyFontButton actionButton;
    private FrameLayout containerFrame;
    private ConfirmDialog tripCancelledDialog;
    /**
     * Single listener for location updates; setLocationCallback replaces any earlier one, and
     * while it is null updates are dropped.
     */
    private LocationCallback locationCallback;
    private Handler statusHandler;
    /**
     * A new executor is created on each start, because one that has been shut down cannot be
     * scheduled again.
     */
    private ScheduledExecutorService statusExecutor;
    /**
     * Shared by the three permission dialogs; each show method builds a new dialog only when none
     * is showing.
     */
    private EnableDisableDialog permissionDialog;
    private ConfirmDialog logoutDialog;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView drawerList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Written by an item tap and by onDrawerOpened, read by onDrawerClosed to choose the screen.
     */
    private int selectedDrawerItem;
    private DrawerAdapter drawerAdapter;
    private CircleImageView profileImageView;
    private MyFontTextView firstNameView;

    /**
     * Builds the drawer's item grid and its tap listener; the action itself runs later in
     * onDrawerClosed.
     */
    private void setupDrawerList() {
        drawerAdapter = new DrawerAdapter(this);
        drawerList = (RecyclerView) findViewById(R.id.listViewDrawer);
        layoutManager = new LinearLayoutManager(this);
        // Three columns, so position 4 sits in the second row, second column, and position 9 in
        // the fourth row, first column.
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        drawerList.setLayoutManager(gridLayoutManager);
        drawerList.setAdapter(drawerAdapter);
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList, new OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                Logger.log("Call", "call");
                // the selected item is opened once the drawer has closed
                selectedDrawerItem = position;
                drawerLayout.closeDrawer(Gravity.START);
            }

            // Long presses on drawer items do nothing.
            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Runs again from setupHomeScreen and reinitDrawer. The old toggle is removed first; otherwise
     * both toggles would stay registered and every drawer close would run the chosen action twice.
     */
    private void setupDrawerToggle() {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        if (drawerToggle != null) drawerLayout.removeDrawerListener(drawerToggle);
        // The toolbar is handed over so the toggle drives the toolbar's navigation icon.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerOpened(View drawer) {
                super.onDrawerOpened(drawer);
                // Reloads the picture on every opening, so a picture changed since onCreate shows
                // in the header.
                Glide.with(MainDrawerActivity.this).load(userSession.getProfilePic()).placeholder(R.drawable.ellipse).centerCrop().override(200, 200).error(R.drawable.ellipse).into(profileImageView);
                // no item selected yet
                selectedDrawerItem = 22;
                // Redraws the items after the selection has been reset.
                drawerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);
                Log.d("draweriteposition", selectedDrawerItem + "");
                // Each position opens one screen. Any other value, including the 22 set in onDrawerOpened,
                // matches no case, so closing the drawer without picking an item opens nothing.
                switch (selectedDrawerItem) {
                    case 0:
                        openProfile();
                        break;
                    case 1:
                        openTripHistory();
                        break;
                    case 2:
                        openDocument(true);
                        break;
                    case 3:
                        openPaymentFromDrawer();
                        break;
                    case 4:
                        openEmergencyContacts();
                        break;
                    case 5:
                        openBooking();
                        break;
                    case 6:
                        openContactUs();
                        break;
                    case 7:
                        openSettings();
                        break;
                    case 8:
                        showLogoutDialog();
                        break;
                    case 9:
                        // Unlike the other entries, this screen opens without the slide animation.
                        startActivity(new Intent(MainDrawerActivity.this, ReferralDisplayActivtiy.class));
                        break;
                }
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the indicator in line with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Readies the toolbar for the trip and invoice screens. initToolbar must run first because
     * setupDrawerToggle builds the toggle on the toolbar it sets up; stored trip addresses are
     * cleared and the hamburger icon comes back.
     */
    private void setupHomeScreen() {
        initToolbar();
        setupDrawerToggle();
        localStore.clearTripAddresses();
        setToolbarBackButton(false);
    }

    private void openPaymentFromDrawer() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // Tells the payment screen it was opened from the drawer.
        intent.putExtra("is_click_inside_drawer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openEmergencyContacts() {
        Intent intent = new Intent(this, EmergencyContactsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openTripHistory() {
        Intent intent = new Intent(this, TripHistoryActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Reacts only to a denial in the first result. If the system will still show a rationale, the
     * explanation dialog offers to ask again; otherwise the settings dialog opens with request
     * code 4, and onActivityResult calls dialPhone again when the user comes back. A grant places
     * no call here.
     */
    private void handleCallPermissionResult(int[] grantResults) {
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE)) {
                showCallPermissionDialog();
            } else {
                dismissPermissionDialog();
                showPermissionSettingsDialog(4);
            }
        }
    }

    private void openProfile() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        startActivity(profileIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openContactUs() {
        Intent contactUsIntent = new Intent(this, ContactUsActivity.class);
        startActivity(contactUsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingActivity.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The request is sent even if building the body failed, with whatever fields were added. The
     * progress dialog is removed in handleLogoutResponse on success, on an error or on a parse failure.
     */
    private void logout() {
        JSONObject logoutObject = new JSONObject();
        try {
            logoutObject.accumulate("user_id", userSession.getUserId());
            logoutObject.accumulate("token", userSession.getSessionToken());
        } catch (JSONException e) {
            Logger.handleException("MainDrawerActivity", e);
        }

        // Request code 8 sends the reply through onResponse to handleLogoutResponse, with this
        // activity as the callback.
        new ApiRequest(this, "https://rides.example/logout", logoutObject,
                8, this, "POST");
        DialogUtils.showProgressDialog(this,
                getResources().getString(R.string.msg_waiting_for_log_out),
                false, null);
    }

    /**
     * Explains why calling needs the permission. onEnable asks again with request code 4, so the
     * answer comes back to handleCallPermissionResult; onDisable only closes the dialog.
     */
    private void showCallPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_reason_for_call_permission),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(MainDrawerActivity.this, new String[]
                            {android.Manifest.permission.CALL_PHONE}, 4);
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
     * Clears the reference only when the dialog is showing; a dialog that is not showing still
     * lets the show methods build a new one, because they also check isShowing.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Same pattern as the call dialog, with request code 2 for both location permissions;
     * declining closes this activity and those below it in the task through finishAffinity.
     */
    private void showLocationPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_reason_for_permission_location),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(MainDrawerActivity.this, new String[]
                                    {
                                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                                            android.Manifest.permission.ACCESS_COARSE_LOCATION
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
     * Asks only when neither coarse nor fine location is granted; with either one the helper
     * connects at once. Runs from onStart and again when the user comes back from settings with
     * request code 2.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 2);
        } else {
            locationHelper.connect();
        }
    }

    /**
     * Built in onCreate, so the handler is bound to the main thread; messages posted from the
     * executor thread therefore run where fragments can be looked up and requests started. Both
     * fragments are looked up, but only the one matching tripMode receives the reply.
     */
    private void initStatusHandler() {
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.log("MainDrawerActivity", "Check Trip Status");
                FragmentManager fragmentManager = getSupportFragmentManager();
                MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MapFragment");
                TripFragment tripFragment = (TripFragment) fragmentManager.findFragmentByTag("tripFragment");
                if (tripMode) {
                    requestTripStatus(tripFragment);
                } else {
                    requestTripStatus(mapFragment);
                }
            }
        };
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log("MainDrawerActivity", "Google Client Suspended");
    }

    /**
     * Clears the reference after dismissing, so the next showTripCancelledDialog builds a new
     * dialog.
     */
    private void dismissTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            tripCancelledDialog.dismiss();
            tripCancelledDialog = null;
        }
    }

    /**
     * A grant connects the helper, which leads to onConnected. On denial the rationale dialog
     * appears only when both permissions would show a rationale; otherwise the settings dialog
     * opens with code 2, and coming back re-runs requestLocationPermission, so the user keeps
     * being asked until they grant or exit.
     */
    private void handleLocationPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.connect();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                dismissPermissionDialog();
                showPermissionSettingsDialog(2);
            }
        }
    }

    /**
     * On success, polling stops, the progress dialog goes, the session token is set to null and
     * the main screen opens. When success is false, the error code is shown as a toast. Every
     * branch, parse failures included, removes the progress dialog.
     */
    private void handleLogoutResponse(String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.getBoolean("success")) {
                stopStatusPolling();
                DialogUtils.removeProgressDialog();
                userSession.putSessionToken(null);
                DialogUtils.showMessageToast(res.getString("message"), this);
                openMain();
            } else {
                DialogUtils.removeProgressDialog();
                DialogUtils.showErrorToast(res.getString("error_code"), this);
            }
        } catch (JSONException e) {
            DialogUtils.removeProgressDialog();
            Logger.handleException("MainDrawerActivity", e);
        }
    }

    /**
     * When parseTripStatus reports true, provider info is requested next with this activity as the
     * callback; otherwise the map is shown.
     */
    private void handleTripStatusResponse(String response) {
        if (responseParser.parseTripStatus(response)) {
            requestProviderInfo(this);
        } else {
            showMapFragment();
        }
    }


    /**
     * The request code is passed through to onActivityResult: 2 retries the location request and 4
     * retries the call. onEnable opens the app's settings page; onDisable closes the task through
     * finishAffinity.
     */
    private void showPermissionSettingsDialog(final int requestCode) {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_permission_notification),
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
     * Picks the screen from the parsed provider state: accepted 1 and trip end 1 gives the
     * invoice, accepted 1 with any other trip-end value gives the trip screen, and any other
     * accepted value gives the map. For example, accepted 1 with trip end 0 opens the trip
     * fragment. A failed parse changes nothing.
     */
    private void handleProviderInfoResponse(String response) {
        if (responseParser.parseProvider(response)) {
            if (dataManager.getIsProviderAccepted() == 1) {
                if (dataManager.getIsTripEnd() == 1) {
                    showInvoiceFragment();
                } else showTripFragment();
            } else showMapFragment();
        }
    }

    /**
     * isClickInsideDrawer is true when opened from the drawer and false from onConnected while documents
     * are missing. It is passed on as is_click_inside_drawer.
     */
    private void openDocument(boolean isClickInsideDrawer) {
        Intent documentIntent = new Intent(this, DocumentActivity.class);
        documentIntent.putExtra("is_click_inside_drawer", isClickInsideDrawer);
        startActivity(documentIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Requires drawerToggle, so it must not run before onCreate has called setupDrawerToggle. From
     * API 23 the context's getColor is used, and the older Resources call below that.
     */
    public void setDrawerArrowColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawerToggle.getDrawerArrowDrawable().setColor(getColor(R.color.new_app_theme_color));
        } else {
            drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.new_app_theme_color));
        }
    }

    public void setToolbarIconVisible(boolean visible) { toolbar.findViewById(R.id.ivToolbarIcon).setVisibility(visible ? View.VISIBLE : View.GONE); }
    public void resetToolbarIcon() { setToolbarIconVisible(false); }
    public void resetToolbarButton() { actionButton.setVisibility(View.GONE); }
    /**
     * Hides both the toolbar icon and the toolbar button.
     */
    public void hideToolbarButtons() { resetToolbarIcon(); resetToolbarButton(); }
    public void showToolbar() { toolbar.setVisibility(View.VISIBLE); }
    public void enableDrawerToggle() { drawerToggle.setDrawerIndicatorEnabled(true); }
    public void updateDrawerMenu() { drawerAdapter.notifyDataSetChanged(); }
    public void startLocationUpdates() { locationHelper.startLocationUpdates(); }
    /**
     * The token is cleared before the main screen opens, so the stored session no longer holds it.
     */
    public void handleSessionExpired() { userSession.putSessionToken(null); openMain(); }
    /**
     * Cancels only the notification posted under this id; any other notifications stay.
     */
    public void clearTripNotifications() { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2016); }
    public void clearTripData() { localStore.clearTripAddresses(); }

    /**
     * Rebuilds the toggle, for example after the toolbar has been changed.
     */
    public void reinitDrawer() {
        setupDrawerToggle();
    }

    /**
     * Does nothing while any fragment tagged "MapFragment" exists, including a hidden one, so a
     * hidden map is not shown again through this method. Otherwise replace removes whatever is in
     * the content frame before the map is added.
     */
    public void showMapFragment() {
        if (getSupportFragmentManager().findFragmentByTag("MapFragment") == null) {
            MapFragment mapFragment = new MapFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in_out,
                    R.anim.slide_out_left,
                    R.anim.fade_in_out,
                    R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.contain_frame, mapFragment, "MapFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Hidden, the map fragment stays findable by its tag, so polled trip statuses still reach it, and the
     * next screen that replaces it removes it, so that showMapFragment can bring a new one.
     */
    public void detachMapFragment(Fragment mapFragment) {
        getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
    }

    /**
     * setupHomeScreen runs before the fragment is added, so the toolbar, toggle and cleared
     * addresses are ready when the trip screen starts; repeated calls while the fragment exists do
     * nothing.
     */
    public void showTripFragment() {
        if (getSupportFragmentManager().findFragmentByTag("tripFragment") == null) {
            setupHomeScreen();
            showFragment(new TripFragment(), false, true, "tripFragment");
        }
    }

    /**
     * Only one feedback fragment at a time, checked by its tag.
     */
    public void goToFeedback() {
        if (getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null) {
            showFragment(new FeedbackFragment(), false, true, "FeedbackFragment");
        }
    }

    public void openBooking() {
        Intent bookingIntent = new Intent(this, BookingActivity.class);
        startActivity(bookingIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same guard and setup as showTripFragment, for the invoice screen.
     */
    public void showInvoiceFragment() {
        if (getSupportFragmentManager().findFragmentByTag("InvoiceFragment") == null) {
            setupHomeScreen();
            showFragment(new InvoiceFragment(), false, true, "InvoiceFragment");
        }
    }

    // polls the trip status every 5 seconds through statusHandler
    public void startTripStatusSchedule() {
        // The initial delay of 0 makes the first poll happen at once. The fixed delay counts from
        // the end of one run, but each run only posts a message, so polls land at roughly 0, 5, 10
        // seconds. The network request itself is made by statusHandler on the main thread.
        if (!scheduled) {
            statusExecutor = Executors.newSingleThreadScheduledExecutor();
            statusExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Message message = statusHandler.obtainMessage();
                    statusHandler.sendMessage(message);
                }
            }, 0, 5, TimeUnit.SECONDS);
            Logger.log("MainDrawerActivity", "Schedule Start");
            scheduled = true;
        }
    }

    /**
     * shutdown stops future runs. awaitTermination blocks the calling thread until the current run
     * ends or 60 seconds pass, then shutdownNow and a second wait of up to 60 seconds follow.
     * scheduled is reset even when the pool did not end, so the next start builds a fresh
     * executor. An interruption is logged and the interrupt flag is set again.
     */
    public void stopStatusPolling() {
        if (scheduled) {
            Logger.log("MainDrawerActivity", "Schedule Stop");
            statusExecutor.shutdown();
            try {
                if (!statusExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                    statusExecutor.shutdownNow();
                    if (!statusExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                        Logger.log("MainDrawerActivity", "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                Logger.handleException("MainDrawerActivity", ie);
                statusExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            scheduled = false;
        }

    }

    /**
     * Called from elsewhere to close the driver detail dialog once it is no longer needed.
     */
    public void closeWaitingDialog() {
        if (cancelReasonDialog != null && cancelReasonDialog.isShowing()) {
            cancelReasonDialog.dismiss();
            cancelReasonDialog = null;
        }
    }

    /**
     * Builds a new confirm dialog on each call; Yes closes it and starts the logout request, No
     * only closes it.
     */
    protected void showLogoutDialog() {
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout),
                getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onYes() {
                logoutDialog.dismiss();
                logout();
            }

            @Override
            public void onNo() {
                logoutDialog.dismiss();
            }
        };
        logoutDialog.show();
    }

    /**
     * Both buttons are labelled OK, but the Yes button is hidden before showing, so the only
     * visible button is the one calling onNo, which dismisses the dialog.
     */
    public void showTripCancelledDialog() {
        if (tripCancelledDialog == null || !tripCancelledDialog.isShowing()) {
            tripCancelledDialog = new ConfirmDialog(this, getString(R.string.text_trip_cancelled),
                    getString(R.string.message_trip_cancel),
                    getString(R.string.text_ok), getString(R.string.text_ok)) {
                @Override
                public void onYes() {
                }

                @Override
                public void onNo() {
                    dismissTripCancelledDialog();
                }
            };
            tripCancelledDialog.findViewById(R.id.btnYes).setVisibility(View.GONE);
            tripCancelledDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationCallback != null) {
            locationCallback.onLocationUpdate(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.startLocationUpdates();
        location = locationHelper.getLastLocation();
        placeAdapter = new PlaceAutocompleteAdapter(this, locationHelper.googleApiClient,
                null,
                null, "", "");

        if (userSession.getIsDocumentUploaded() == 1) {
            if (userSession.getIsTripCreated() == 1) {
                requestTripStatus(this);
            } else {
                showMapFragment();
            }
        } else {
            openDocument(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("MainDrawerActivity", connectionResult.getErrorMessage());
    }

    /**
     * Passing null stops forwarding of location updates.
     */
    public void setLocationCallback(LocationCallback callback) {
        locationCallback = callback;
    }

    /**
     * The reply goes to the given callback under request code 15. onResponse here has no case for
     * 15, so the caller handles the result and the progress dialog. If building the body fails, no
     * request is sent and no dialog is shown. The comment is sent as cancel_reason; the cancel
     * dialog passes an empty string.
     */
    public void cancelTrip(ApiCallback callback, String comment) {
        JSONObject cancelObject = new JSONObject();
        try {
            cancelObject.accumulate("trip_id", userSession.getTripId());
            cancelObject.accumulate("user_id", userSession.getUserId());
            cancelObject.accumulate("token", userSession.getSessionToken());
            cancelObject.accumulate("cancel_reason", comment);
            new ApiRequest(this, "https://rides.example/canceltrip",
                    cancelObject, 15,
                    callback, "POST");

            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip),
                    false, null);
        } catch (JSONException e) {
            Logger.handleException("MapFragment", e);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                case 21:
                    Logger.log("GET_PROVIDER_INFO", response);
                    handleProviderInfoResponse(response);
                    break;
                case 17:
                    Logger.log("USER_GET_TRIP_STATUS", response);
                    handleTripStatusResponse(response);
                    break;
                case 8:
                    Logger.log("LOGOUT", response);
                    handleLogoutResponse(response);
                    break;
            }
        }
    }

    /**
     * Without the permission, it only asks (code 4) and returns; the dial is retried from
     * onActivityResult after a trip to settings. With the permission, the dialer opens with the
     * number filled in, for example "+1" and "555" from onActivityResult become "tel:+1555".
     */
    public void dialPhone(String phone) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    4);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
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

    /**
     * The reply reaches whatever callback is passed, under code 17. Only when this activity is the
     * callback does onResponse route it to handleTripStatusResponse; polling passes a fragment
     * instead. A JSONException means no request is sent.
     */
    public void requestTripStatus(ApiCallback callback) {
        JSONObject tripStatusObject = new JSONObject();
        try {
            tripStatusObject.accumulate("user_id", userSession.getUserId());
            tripStatusObject.accumulate("token", userSession.getSessionToken());
            new ApiRequest(this, "https://rides.example/usergettripstatus",
                    tripStatusObject, 17,
                    callback, "POST");
        } catch (JSONException e) {
            Logger.handleException("MainDrawerActivity", e);
        }
    }

    @Override
    public void onLocationProvidersChanged(boolean isAvailable) {
        if (isAvailable) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    /**
     * Posts the provider id held by dataManager; the reply reaches the callback under code 21. A
     * JSONException skips the request.
     */
    public void requestProviderInfo(ApiCallback callback) {
        JSONObject providerInfoObject = new JSONObject();
        try {
            providerInfoObject.accumulate("provider_id", dataManager.getProviderId());
            new ApiRequest(this, "https://rides.example/get_provider_info",
                    providerInfoObject, 21,
                    callback, "POST");
        } catch (JSONException e) {
            Logger.handleException("tripFragment", e);
        }
    }

    /**
     * true swaps the hamburger for a left arrow whose tap calls setCurrentScreenState(false) on
     * the map fragment. false removes that listener and brings back the drawer indicator;
     * setupHomeScreen always passes false.
     */
    public void setToolbarBackButton(boolean enabled) {
        if (enabled) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment")).setCurrentScreenState(false);
                }
            });
        } else {
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Opens at most one driver dialog at a time. Its cancel action calls cancelTrip with an empty
     * reason, and the dialog stays open until closeWaitingDialog.
     */
    public void showCancelReasonDialog(final ApiCallback callback) {
        if (cancelReasonDialog == null || !cancelReasonDialog.isShowing()) {

            cancelReasonDialog = new DriverDetailDialog(this,
                    dataManager.getProviderFirstName(), dataManager.getProviderLastName(),
                    dataManager.getProviderPicture()) {
                @Override
                public void onCancelTrip() {
                    cancelTrip(callback, "");
                }
            };
            cancelReasonDialog.show();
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
    protected boolean isInputValid() {
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                requestLocationPermission();
                break;
            case 32:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        ((MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment")).moveCameraToCurrent(true);
                        break;
                }
                break;
            case 4:
                dialPhone(dataManager.getProviderCountryPhoneCode() + dataManager.getProviderPhone());
                break;
        }

    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showExitDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firstNameView = findViewById(R.id.tvDrawerFirstName);
        firstNameView.setText(userSession.getFirstName() + " " + userSession.getLastName());
        profileImageView = findViewById(R.id.ivDrawerProfileImage);
        Log.d("profilepic", userSession.getProfilePic());
        Glide.with(this).load(userSession.getProfilePic()).placeholder(R.drawable.ellipse).centerCrop().override(200, 200).error(R.drawable.ellipse).into(profileImageView);
        initToolbar();
        actionButton = btnToolbar;
        setupDrawerList();
        setupDrawerToggle();
        initStatusHandler();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);
        containerFrame = (FrameLayout) findViewById(R.id.contain_frame);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 4:
                    handleCallPermissionResult(grantResults);
                    break;
                case 2:
                    handleLocationPermissionResult(grantResults);
            }
        }
    }

    @Override
    public void onNavigateBack() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
        Logger.log(tag, " onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        drawerAdapter.notifyDataSetChanged();
        requestLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopStatusPolling();
        locationHelper.disconnect();
    }

    /**
     * Implemented by whoever registers through setLocationCallback; it receives each location
     * forwarded by onLocationChanged.
     */
    public interface LocationCallback {
        void onLocationUpdate(Location location);
    }

}
