/*
 * The request code lets one implementer tell apart the replies to several different requests.
 */
package com.ixrera.eber.interfaces;

/** Receives the reply of a server request together with the code the request was sent with. */
public interface ApiCallback {
    void onResponse(String response, int requestCode);
}
