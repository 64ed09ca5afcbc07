// Stands in for the backend's user accounts: sign-in (email or social), registration with its
// email/SMS codes, the country list, referral codes and credit, and logout.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Random;

public class Users implements BackendStub.Area {

    // Error codes, shown by the app as the strings error_code_<code>; messages as message_code_<code>.
    static final String EMAIL_NOT_REGISTERED = "431", WRONG_PASSWORD = "432", EMAIL_REGISTERED = "433",
            PHONE_REGISTERED = "434", NOT_REGISTERED = "435", INVALID_REFERRAL = "436", SESSION_EXPIRED = "451";
    private static final String[] REPLY_FIELDS = {"user_id", "token", "first_name", "last_name", "email", "phone",
            "country_phone_code", "city", "address", "zipcode", "bio", "gender", "picture", "social_unique_id",
            "login_by", "referral_code"};
    private static final String[] REGISTER_FIELDS = {"first_name", "last_name", "email", "password", "phone",
            "country_phone_code", "country", "city", "address", "zipcode", "bio", "gender", "social_unique_id",
            "login_by", "device_token"};

    /** The codes the last verification request sent by email and by SMS. */
    public static String lastEmailOtp, lastSmsOtp;

    private final BackendStub backend;
    private final JSONArray countries;
    private final Random random = new Random();

    public Users(BackendStub backend) {
        this.backend = backend;
        try {
            countries = new JSONArray(BackendStub.read("countries.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject answer(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "userslogin":
                JSONObject user = find("email", request.optString("email"));
                if (user == null) {
                    return BackendStub.error(EMAIL_NOT_REGISTERED);
                }
                return user.optString("password").equals(request.optString("password"))
                        ? signIn(user, request) : BackendStub.error(WRONG_PASSWORD);
            case "user_social_login":
                user = find("social_unique_id", request.optString("social_unique_id"));
                return user == null ? BackendStub.error(NOT_REGISTERED) : signIn(user, request);
            case "forgotpassword":
                return find("email", request.optString("email")) == null ? BackendStub.error(EMAIL_NOT_REGISTERED)
                        : new JSONObject().put("success", true).put("message", "142");
            case "country_list":
                return new JSONObject().put("success", true).put("country", countries);
            case "verification":
                JSONObject taken = taken(request);
                if (taken != null) {
                    return taken;
                }
                lastEmailOtp = String.format(Locale.US, "%06d", random.nextInt(1000000));
                lastSmsOtp = String.format(Locale.US, "%06d", random.nextInt(1000000));
                return new JSONObject().put("success", true).put("otpForEmail", lastEmailOtp).put("otpForSMS", lastSmsOtp);
            case "userregister":
                return register(request);
            case "apply_referral_code":
                return applyReferral(backend.user(request), request);
            case "getuser_referalcredit":
                user = backend.user(request);
                return user == null ? BackendStub.error(SESSION_EXPIRED) : new JSONObject().put("success", true)
                        .put("currency", country(user).optString("currency"))
                        .put("referral_credit", String.format(Locale.US, "%.2f", user.optDouble("referral_credit", 0)));
            case "logout":
                user = backend.user(request);
                if (user == null) {
                    return BackendStub.error(SESSION_EXPIRED);
                }
                user.put("token", "");
                return new JSONObject().put("success", true).put("message", "145");
            case "updateuserdevicetoken":
                // The app sends its user's id under provider_id.
                user = backend.user(new JSONObject().put("user_id", request.optString("provider_id")).put("token", request.optString("token")));
                if (user == null) {
                    return BackendStub.error(SESSION_EXPIRED);
                }
                user.put("device_token", request.optString("device_token"));
                return new JSONObject().put("success", true).put("message", "186");
            default:
                return null;
        }
    }

    /** The user's fields as the app reads them after sign-in, registration or a profile change. */
    public JSONObject reply(JSONObject user, String message) throws JSONException {
        JSONObject reply = new JSONObject().put("success", true).put("message", message);
        for (String field : REPLY_FIELDS) {
            reply.put(field, user.optString(field));
        }
        return reply.put("is_document_uploaded", user.optInt("is_document_uploaded"))
                .put("is_approved", user.optInt("is_approved", 1))
                .put("is_referral", user.optInt("is_referral"))
                .put("country_detail", new JSONObject().put("is_referral", country(user).optBoolean("is_referral")));
    }

    private JSONObject signIn(JSONObject user, JSONObject request) throws JSONException {
        user.put("token", "t" + user.getString("user_id") + "x" + System.nanoTime());
        user.put("device_token", request.optString("device_token"));
        return reply(user, "141");
    }

    private JSONObject register(JSONObject request) throws JSONException {
        JSONObject taken = taken(request);
        if (taken != null) {
            return taken;
        }
        String socialId = request.optString("social_unique_id");
        if (!socialId.isEmpty() && find("social_unique_id", socialId) != null) {
            return BackendStub.error(EMAIL_REGISTERED);
        }
        JSONObject fields = new JSONObject();
        for (String field : REGISTER_FIELDS) {
            fields.put(field, request.optString(field));
        }
        // A picture sent as a file is served by the stand-in; the app reads it as a path below its image host.
        String picture = request.optString("pictureData");
        fields.put("picture", picture.startsWith(backend.url() + "/") ? picture.substring(backend.url().length() + 1) : "");
        String name = (request.optString("first_name") + "XXX").substring(0, 3).toUpperCase(Locale.US);
        fields.put("referral_code", name + (1000 + backend.users.size()));
        fields.put("is_referral", 0).put("referral_credit", 0).put("is_document_uploaded", 0).put("is_approved", 1);
        return reply(backend.addUser(fields), "143");
    }

    private JSONObject applyReferral(JSONObject user, JSONObject request) throws JSONException {
        if (user == null) {
            return BackendStub.error(SESSION_EXPIRED);
        }
        if (request.optInt("is_skip") != 1) {
            JSONObject referrer = find("referral_code", request.optString("referral_code"));
            if (referrer == null || referrer == user || user.optInt("is_referral") == 1) {
                return BackendStub.error(INVALID_REFERRAL);
            }
            referrer.put("referral_credit", referrer.optDouble("referral_credit", 0) + country(referrer).optDouble("referral_bonus", 0));
        }
        user.put("is_referral", 1);
        return new JSONObject().put("success", true).put("is_referral", 1).put("message", "144");
    }

    // The error for an email or phone number that an account already has, or null.
    private JSONObject taken(JSONObject request) throws JSONException {
        if (find("email", request.optString("email")) != null) {
            return BackendStub.error(EMAIL_REGISTERED);
        }
        for (JSONObject user : backend.users.values()) {
            if (user.optString("phone").equals(request.optString("phone"))
                    && user.optString("country_phone_code").equals(request.optString("country_phone_code"))) {
                return BackendStub.error(PHONE_REGISTERED);
            }
        }
        return null;
    }

    private JSONObject find(String field, String value) {
        for (JSONObject user : backend.users.values()) {
            if (!value.isEmpty() && user.optString(field).equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    // The user's country by name, else by phone code; an empty object when neither is known.
    private JSONObject country(JSONObject user) throws JSONException {
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            if (country.getString("countryname").equalsIgnoreCase(user.optString("country"))) {
                return country;
            }
        }
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("countryphonecode").equals(user.optString("country_phone_code"))) {
                return countries.getJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
