package com.ixrera.eber;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.AppPreferences;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmInstanceIdService extends FirebaseInstanceIdService implements ApiCallback {

    private AppPreferences userSession;

    /**
     * Sends the refreshed registration token to the backend server.
     *
     * @param token The token used for sending notifications to device.
     */
    private void sendTokenToServer(String token) {
        // The user id is sent under the key provider_id, with request code 35. The reply is
        // handled in onResponse below.
        JSONObject details = new JSONObject();
        try {
            details.accumulate("token", userSession.getSessionToken());
            details.accumulate("provider_id", userSession.getUserId());
            details.accumulate("device_token", token);

            new ApiRequest(this, "https://backend.example/updateuserdevicetoken",
                    details, 35, this, "POST");
        } catch (JSONException e) {
            Logger.handleException("FCM Token Refresh", e);
        }
    }

    /**
     * Called when the registration token is refreshed. The new token is saved and,
     * if a session token exists, sent to the server.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // userSession is assigned here, before sendTokenToServer reads it, so that call depends on
        // this order.
        userSession = AppPreferences.getInstance(this);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The device token is stored even when no session exists. The server update happens only
        // when a session token is present.
        userSession.putDeviceToken(token);

        if (userSession.getSessionToken() != null) {
            sendTokenToServer(token);
        }

    }

    /**
     * Callback Based on ApiCallBack Interface
     * @param response App Response  from Server
     * @param requestCode Webservice request code
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    DialogUtils.showMessageToast(jsonObject.getString("message"), this);

                } else {
                    DialogUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
            }
            catch (JSONException e){
                Logger.handleException("FCM Token Refresh",e);
            }
        }
    }
}
