// Stands in for the app's backend: a local HTTP server that answers each request by the last segment of its path, whatever the host.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackendStub {

    public static final String URL_PROPERTY = "backend.url";
    private static final String TERMS_PAGE = "<html><body><h1>Terms and conditions</h1>"
            + "<p>Rides are booked at the fares shown in the app and paid by cash, card or wallet.</p></body></html>";

    private final HttpServer server;
    private String appVersion = "1.0";
    private boolean forceUpdate;
    private boolean emailVerification;
    private boolean smsVerification;

    private BackendStub(HttpServer server) {
        this.server = server;
    }

    // Starts on an ephemeral port of 127.0.0.1 and points the app at it through the backend.url property.
    public static BackendStub start() throws IOException {
        final BackendStub backend = new BackendStub(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.answer(exchange);
            }
        });
        backend.server.start();
        System.setProperty(URL_PROPERTY, backend.url());
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(URL_PROPERTY);
        server.stop(0);
    }

    // The version that getappkeys reports as the store's, and whether updating to it is forced.
    public synchronized void setAppVersion(String versionName, boolean forced) {
        appVersion = versionName;
        forceUpdate = forced;
    }

    public synchronized void setOtpVerification(boolean email, boolean sms) {
        emailVerification = email;
        smsVerification = sms;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String type = "application/json";
        String reply;
        try {
            JSONObject request = readBody(exchange);
            switch (name) {
                case "getappkeys":
                    reply = appKeys().toString();
                    break;
                case "terms":
                    type = "text/html";
                    reply = TERMS_PAGE;
                    break;
                default:
                    status = 404;
                    reply = error("404").toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"success\":false,\"error_code\":\"400\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
        }
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("success", false).put("error_code", code);
    }

    private JSONObject appKeys() throws JSONException {
        return new JSONObject()
                .put("success", true)
                .put("android_user_app_version_code", appVersion)
                .put("android_user_app_force_update", forceUpdate)
                .put("android_user_app_google_key", "stand-in-google-key")
                .put("stripe_publishable_key", "pk_test_stand_in")
                .put("hotline_app_id", "stand-in-hotline-id")
                .put("hotline_app_key", "stand-in-hotline-key")
                .put("twilio_number", "+15550100")
                .put("userEmailVerification", emailVerification)
                .put("userSms", smsVerification)
                .put("contactUsEmail", "support@rides.example")
                .put("admin_phone", "+15550101");
    }
}
