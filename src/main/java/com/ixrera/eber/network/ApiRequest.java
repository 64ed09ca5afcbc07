/*
 * The constructor starts a thread that rewrites the URL through toBackendUrl, writes a JSON body
 * when there is one and the method is not GET, then reads the reply. readResponse and deliver are
 * shared with MultipartUploader, so both paths read bodies and hand them to the main thread the
 * same way. Any IOException is logged and becomes an empty reply, which callers receive as "".
 */
package com.ixrera.eber.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one JSON request on a background thread as soon as it is built, and hands the reply
 * body with its request code to the callback on the main thread. A failed call hands back "".
 */
public class ApiRequest {

    public ApiRequest(Context context, final String url, final JSONObject body, final int requestCode, final ApiCallback callback, final String method) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty so that a failure before readResponse returns still reaches deliver
                // as "".
                String response = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(toBackendUrl(url)).openConnection();
                    connection.setRequestMethod(method);
                    // A GET never sends a body even when one is given, and a null body sends none
                    // for any method.
                    if (body != null && !"GET".equals(method)) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    response = readResponse(connection);
                } catch (IOException e) {
                    Logger.handleException("ApiRequest", e);
                }
                // Called outside the try, so the callback is reached once whether the request
                // succeeded or failed.
                deliver(callback, response, requestCode);
            }
        }).start();
    }

    /**
     * With the system property backend.url set (e.g. http://127.0.0.1:8080), the request goes to
     * that base with the URL's own path and query; otherwise to the URL as written.
     */
    public static String toBackendUrl(String url) {
        String backend = System.getProperty("backend.url");
        if (TextUtils.isEmpty(backend)) {
            return url;
        }
        // Trailing slashes of the base are trimmed and the scheme plus host of the URL are
        // removed, so a base ending in "8080/" and a URL whose path is "/api/trip?id=7" join as
        // the base, then "/api/trip?id=7", with a single slash between them.
        return backend.replaceAll("/+$", "") + url.replaceFirst("^\\w+://[^/]*", "");
    }

    /**
     * The body of the reply, also for an HTTP error status; "" when there is none.
     */
    static String readResponse(HttpURLConnection connection) throws IOException {
        // A status of 400 or above reads the error stream so the server's error body still reaches
        // the caller; getErrorStream can return null, hence the check below.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        connection.disconnect();
        // Decodes as UTF-8 only after the whole body is collected, so a multi-byte character split
        // across two 4096-byte reads stays intact.
        return bytes.toString("UTF-8");
    }

    /**
     * A request made for a screen that is no longer there (the status poll looks its screen up by tag) has no
     * callback, and its reply is dropped; so is a reply telling that the session expired, which
     * the parser answers by restarting at the landing screen.
     */
    static void deliver(final ApiCallback callback, final String response, final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An empty reply skips isValidResponse and always reaches a non-null callback, so
                // failures are reported rather than dropped.
                if (callback != null && (TextUtils.isEmpty(response) || ResponseParser.getInstance().isValidResponse(response)))
                    callback.onResponse(response, requestCode);
            }
        });
    }
}
