// Stands in for Firebase Instance ID's FirebaseInstanceId: the device's push token, set by a run or generated once.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // Never null here, unlike the library, which can return null.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
