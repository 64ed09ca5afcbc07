// Stands in for the Facebook SDK's LoginManager: starts a stand-in login activity; the account comes back in its result intent.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    private static final String[] ACCOUNT_FIELDS = {"id", "email", "first_name", "last_name"};
    private static final LoginManager instance = new LoginManager();

    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Starts a plain intent with this action instead of the SDK's login screen. Whatever
        // answers it must return the account's fields as extras.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Clears only this manager's token, whereas the SDK's logOut also clears the shared
        // current token and profile.
        currentAccessToken = null;
    }

    public void onLoginResult(Intent data, FacebookCallback<LoginResult> callback) {
        if (data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("The login result holds no account"));
            return;
        }
        JSONObject account = new JSONObject();
        try {
            for (String field : ACCOUNT_FIELDS) {
                if (data.hasExtra(field)) {
                    account.put(field, data.getStringExtra(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        currentAccessToken = new AccessToken(account);
        callback.onSuccess(new LoginResult(currentAccessToken));
    }
}
