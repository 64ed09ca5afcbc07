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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class BackendStub {

    public static final String URL_PROPERTY = "backend.url";
    private static final String TERMS_PAGE = "<html><body><h1>Terms and conditions</h1>"
            + "<p>Rides are booked at the fares shown in the app and paid by cash, card or wallet.</p></body></html>";

    /** One part of the backend: answers the paths it knows, and null for the others. */
    public interface Area {
        JSONObject answer(String name, JSONObject request) throws JSONException;
    }

    private final HttpServer server;
    private final List<Area> areas = new ArrayList<Area>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Registered users by user_id, each with the fields the app reads, its password and token. */
    public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** Every trip the stand-in holds, booked now or for later, with the fields the app reads. */
    public final List<JSONObject> trips = new ArrayList<JSONObject>();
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
        backend.add(new Users(backend));
        backend.add(new Account(backend));
        backend.add(new Trips(backend));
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
        if (name.equals("json")) {
            // Google's web services end in /<service>/json.
            name = path.substring(0, path.length() - 5);
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        int status = 200;
        String type = "application/json";
        String reply = null;
        byte[] file = files.get(path);
        if (file != null) {
            send(exchange, 200, "image/jpeg", file);
            return;
        }
        try {
            JSONObject request = readBody(exchange);
            for (Area area : areas) {
                JSONObject answer = area.answer(name, request);
                if (answer != null) {
                    reply = answer.toString();
                    break;
                }
            }
            if ("getappkeys".equals(name)) {
                reply = appKeys().toString();
            } else if ("terms".equals(name)) {
                type = "text/html";
                reply = TERMS_PAGE;
            } else if (reply == null) {
                status = 404;
                reply = error("404").toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"success\":false,\"error_code\":\"400\"}";
        }
        send(exchange, status, type + "; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The request's fields: a JSON body, the parts of a multipart form (a file part is kept and
     * served by the stand-in; the field holds its path), and the query's parameters.
     */
    private JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, count);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject request;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            request = readParts(body.toByteArray(), contentType.substring(contentType.indexOf("boundary=") + 9));
        } else {
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            request.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return request;
    }

    private JSONObject readParts(byte[] body, String boundary) throws JSONException {
        // ISO-8859-1 keeps one char per byte, so a file part's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject fields = new JSONObject();
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=")) {
                String path = "/files/" + (files.size() + 1) + ".jpg";
                files.put(path, value.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name, url() + path);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * Stores a new user from the given fields (email, password, first_name...) with a fresh
     * user_id and token, and returns it.
     */
    public synchronized JSONObject addUser(JSONObject fields) throws JSONException {
        JSONObject user = new JSONObject(fields.toString());
        String id = "u" + (users.size() + 1);
        user.put("user_id", id).put("_id", id).put("token", "t" + id + "x" + System.nanoTime());
        users.put(id, user);
        return user;
    }

    /** The user whose user_id and token the request carries, or null. */
    public JSONObject user(JSONObject request) {
        JSONObject user = users.get(request.optString("user_id"));
        return user != null && user.optString("token").equals(request.optString("token")) ? user : null;
    }

    /** A data file of the stand-in, from the class path. */
    public static String read(String name) {
        return new Scanner(BackendStub.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
    }

    /** Adds a part of the backend; parts added first answer first. */
    public void add(Area area) {
        areas.add(area);
    }

    public static JSONObject error(String code) throws JSONException {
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
                .put("admin_phone", "+15550101")
                .put("userPath", true);
    }
}
