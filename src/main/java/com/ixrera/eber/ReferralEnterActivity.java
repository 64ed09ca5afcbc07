/*
 * Lets a user enter a referral code or skip it, sends the choice to the server, and moves on to
 * the payment screen when the server accepts it. While the screen is open, the session token is
 * held only in the token field. onCreate moves it out of the session, onSaveInstanceState carries
 * it across re-creation, and applyReferralCode sends it with the request. handleApplyResponse,
 * reached through onResponse under request code 16, writes the token back only on success. A
 * rejected code instead reveals the invalid-referral layout and leaves the user here to try again
 * or skip.
 */
package com.ixrera.eber;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralEnterActivity extends BaseActivity {

    private MyFontEdittextView referralCodeInput;
    private MyFontButton skipButton, submitButton;
    /**
     * Session token taken out of the session in onCreate. It is null if the session had none.
     */
    private String token;
    private LinearLayout invalidReferralLayout;


    /**
     * On success the token goes back into the session before openPayment runs, together with the
     * is_referral flag from the reply.
     */
    private void handleApplyResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean("success")) {
                userSession.putSessionToken(token);
                userSession.putReferral(obj.getInt("is_referral"));
                DialogUtils.removeProgressDialog();
                DialogUtils.showMessageToast(obj.getString("message"), this);
                openPayment();
            } else {
                DialogUtils.removeProgressDialog();
                // The token stays out of the session, so the user remains on this screen until a
                // later request succeeds.
                showInvalidReferral(true);
            }
        } catch (JSONException e) {
            Logger.handleException("ReferralEnterActivity", e);
        }
    }

    /**
     * isSkip is 1 for the skip button and 0 for submit. Skipping sends the user's own stored
     * referral code instead of the field's text, so the field may be empty in that case.
     */
    private void applyReferralCode(int isSkip) {
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("user_id", userSession.getUserId());
            obj.accumulate("token", token);

            obj.accumulate("referral_code", isSkip == 1 ? userSession.getReferralCode()
                    : referralCodeInput.getText().toString());

            obj.accumulate("is_skip", isSkip);
            // Request code 16 is the value onResponse uses to route the reply to
            // handleApplyResponse.
            new ApiRequest(this, "https://rides.example/apply_referral_code", obj, 16, this, "POST");

            // The progress dialog is shown only when building the request body succeeded.
            String dialogText = getResources().getString(R.string.msg_waiting_for_apply_referral);
            DialogUtils.showProgressDialog(this, dialogText, false, null);
        } catch (JSONException e) {
            Logger.handleException("ReferralEnterActivity", e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // if Referral Code was Avaialable
            case R.id.btnReferralSubmit:
                // isInputValid reports whether the input is non-empty, so Submit
                // does nothing on an empty field.
                if (isInputValid()) {
                    applyReferralCode(0);
                }

                break;

            // If No
            case R.id.btnReferralSkip:

                applyReferralCode(1);

                break;
        }
    }

    @Override
    protected boolean isInputValid() {
        return !TextUtils.isEmpty(referralCodeInput.getText().toString());
    }

    /**
     * Left empty, so the navigate-back callback does nothing on this screen.
     */
    @Override
    public void onNavigateBack() {
    }

    private void showInvalidReferral(boolean isInvalidVisible) {
        if (isInvalidVisible) {
            invalidReferralLayout.setVisibility(View.VISIBLE);
        } else {
            invalidReferralLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(String response, int apiCode) {
        if (!TextUtils.isEmpty(response)) {
            switch (apiCode) {

                // Apply referral code
                case 16:
                    Logger.log("APPLY_REFERRAL_COD", response);
                    handleApplyResponse(response);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows the exit dialog instead of the default back behaviour.
        showExitDialog(this);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_enter);

        invalidReferralLayout = (LinearLayout) findViewById(R.id.llInvalidReferral);
        referralCodeInput = (MyFontEdittextView) findViewById(R.id.etReferralCode);
        skipButton = (MyFontButton) findViewById(R.id.btnReferralSkip);
        submitButton = (MyFontButton) findViewById(R.id.btnReferralSubmit);

        skipButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // The invalid-referral message starts hidden and appears only after a rejected request.
        showInvalidReferral(false);

        // The session has no token while this screen is open, and handleApplyResponse puts it
        // back. A re-created screen takes it from its saved state.
        token = savedInstanceState == null ? userSession.getSessionToken() : savedInstanceState.getString("token");
        userSession.putSessionToken(null);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "token" key that onCreate reads back.
        outState.putString("token", token);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

}
