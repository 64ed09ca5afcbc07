// Stands in for the backend's account part: profile updates, documents, cards and wallet, emergency contacts, and the user's booked and past trips.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Account implements BackendStub.Area {

    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "phone", "bio", "address", "zipcode", "country_phone_code", "city"};
    private static final int MAX_CONTACTS = 5;

    private final BackendStub backend;
    private final JSONArray documentTypes;
    /** The drivers and the vehicle types with their prices, as the ride part of the stand-in holds them. */
    private final JSONArray drivers, types;
    private final Map<String, List<JSONObject>> documents = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> cards = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> contacts = new HashMap<String, List<JSONObject>>();
    private int lastId;

    public Account(BackendStub backend) {
        this.backend = backend;
        try {
            documentTypes = new JSONArray(BackendStub.read("document_types.json"));
            drivers = new JSONArray(BackendStub.read("drivers.json"));
            types = new JSONArray();
            JSONArray cities = new JSONObject(BackendStub.read("types.json")).getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                for (int j = 0; j < cities.getJSONObject(i).getJSONArray("types").length(); j++) {
                    types.put(cities.getJSONObject(i).getJSONArray("types").get(j));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject answer(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "userupdate": case "getuserdocument": case "uploaduserdocument": case "cards": case "addcard":
            case "card_selection": case "delete_card": case "change_user_wallet_status": case "add_wallet_amount":
            case "get_emergency_contact_list": case "add_emergency_contact": case "update_emergency_contact":
            case "delete_emergency_contact": case "getfuturetrip": case "cancelscheduledtrip": case "userhistory":
            case "usertripdetail": case "usergiverating": case "send_sms_to_emergency_contact":
                JSONObject user = backend.user(request);
                return user == null ? BackendStub.error(Users.SESSION_EXPIRED) : answer(name, request, user);
            default:
                return null;
        }
    }

    private JSONObject answer(String name, JSONObject request, JSONObject user) throws JSONException {
        String userId = user.getString("user_id");
        switch (name) {
            case "userupdate":
                return updateUser(request, user);
            case "getuserdocument":
                return success().put("userdocument", new JSONArray(documents(userId)));
            case "uploaduserdocument":
                return uploadDocument(request, user);
            case "cards":
                return cards(user);
            case "addcard":
                return addCard(request, user);
            case "card_selection":
                return selectCard(userId, request.optString("card_id"));
            case "delete_card":
                return deleteCard(userId, request.optString("card_id"));
            case "change_user_wallet_status":
                user.put("is_use_wallet", request.optInt("is_use_wallet"));
                return success();
            case "add_wallet_amount":
                return addWalletAmount(request, user);
            case "get_emergency_contact_list":
                // The app reads a false success as "no contacts".
                List<JSONObject> userContacts = list(contacts, userId);
                return userContacts.isEmpty() ? BackendStub.error("404")
                        : success().put("emergency_contact_data", new JSONArray(userContacts));
            case "add_emergency_contact":
                return addContact(request, userId);
            case "update_emergency_contact":
                return updateContact(request, userId);
            case "delete_emergency_contact":
                return remove(list(contacts, userId), request.optString("emergency_contact_detail_id"));
            case "getfuturetrip":
                return scheduledTrips(userId);
            case "cancelscheduledtrip":
                return cancelScheduledTrip(request, userId);
            case "userhistory":
                return history(userId);
            case "usertripdetail":
                return tripDetail(userTrip(userId, request.optString("trip_id")));
            case "send_sms_to_emergency_contact":
                return sendSms(request, user);
            default:
                return rate(request, userTrip(userId, request.optString("trip_id")));
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private String newId(String kind) {
        return kind + (++lastId);
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> lists, String userId) {
        List<JSONObject> list = lists.get(userId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            lists.put(userId, list);
        }
        return list;
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject item : list) {
            if (item.optString("_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject remove(List<JSONObject> list, String id) throws JSONException {
        return list.remove(find(list, id)) ? success() : BackendStub.error("404");
    }

    // A file part's field holds the stand-in's URL of the file; the app prefixes its image host to this path.
    private String relativePath(String fileUrl) {
        return fileUrl.startsWith(backend.url() + "/") ? fileUrl.substring(backend.url().length() + 1) : "";
    }

    // Profile. A manual account confirms the change with its current password; a new password replaces it.
    private JSONObject updateUser(JSONObject request, JSONObject user) throws JSONException {
        if ("manual".equals(user.optString("login_by")) && !user.optString("password").equals(request.optString("old_password"))) {
            return BackendStub.error(Users.WRONG_PASSWORD);
        }
        for (String field : PROFILE_FIELDS) {
            if (request.has(field)) {
                user.put(field, request.getString(field));
            }
        }
        if (!request.optString("new_password").isEmpty()) {
            user.put("password", request.getString("new_password"));
        }
        String picture = relativePath(request.optString("pictureData"));
        if (!picture.isEmpty()) {
            user.put("picture", picture);
        }
        JSONObject reply = new JSONObject(user.toString()).put("success", true).put("message", "181");
        reply.remove("password");
        return reply;
    }

    // Documents: one per document type, none uploaded at first; the user is done when every required one is uploaded.
    private List<JSONObject> documents(String userId) throws JSONException {
        List<JSONObject> list = documents.get(userId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            for (int i = 0; i < documentTypes.length(); i++) {
                list.add(new JSONObject(documentTypes.getJSONObject(i).toString()).put("document_picture", "")
                        .put("is_uploaded", 0).put("unique_code", "").put("expired_date", ""));
            }
            documents.put(userId, list);
        }
        return list;
    }

    // The expiry as the app sends it for a new document (Trips.utc's form), or as its form shows it
    // (yyyy-MM-dd, the phone's day) when one is re-submitted; kept in the first form.
    private static String expiryDate(String given) {
        try {
            return given.matches("\\d{4}-\\d{2}-\\d{2}") ? Trips.utc(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(given)) : given;
        } catch (ParseException e) {
            return given;
        }
    }

    private JSONObject uploadDocument(JSONObject request, JSONObject user) throws JSONException {
        JSONObject document = find(documents(user.getString("user_id")), request.optString("document_id"));
        if (document == null) {
            return BackendStub.error("404");
        }
        String picture = relativePath(request.optString("pictureData"));
        if (picture.isEmpty() && document.getString("document_picture").isEmpty()
                || document.getBoolean("is_expired_date") && request.optString("expired_date").isEmpty()
                || document.getBoolean("is_unique_code") && request.optString("unique_code").isEmpty()) {
            return BackendStub.error("481");
        }
        if (!picture.isEmpty()) {
            document.put("document_picture", picture);
        }
        document.put("is_uploaded", 1).put("unique_code", request.optString("unique_code")).put("expired_date", expiryDate(request.optString("expired_date")));
        int allUploaded = 1;
        for (JSONObject each : documents(user.getString("user_id"))) {
            if (each.getInt("option") == 1 && each.getInt("is_uploaded") == 0) {
                allUploaded = 0;
            }
        }
        user.put("is_document_uploaded", allUploaded);
        return new JSONObject(document.toString()).put("success", true).put("is_document_uploaded", allUploaded);
    }

    // Cards and wallet. The card's token comes from the card processor; the first card is the default one.
    private JSONObject cards(JSONObject user) throws JSONException {
        return success().put("wallet", user.optDouble("wallet", 0)).put("wallet_currency_code", "MYR")
                .put("is_use_wallet", user.optInt("is_use_wallet")).put("card", new JSONArray(list(cards, user.getString("user_id"))))
                .put("payment_gateway", new JSONArray().put(new JSONObject().put("id", 10).put("name", "Stripe")));
    }

    private JSONObject addCard(JSONObject request, JSONObject user) throws JSONException {
        if (!request.optString("payment_token").startsWith("tok_")) {
            return BackendStub.error("482");
        }
        List<JSONObject> list = list(cards, user.getString("user_id"));
        String now = Trips.utc(new Date());
        JSONObject card = new JSONObject().put("_id", newId("card")).put("card_type", request.optString("card_type"))
                .put("last_four", request.optString("last_four")).put("payment_token", request.getString("payment_token"))
                .put("customer_id", "cus_" + user.getString("user_id")).put("created_at", now).put("updated_at", now)
                .put("is_default", list.isEmpty() ? 1 : 0);
        list.add(card);
        return new JSONObject(card.toString()).put("success", true);
    }

    private JSONObject selectCard(String userId, String cardId) throws JSONException {
        JSONObject chosen = find(list(cards, userId), cardId);
        if (chosen == null) {
            return BackendStub.error("404");
        }
        for (JSONObject card : list(cards, userId)) {
            card.put("is_default", card == chosen ? 1 : 0);
        }
        return success();
    }

    // A user who owes for an earlier trip keeps the card until that payment is made.
    private JSONObject deleteCard(String userId, String cardId) throws JSONException {
        for (JSONObject trip : backend.trips) {
            if (trip.optString("user_id").equals(userId) && trip.optInt("is_pending_payments") == 1) {
                return BackendStub.error("464");
            }
        }
        return remove(list(cards, userId), cardId);
    }

    private JSONObject addWalletAmount(JSONObject request, JSONObject user) throws JSONException {
        double amount = request.optDouble("wallet", 0);
        // A card charge, through the billing stand-in like the trips' charges.
        boolean paid = Trips.chargesSucceed && (find(list(cards, user.getString("user_id")), request.optString("card_id")) != null
                || request.optString("payment_token").startsWith("tok_"));
        if (!paid || !(amount > 0)) {
            return BackendStub.error("482");
        }
        user.put("wallet", user.optDouble("wallet", 0) + amount);
        return success().put("wallet", user.getDouble("wallet")).put("wallet_currency_code", "MYR").put("message", "182");
    }

    // Emergency contacts, at most five a user.
    private JSONObject addContact(JSONObject request, String userId) throws JSONException {
        List<JSONObject> list = list(contacts, userId);
        if (list.size() >= MAX_CONTACTS) {
            return BackendStub.error("483");
        }
        JSONObject contact = new JSONObject().put("_id", newId("contact")).put("name", request.optString("name"))
                .put("phone", request.optString("phone")).put("is_always_share_ride_detail", request.optInt("is_always_share_ride_detail"));
        list.add(contact);
        return success().put("emergency_contact_data", contact);
    }

    private JSONObject updateContact(JSONObject request, String userId) throws JSONException {
        JSONObject contact = find(list(contacts, userId), request.optString("emergency_contact_detail_id"));
        if (contact == null) {
            return BackendStub.error("404");
        }
        contact.put("name", request.optString("name")).put("phone", request.optString("phone"))
                .put("is_always_share_ride_detail", request.optInt("is_always_share_ride_detail"));
        return success().put("emergency_contact_data", contact);
    }

    // Each contact gets a text with the rider's name and the map link of where they are; the texts are kept on the user.
    private JSONObject sendSms(JSONObject request, JSONObject user) throws JSONException {
        List<JSONObject> list = list(contacts, user.getString("user_id"));
        if (list.isEmpty()) {
            return BackendStub.error("486");
        }
        for (JSONObject contact : list) {
            user.append("sms_sent", new JSONObject().put("phone", contact.getString("phone")).put("text",
                    user.optString("first_name") + " " + user.optString("last_name") + " needs help: " + request.optString("map")));
        }
        return success();
    }

    private static JSONObject byId(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("_id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    // Trips: a scheduled trip holds server_start_time; a past one is completed or cancelled.
    private JSONObject userTrip(String userId, String tripId) {
        for (JSONObject trip : backend.trips) {
            if (trip.optString("user_id").equals(userId) && trip.optString("_id").equals(tripId)) {
                return trip;
            }
        }
        return null;
    }

    private JSONObject scheduledTrips(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject trip : backend.trips) {
            if (trip.optString("user_id").equals(userId) && trip.has("server_start_time") && trip.optInt("is_trip_cancelled") == 0) {
                list.put(new JSONObject().put("_id", trip.getString("_id")).put("source_address", trip.optString("source_address"))
                        .put("server_start_time", trip.getString("server_start_time")).put("timezone", trip.optString("timezone", "UTC")));
            }
        }
        return success().put("scheduledtrip", list);
    }

    private JSONObject cancelScheduledTrip(JSONObject request, String userId) throws JSONException {
        JSONObject trip = userTrip(userId, request.optString("scheduledtrip_id"));
        if (trip == null || !trip.has("server_start_time") || trip.optInt("is_trip_cancelled") == 1) {
            return BackendStub.error("404");
        }
        if (request.optString("cancel_reason").trim().isEmpty()) {
            return BackendStub.error("484");
        }
        trip.put("is_trip_cancelled", 1).put("is_trip_cancelled_by_user", 1).put("cancel_reason", request.getString("cancel_reason"));
        return success();
    }

    private JSONObject history(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject trip : backend.trips) {
            if (trip.optString("user_id").equals(userId) && !trip.has("server_start_time")
                    && (trip.optInt("is_trip_completed") == 1 || trip.optInt("is_trip_cancelled") == 1)) {
                JSONObject provider = byId(drivers, trip.optString("current_provider"));
                list.put(new JSONObject().put("trip_id", trip.getString("_id")).put("picture", provider.optString("picture"))
                        .put("first_name", provider.optString("first_name")).put("last_name", provider.optString("last_name"))
                        .put("total", trip.opt("total")).put("is_trip_cancelled_by_user", trip.optInt("is_trip_cancelled_by_user"))
                        .put("user_create_time", trip.getString("user_create_time")).put("time", trip.opt("total_time"))
                        .put("currency", trip.optString("currency")).put("unit", trip.optInt("unit")));
            }
        }
        return success().put("trips", list);
    }

    // The trip with its route from pickup to drop-off, its driver, its prices and a map of the route.
    private JSONObject tripDetail(JSONObject trip) throws JSONException {
        if (trip == null) {
            return BackendStub.error("404");
        }
        JSONArray route = trip.optJSONArray("startTripToEndTripLocations");
        if (route == null) {
            route = new JSONArray().put(trip.getJSONArray("sourceLocation")).put(trip.getJSONArray("destinationLocation"));
        }
        StringBuilder map = new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?size=640x400&path=");
        for (int i = 0; i < route.length(); i++) {
            map.append(i > 0 ? "|" : "").append(route.getJSONArray(i).getDouble(0)).append(',').append(route.getJSONArray(i).getDouble(1));
        }
        JSONObject service = new JSONObject(byId(types, trip.optString("service_type_id")).toString()).put("surge_multiplier", trip.optDouble("surge_multiplier", 1));
        return success().put("trip", trip).put("provider", byId(drivers, trip.optString("current_provider"))).put("tripservice", service)
                .put("startTripToEndTripLocations", route).put("map", map.toString());
    }

    private JSONObject rate(JSONObject request, JSONObject trip) throws JSONException {
        if (trip == null || trip.optInt("is_trip_completed") != 1) {
            return BackendStub.error("404");
        }
        trip.put("is_provider_rated", 1).put("user_rating", request.optDouble("rating")).put("user_review", request.optString("review"));
        return success();
    }
}
