/*
 * Builds a multipart body by hand: each non-null field becomes a text part, then at most one file
 * part follows, then the closing boundary, all written before readResponse runs. It reuses
 * ApiRequest's URL rewriting, reply reading and delivery, so replies and errors behave the same
 * there. An IOException anywhere is logged and the callback gets "".
 */
package com.ixrera.eber.network;

import android.content.Context;

import com.ixrera.eber.interfaces.ApiCallback;
import com.ixrera.eber.utils.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the fields as multipart/form-data on a background thread, with the picture as the file
 * part "pictureData": the given file, or else the existing file whose path the pictureData field
 * holds. The reply reaches the callback on the main thread as with ApiRequest.
 */
public class MultipartUploader {

    /**
     * Built once from the clock when the class loads, so every upload in one run uses the same
     * boundary string.
     */
    private static final String BOUNDARY = "----RideFormBoundary" + System.currentTimeMillis();
    private static final String PICTURE_FIELD = "pictureData";

    public MultipartUploader(Context context, final String url, final HashMap<String, String> fields, final int requestCode, final ApiCallback callback, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(ApiRequest.toBackendUrl(url)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    String picturePath = fields.get(PICTURE_FIELD);
                    // The explicit file wins; otherwise the pictureData text is taken as a path,
                    // e.g. a null file and pictureData "/x/a.jpg" give new File("/x/a.jpg").
                    File picture = file != null ? file : picturePath != null ? new File(picturePath) : null;
                    // If that path names no existing file, sendPicture is false and pictureData
                    // goes out below as an ordinary text field.
                    boolean sendPicture = picture != null && picture.isFile();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        // Null values are always skipped; pictureData is skipped only when the
                        // file part replaces it.
                        if (field.getValue() == null || (sendPicture && PICTURE_FIELD.equals(field.getKey()))) {
                            continue;
                        }
                        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
                        // Values are written as UTF-8 bytes, whereas writeBytes for the headers
                        // keeps only the low byte of each char, so field names must stay ASCII.
                        out.write(field.getValue().getBytes("UTF-8"));
                        out.writeBytes("\r\n");
                    }
                    if (sendPicture) {
                        out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + PICTURE_FIELD
                                + "\"; filename=\"" + picture.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
                        InputStream in = new FileInputStream(picture);
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                        in.close();
                        out.writeBytes("\r\n");
                    }
                    // The closing boundary with trailing dashes ends the body and is written even
                    // when no part was sent.
                    out.writeBytes("--" + BOUNDARY + "--\r\n");
                    out.close();
                    response = ApiRequest.readResponse(connection);
                } catch (IOException e) {
                    Logger.handleException("MultipartUploader", e);
                }
                ApiRequest.deliver(callback, response, requestCode);
            }
        }).start();
    }
}
