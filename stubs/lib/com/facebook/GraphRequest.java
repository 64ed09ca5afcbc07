// Stands in for the Facebook SDK's GraphRequest: a "me" request answers with the requested fields of the token's account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Makes no network call: the reply is built at once from the token's account, copying only the
     * requested fields it has, and delivered later on the main looper. The SDK's method returns a
     * task instead.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (accessToken.account.has(field)) {
                    me.put(field, accessToken.account.get(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
