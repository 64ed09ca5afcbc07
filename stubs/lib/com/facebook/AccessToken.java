// Stands in for the Facebook SDK's AccessToken: it carries the account that the login result handed back.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    /**
     * Holds the account's fields, not a token string as in the Facebook SDK.
     */
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
