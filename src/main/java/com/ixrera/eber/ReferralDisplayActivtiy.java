/*
 * Shows the signed-in user's referral code, asks the server for their referral credit, and lets
 * them share the code through any app that accepts plain text. onCreate starts the credit request
 * before it looks up the views. It then fills the code from the session and hooks the share button
 * to onClick. The server reply comes back through onResponse under request code 36, which writes
 * the currency and amount into the credit view and closes the loading dialog that
 * fetchReferralCredit opened. The remaining overrides hand connectivity, location and approval
 * changes to helpers of the base activity.
 */
package com.ixrera.eber;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.AppState;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralDisplayActivtiy extends BaseActivity {

    /**
     * Both views are assigned in onCreate. The credit view keeps its layout text until a
     * successful reply fills it.
     */
    private MyFontTextView referralCodeView, referralCreditView;
    private AppState appState;
    private MyFontButton shareButton;

    private void shareReferralCode() {

        // ACTION_SEND with a text/plain type lets the chooser offer any app that takes plain text.
        // The message is the app name, a fixed phrase and the code, joined by single spaces.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " "
                + getResources().getString(R.string.msg_my_referral_code_is) + " " + userSession.getReferralCode());
        startActivity(Intent.createChooser(share, getResources().getString(R.string.text_referral_share_with_)));

    }

    // Get User Referral Credit From Server
    private void fetchReferralCredit() {

        // The request carries the user id and session token. 36 is the code that onResponse
        // switches on to recognise this reply.
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userSession.getUserId());
            obj.accumulate("token", userSession.getSessionToken());
            new ApiRequest(this, "https://rides.example/getuser_referalcredit", obj, 36, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("ReferralDisplayActivity", e);
        }

        // The loading dialog is opened after the request is started and is closed again in
        // onResponse.
        String dialogText = getResources().getString(R.string.msg_loading);
        DialogUtils.showProgressDialog(this, dialogText, false, null);

    }

    @Override
    public void onResponse(String response, int apiCode) {
        // An empty reply is ignored entirely, and replies with any other request code fall through
        // the switch untouched.
        if (!TextUtils.isEmpty(response))
            switch (apiCode) {
                case 36:
                    Logger.log("GET_USER_REFERRAL_CREDIT", response);
                    try {

                        JSONObject obj = new JSONObject(response);
                        // A false success flag only closes the dialog and leaves the credit text
                        // as it was.
                        if (obj.getBoolean("success")) {

                            // For example, currency "USD" and referral_credit "5" give the text
                            // "USD 5". A missing key throws and lands in the catch, which also
                            // closes the dialog.
                            String valueText = obj.getString("currency") + " " +
                                    obj.getString("referral_credit");

                            referralCreditView.setText(valueText);
                            DialogUtils.removeProgressDialog();
                        } else {
                            DialogUtils.removeProgressDialog();
                        }

                    } catch (JSONException e) {
                        DialogUtils.removeProgressDialog();
                        Logger.handleException("ReferralDisplayActivity", e);
                    }
                    break;

            }

    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    /**
     * Always false, because this screen has no input to validate.
     */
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
        // Replaces the default exit transition with the slide_in_left and slide_out_right pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            /**
             * on referral Share clicked
             */
            case R.id.btnShareReferralCode:

                shareReferralCode();

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_display);

        appState = AppState.getInstance();

        fetchReferralCredit();   // Get Clients Referral Credit from Server

        initToolbar();   // Code for Toolbar
        setTitle(getResources().getString(R.string.text_referral));

        referralCodeView = (MyFontTextView) findViewById(R.id.tvUserReferralCode);
        referralCreditView = (MyFontTextView) findViewById(R.id.tvUserReferralCredit);
        shareButton = (MyFontButton) findViewById(R.id.btnShareReferralCode);

        //Listning for Button click
        shareButton.setOnClickListener(this);

        // Setting referral code to the view
        referralCodeView.setText(userSession.getReferralCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on every resume.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

}
