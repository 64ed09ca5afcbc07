// Stands in for the backend's ride side: vehicle types per city, drivers near a point, fares, trips, the
// driver's actions on them and the rider's requests during them, invoices, home and work addresses, and the
// Google web services the app calls (geocode, distancematrix, directions), computed from KnownPlaces and
// straight-line distances.
package backend;

import com.google.android.gms.location.places.KnownPlaces;
import com.google.android.gms.location.places.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Trips implements BackendStub.Area {

    /** Town driving speed, in km per minute (30 km/h), for durations and ETAs. */
    private static final double KM_PER_MINUTE = 0.5;
    /** How far a driver may be from the pickup to show on the map or get the trip. */
    private static final double NEARBY_KM = 5;
    /** How far the driver gets between two position requests of the trip screen. */
    private static final double STEP_KM = 0.5;
    /** The minutes a driver waits at the pickup for free. */
    private static final int FREE_WAIT_MINUTES = 2;
    private static final String NO_SERVICE_IN_CITY = "410";
    private static final String NO_DRIVER_NEARBY = "411";
    private static final String NO_TRIP = "412";
    private static final String UNKNOWN_TRIP = "413";
    private static final String PENDING_PAYMENT = "464";
    private static final String CHARGE_FAILED = "465";
    private static final String INVALID_PROMO = "485";

    private final BackendStub backend;
    /** The cities served, each with its vehicle types, prices and payment modes (types.json). */
    private final JSONObject cities;
    /** The drivers, each with its vehicle type and position (drivers.json). */
    private final JSONArray drivers;
    /**
     * Whether charging a card (a trip, a pending payment, a wallet top-up) succeeds: a billing stand-in, unpaid unless a
     * test sets it (and clears it again when done).
     */
    public static boolean chargesSucceed;

    public Trips(BackendStub backend) {
        this.backend = backend;
        try {
            cities = new JSONObject(BackendStub.read("types.json"));
            drivers = new JSONArray(BackendStub.read("drivers.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject answer(String name, JSONObject request) throws JSONException {
        synchronized (backend) {
            switch (name) {
                case "geocode":
                    return geocode(request);
                case "distancematrix":
                    return distanceMatrix(request);
                case "directions":
                    return directions(request);
                case "info":
                    return tripInfo(request);
                case "get_provider_info":
                    JSONObject driver = driver(request.optString("provider_id"));
                    return driver == null ? BackendStub.error(UNKNOWN_TRIP) : ok().put("provider", driver);
                case "stub_driver":
                    return drive(request.optString("trip_id"), request.optString("action"));
                case "getproviderlatlong":
                    JSONObject driven = trip(request.optString("trip_id"));
                    return driven == null || driver(driven.optString("current_provider")) == null
                            ? BackendStub.error(UNKNOWN_TRIP) : driverPosition(driven);
                case "typelist_selectedcountrycity":
                case "getnearbyprovider":
                case "getfareestimate":
                case "createtrip":
                case "usergettripstatus":
                case "pay_pending_payment":
                case "get_home_address":
                case "set_home_address":
                case "getgooglemappath":
                case "usersetdestination":
                case "userchangepaymenttype":
                case "apply_promo_code":
                case "canceltrip":
                case "pay_payment":
                case "user_submit_invoice":
                case "getuserinvoice":
                    JSONObject user = backend.user(request);
                    return user == null ? BackendStub.error(Users.SESSION_EXPIRED) : answer(name, request, user);
                default:
                    return null;
            }
        }
    }

    private JSONObject answer(String name, JSONObject request, JSONObject user) throws JSONException {
        switch (name) {
            case "typelist_selectedcountrycity":
                return vehicleTypes(request);
            case "getnearbyprovider":
                JSONArray near = nearbyDrivers(request.getDouble("latitude"), request.getDouble("longitude"), request.optString("service_type_id"));
                return near.length() == 0 ? BackendStub.error(NO_DRIVER_NEARBY) : ok().put("providers", near);
            case "getfareestimate":
                return fareEstimate(request);
            case "createtrip":
                return createTrip(request, user);
            case "usergettripstatus":
                return tripStatus(user);
            case "pay_pending_payment":
                JSONObject unpaid = trip(request.optString("trip_id"));
                if (unpaid == null || !chargesSucceed) {
                    return BackendStub.error(CHARGE_FAILED);
                }
                unpaid.put("is_pending_payments", 0).put("payment_status", 1)
                        .put("card_payment", unpaid.optDouble("remaining_payment", 0)).put("remaining_payment", 0);
                return ok();
            case "getgooglemappath":
            case "usersetdestination":
            case "userchangepaymenttype":
            case "apply_promo_code":
            case "canceltrip":
            case "pay_payment":
            case "user_submit_invoice":
            case "getuserinvoice":
                JSONObject trip = trip(request.optString("trip_id"));
                boolean own = trip != null && trip.optString("user_id").equals(user.getString("user_id"));
                return own ? onTrip(name, request, trip) : BackendStub.error(UNKNOWN_TRIP);
            case "get_home_address":
                return ok().put("user_address", new JSONObject()
                        .put("home_address", user.optString("home_address")).put("home_location", user.optJSONArray("home_location"))
                        .put("work_address", user.optString("work_address")).put("work_location", user.optJSONArray("work_location")));
            default:
                for (String kind : new String[]{"home", "work"}) {
                    if (request.has(kind + "_address")) {
                        user.put(kind + "_address", request.getString(kind + "_address")).put(kind + "_location",
                                new JSONArray().put(request.getDouble(kind + "_latitude")).put(request.getDouble(kind + "_longitude")));
                    }
                }
                return ok();
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    // Places and distances.

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    public static Place nearestPlace(double lat, double lng) {
        Place nearest = null;
        for (Place place : KnownPlaces.PLACES) {
            if (nearest == null || km(lat, lng, place.latitude, place.longitude) < km(lat, lng, nearest.latitude, nearest.longitude)) {
                nearest = place;
            }
        }
        return nearest;
    }

    /** The served city that holds the point, or null. */
    private JSONObject cityAt(double lat, double lng) throws JSONException {
        JSONArray list = cities.getJSONArray("cities");
        for (int i = 0; i < list.length(); i++) {
            JSONObject city = list.getJSONObject(i);
            if (km(lat, lng, city.getDouble("latitude"), city.getDouble("longitude")) <= city.getDouble("radius_km")) {
                return city;
            }
        }
        return null;
    }

    private static JSONObject component(String name, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", shortName).put("types", new JSONArray().put(type).put("political"));
    }

    // By address (words of a known place's name or address) or by latlng (the nearest known place).
    private JSONObject geocode(JSONObject request) throws JSONException {
        Place place;
        if (request.has("latlng")) {
            double[] at = point(request.getString("latlng"));
            place = nearestPlace(at[0], at[1]);
        } else {
            List<Place> found = KnownPlaces.search(request.optString("address"));
            place = found.isEmpty() ? null : found.get(0);
        }
        // Google's Geocoding API resolves any address or coordinate it has data for. In this stub,
        // an address only matches words of KnownPlaces, and a latlng always snaps to the nearest
        // known place, however far away it is. A place outside every served city's radius gives
        // ZERO_RESULTS, even though Google would find it. When a place is found, the reply carries
        // exactly one result, with only locality, state and country components.
        JSONObject city = place == null ? null : cityAt(place.latitude, place.longitude);
        if (city == null) {
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        JSONArray components = new JSONArray()
                .put(component(city.getString("city"), city.getString("city"), "locality"))
                .put(component(city.getString("state"), city.getString("state"), "administrative_area_level_1"))
                .put(component(city.getString("country"), city.getString("country_code"), "country"));
        JSONObject result = new JSONObject().put("formatted_address", place.address).put("place_id", place.id)
                .put("address_components", components)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.latitude).put("lng", place.longitude)));
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
    }

    private static JSONObject leg(double[] from, double[] to) throws JSONException {
        double km = km(from[0], from[1], to[0], to[1]);
        // Google's Distance Matrix and Directions measure distance and time along roads. Here the
        // distance is the straight great-circle length, and the time assumes 30 km/h with a floor
        // of 60 s for any nonzero distance. For example, 3 km gives 360 s and "6 mins", and 0.2 km
        // gives 60 s. The text is always in km: this stub ignores any units parameter that Google
        // would honour. The element status is always OK, even where Google would find no route.
        long seconds = km == 0 ? 0 : Math.max(60, Math.round(km / KM_PER_MINUTE * 60));
        return new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(km * 1000)).put("text", String.format(Locale.US, "%.1f km", km)))
                .put("duration", new JSONObject().put("value", seconds).put("text", Math.round(seconds / 60.0) + " mins"))
                .put("status", "OK");
    }

    private JSONObject distanceMatrix(JSONObject request) throws JSONException {
        // Google accepts several origins and destinations separated by '|', as coordinates or
        // place names. This stub reads only one "lat,lng" pair each, so the reply always has a
        // single row with a single element. A place name or a second pair fails in
        // Double.parseDouble instead of being looked up.
        double[] from = point(request.getString("origins"));
        double[] to = point(request.getString("destinations"));
        return new JSONObject().put("status", "OK")
                .put("origin_addresses", new JSONArray().put(nearestPlace(from[0], from[1]).address))
                .put("destination_addresses", new JSONArray().put(nearestPlace(to[0], to[1]).address))
                .put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(leg(from, to)))));
    }

    // A straight route: one leg whose single step runs from the origin to the destination.
    private JSONObject directions(JSONObject request) throws JSONException {
        double[] from = point(request.getString("origin"));
        double[] to = point(request.getString("destination"));
        // Google's Directions API follows the road network and returns many steps, with a polyline
        // through every turn. Here the polyline encodes only the two end points, so the one leg
        // has one step and the app draws a straight segment. The status is always OK, where Google
        // can answer ZERO_RESULTS when no route exists.
        String line = polyline(from, to);
        JSONObject leg = leg(from, to)
                .put("start_address", nearestPlace(from[0], from[1]).address)
                .put("end_address", nearestPlace(to[0], to[1]).address)
                .put("steps", new JSONArray().put(new JSONObject().put("polyline", new JSONObject().put("points", line))));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
                .put("legs", new JSONArray().put(leg)).put("overview_polyline", new JSONObject().put("points", line))));
    }

    // Google's encoded polyline: per point, the latitude and longitude deltas in 1e-5 degrees.
    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    // Vehicle types and fares.

    private JSONObject vehicleTypes(JSONObject request) throws JSONException {
        JSONObject city = cityAt(request.optDouble("latitude"), request.optDouble("longitude"));
        if (city == null || !city.getString("city").equalsIgnoreCase(request.optString("city"))) {
            return BackendStub.error(NO_SERVICE_IN_CITY);
        }
        JSONObject detail = new JSONObject(city, new String[]{"is_payment_mode_card", "is_payment_mode_cash", "isPromoApplyForCard",
                "isPromoApplyForCash", "timezone", "is_ask_user_for_fixed_fare", "unit", "payment_gateway"});
        JSONArray types = new JSONArray();
        JSONArray own = city.getJSONArray("types");
        for (int i = 0; i < own.length(); i++) {
            JSONObject type = own.getJSONObject(i);
            JSONObject cityType = new JSONObject(type.toString()).put("is_surge_hours", 0)
                    .put("surge_multiplier", "1").put("surge_start_hour", "").put("surge_end_hour", "")
                    .put("type_details", new JSONObject().put("_id", type.getString("type_id")).put("typename", type.getString("typename"))
                            .put("description", type.getString("description")).put("type_image_url", type.getString("type_image_url"))
                            .put("map_pin_image_url", type.getString("map_pin_image_url")));
            types.put(cityType);
        }
        return ok().put("server_time", utc(new Date())).put("currency", city.getString("currency")).put("city_detail", detail)
                .put("citytypes", types).put("payment_gateway", cities.getJSONArray("payment_gateway"));
    }

    static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The city type with the given _id, with its city under "city". */
    private JSONObject type(String serviceTypeId) throws JSONException {
        JSONArray list = cities.getJSONArray("cities");
        for (int i = 0; i < list.length(); i++) {
            JSONArray types = list.getJSONObject(i).getJSONArray("types");
            for (int j = 0; j < types.length(); j++) {
                if (types.getJSONObject(j).getString("_id").equals(serviceTypeId)) {
                    return new JSONObject(types.getJSONObject(j).toString()).put("city", list.getJSONObject(i));
                }
            }
        }
        return null;
    }

    /** The base price covers the first base_price_distance km; then per km and per minute, never under the minimum fare. */
    static double fare(JSONObject type, double km, double minutes) throws JSONException {
        double fare = type.getDouble("base_price") + Math.max(0, km - type.getDouble("base_price_distance")) * type.getDouble("price_per_unit_distance")
                + minutes * type.getDouble("price_for_total_time");
        return Math.round(Math.max(fare, type.getDouble("min_fare")) * 100) / 100.0;
    }

    // Every type of the rider's city with its fare to the destination.
    private JSONObject tripInfo(JSONObject request) throws JSONException {
        double lat = request.getDouble("rider_latitude");
        double lng = request.getDouble("rider_longitude");
        JSONObject city = cityAt(lat, lng);
        if (city == null) {
            return BackendStub.error(NO_SERVICE_IN_CITY);
        }
        double km = km(lat, lng, request.getDouble("destination_latitude"), request.getDouble("destination_longitude"));
        double minutes = km / KM_PER_MINUTE;
        JSONArray fares = new JSONArray();
        JSONArray types = city.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            fares.put(new JSONObject().put("typeid", type.getString("_id")).put("car_type", type.getString("typename"))
                    .put("estimated_fare", String.valueOf(fare(type, km, minutes))).put("price_per_distance", type.getString("price_per_unit_distance")));
        }
        return ok().put("distance_km", String.format(Locale.US, "%.2f", km)).put("duration_minutes", String.valueOf(Math.round(minutes)))
                .put("fares", fares);
    }

    // distance in metres and time in seconds, as the app measured them.
    private JSONObject fareEstimate(JSONObject request) throws JSONException {
        JSONObject type = type(request.optString("service_type_id"));
        if (type == null) {
            return BackendStub.error(NO_SERVICE_IN_CITY);
        }
        double fare = fare(type, request.optDouble("distance", 0) / 1000, request.optDouble("time", 0) / 60);
        return ok().put("estimated_fare", fare).put("distance", request.optDouble("distance", 0)).put("time", request.optInt("time"))
                .put("trip_type", 0).put("base_price", type.getDouble("base_price")).put("fixed_price", fare);
    }

    // Drivers.

    private JSONObject driver(String id) throws JSONException {
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("_id").equals(id)) {
                return drivers.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean busy(String driverId) throws JSONException {
        for (JSONObject trip : backend.trips) {
            if (driverId.equals(trip.optString("current_provider")) && trip.optInt("is_trip_end") == 0 && trip.optInt("is_trip_cancelled") == 0) {
                return true;
            }
        }
        return false;
    }

    /** The free drivers of the type within NEARBY_KM, nearest first. */
    private JSONArray nearbyDrivers(final double lat, final double lng, String serviceTypeId) throws JSONException {
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            if (driver.getString("service_type").equals(serviceTypeId) && distance(driver, lat, lng) <= NEARBY_KM && !busy(driver.getString("_id"))) {
                near.add(driver);
            }
        }
        Collections.sort(near, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject one, JSONObject other) {
                return Double.compare(distance(one, lat, lng), distance(other, lat, lng));
            }
        });
        return new JSONArray(near);
    }

    private static double distance(JSONObject driver, double lat, double lng) {
        JSONArray at = driver.optJSONArray("providerLocation");
        return km(lat, lng, at.optDouble(0), at.optDouble(1));
    }

    // Trips.

    private JSONObject trip(String id) {
        for (JSONObject trip : backend.trips) {
            if (trip.optString("_id").equals(id)) {
                return trip;
            }
        }
        return null;
    }

    /** The user's trip that is not yet over for them: not cancelled and not yet rated. */
    public JSONObject currentTrip(String userId) {
        for (int i = backend.trips.size() - 1; i >= 0; i--) {
            JSONObject trip = backend.trips.get(i);
            if (trip.optString("user_id").equals(userId) && trip.optInt("is_trip_cancelled") == 0 && trip.optInt("is_provider_rated") == 0
                    && trip.optInt("is_schedule_trip") == 0) {
                return trip;
            }
        }
        return null;
    }

    // The trip goes to the nearest free driver of the type, who accepts or declines it through the driver path.
    private JSONObject createTrip(JSONObject request, JSONObject user) throws JSONException {
        for (JSONObject trip : backend.trips) {
            if (trip.optString("user_id").equals(user.getString("user_id")) && trip.optInt("is_pending_payments") == 1) {
                return BackendStub.error(PENDING_PAYMENT).put("trip_id", trip.getString("_id"));
            }
        }
        JSONObject type = type(request.optString("service_type_id"));
        if (type == null) {
            return BackendStub.error(NO_SERVICE_IN_CITY);
        }
        double lat = request.getDouble("latitude");
        double lng = request.getDouble("longitude");
        JSONArray near = nearbyDrivers(lat, lng, type.getString("_id"));
        if (near.length() == 0) {
            return BackendStub.error(NO_DRIVER_NEARBY);
        }
        JSONObject driver = near.getJSONObject(0);
        JSONObject city = type.getJSONObject("city");
        JSONObject trip = new JSONObject()
                .put("_id", "trip" + (backend.trips.size() + 1)).put("unique_id", backend.trips.size() + 1)
                .put("user_id", user.getString("user_id")).put("current_provider", driver.getString("_id"))
                .put("service_type_id", type.getString("_id")).put("type_name", type.getString("typename"))
                .put("source_address", request.optString("source_address")).put("sourceLocation", new JSONArray().put(lat).put(lng))
                .put("destination_address", request.optString("destination_address"))
                .put("destinationLocation", new JSONArray().put(request.optDouble("d_latitude")).put(request.optDouble("d_longitude")))
                .put("payment_mode", request.optInt("payment_mode")).put("is_fixed_fare", request.optBoolean("is_fixed_fare"))
                .put("fixed_price", request.optDouble("fixed_price", 0)).put("estimated_fare", request.optDouble("provider_service_fees", 0))
                .put("timezone", request.optString("timezone")).put("currency", city.getString("currency")).put("unit", city.getInt("unit"))
                .put("is_provider_accepted", 0).put("is_provider_status", 0).put("is_trip_end", 0).put("is_trip_cancelled", 0)
                .put("is_trip_completed", 0).put("is_provider_rated", 0).put("is_pending_payments", 0).put("is_tip", false)
                .put("trip_type", 0).put("trip_type_amount", 0).put("total", 0).put("total_after_surge_fees", 0)
                .put("promo_payment", 0).put("referral_payment", 0).put("user_create_time", utc(new Date()));
        backend.trips.add(trip);
        return ok().put("trip_id", trip.getString("_id")).put("provider_id", driver.getString("_id"))
                .put("first_name", driver.optString("first_name")).put("last_name", driver.optString("last_name"))
                .put("picture", driver.optString("picture")).put("phone", driver.optString("phone"))
                .put("car_model", driver.optString("car_model")).put("car_number", driver.optString("car_number"));
    }

    private JSONObject tripStatus(JSONObject user) throws JSONException {
        JSONObject trip = currentTrip(user.getString("user_id"));
        if (trip == null) {
            return BackendStub.error(NO_TRIP);
        }
        JSONObject type = type(trip.getString("service_type_id"));
        JSONObject city = type.getJSONObject("city");
        return ok().put("trip", trip).put("map_pin_image_url", type.getString("map_pin_image_url"))
                .put("cancellation_fee", type.getDouble("cancellation_fee")).put("price_for_waiting_time", type.getDouble("price_for_waiting_time"))
                .put("waiting_time_start_after_minute", String.valueOf(FREE_WAIT_MINUTES)).put("total_wait_time", waitedSeconds(trip))
                .put("isPromoUsed", trip.has("promo_code") ? 1 : 0)
                .put("city_detail", new JSONObject(city, new String[]{"is_payment_mode_card", "is_payment_mode_cash",
                        "isPromoApplyForCard", "isPromoApplyForCash", "timezone", "unit"}));
    }

    /**
     * The stand-in-only driver path: the trip's driver accepts (push 203), starts towards the rider (200),
     * arrives (204), starts the trip (206) or ends it (209); "decline" leaves the trip with no driver (213), and
     * "cancel" is the driver's cancelling it (214).
     * The reply names the push that the run then delivers.
     */
    private JSONObject drive(String tripId, String action) throws JSONException {
        JSONObject trip = trip(tripId);
        if (trip == null) {
            return BackendStub.error(UNKNOWN_TRIP);
        }
        String push;
        switch (action) {
            case "accept":
                trip.put("is_provider_accepted", 1).put("is_provider_status", 1).put("provider_trip_start_time", utc(new Date()))
                        .put("providerLocation", driver(trip.getString("current_provider")).getJSONArray("providerLocation"));
                push = "203";
                break;
            case "coming":
                trip.put("is_provider_status", 2);
                push = "200";
                break;
            case "arrive":
                trip.put("is_provider_status", 4).put("providerLocation", trip.getJSONArray("sourceLocation"))
                        .put("provider_arrived_time", System.currentTimeMillis());
                push = "204";
                break;
            case "start":
                trip.put("total_waiting_time", Math.max(0, waitedSeconds(trip)) / 60).put("is_provider_status", 6)
                        .put("start_time", System.currentTimeMillis()).put("providerLocation", trip.getJSONArray("sourceLocation"))
                        .put("startTripToEndTripLocations", new JSONArray().put(trip.getJSONArray("sourceLocation")));
                push = "206";
                break;
            case "end":
                endTrip(trip);
                push = "209";
                break;
            case "decline":
                trip.put("is_trip_cancelled", 1).put("current_provider", "");
                push = "213";
                break;
            case "cancel":
                trip.put("is_trip_cancelled", 1).put("is_trip_cancelled_by_provider", 1);
                push = "214";
                break;
            default:
                return BackendStub.error(UNKNOWN_TRIP);
        }
        return ok().put("trip", trip).put("push", push);
    }

    /** Seconds the driver has waited at the pickup beyond the free minutes; less than 0 while they last. */
    private static int waitedSeconds(JSONObject trip) {
        long arrived = trip.optLong("provider_arrived_time", 0);
        if (arrived == 0 || trip.optInt("is_provider_status") != 4) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - arrived) / 1000) - FREE_WAIT_MINUTES * 60;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double length(JSONArray path) throws JSONException {
        double km = 0;
        for (int i = 1; i < path.length(); i++) {
            km += km(path.getJSONArray(i - 1).getDouble(0), path.getJSONArray(i - 1).getDouble(1),
                    path.getJSONArray(i).getDouble(0), path.getJSONArray(i).getDouble(1));
        }
        return km;
    }

    /**
     * Each position request moves the driver STEP_KM on a straight line: towards the pickup once the trip is
     * accepted, towards the destination once it has started; the driven path is the trip's route, and its
     * length and time at town speed are the trip's distance and time so far.
     */
    private JSONObject driverPosition(JSONObject trip) throws JSONException {
        JSONArray at = trip.optJSONArray("providerLocation");
        if (at == null) {
            at = driver(trip.getString("current_provider")).getJSONArray("providerLocation");
        }
        int status = trip.optInt("is_provider_status");
        double bearing = trip.optDouble("bearing", 0);
        if (status == 1 || status == 2 || status == 6) {
            JSONArray goal = trip.getJSONArray(status == 6 ? "destinationLocation" : "sourceLocation");
            double[] from = {at.getDouble(0), at.getDouble(1)};
            double[] to = {goal.getDouble(0), goal.getDouble(1)};
            double left = km(from[0], from[1], to[0], to[1]);
            double share = left <= STEP_KM ? 1 : STEP_KM / left;
            at = new JSONArray().put(Math.round((from[0] + (to[0] - from[0]) * share) * 1e6) / 1e6)
                    .put(Math.round((from[1] + (to[1] - from[1]) * share) * 1e6) / 1e6);
            if (left > 0) {
                double lat1 = Math.toRadians(from[0]), lat2 = Math.toRadians(to[0]), dLng = Math.toRadians(to[1] - from[1]);
                bearing = (Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                        Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng))) + 360) % 360;
            }
            trip.put("providerLocation", at).put("bearing", bearing);
            if (status == 6) {
                trip.getJSONArray("startTripToEndTripLocations").put(at);
            }
        }
        JSONArray path = trip.optJSONArray("startTripToEndTripLocations");
        double driven = path == null ? 0 : length(path);
        return ok().put("providerLocation", at).put("bearing", bearing)
                .put("total_distance", round(driven)).put("total_time", Math.round(driven / KM_PER_MINUTE));
    }

    // The rider's requests about the trip.
    private JSONObject onTrip(String name, JSONObject request, JSONObject trip) throws JSONException {
        switch (name) {
            case "getgooglemappath":
                // No stored road route: the app asks the directions service for it.
                JSONArray path = trip.optJSONArray("startTripToEndTripLocations");
                return ok().put("triplocation", new JSONObject().put("googlePickUpLocationToDestinationLocation", "")
                        .put("startTripToEndTripLocations", path == null ? new JSONArray() : path));
            case "usersetdestination":
                JSONArray destination = new JSONArray().put(request.getDouble("d_latitude")).put(request.getDouble("d_longitude"));
                trip.put("destinationLocation", destination).put("destination_address", request.optString("destination_address"));
                return ok().put("message", "183").put("destinationLocation", destination);
            case "userchangepaymenttype":
                trip.put("payment_mode", request.getInt("payment_type"));
                return ok().put("message", "184");
            case "apply_promo_code":
                JSONArray promos = type(trip.getString("service_type_id")).getJSONObject("city").optJSONArray("promo_codes");
                for (int i = 0; promos != null && i < promos.length() && !trip.has("promo_code"); i++) {
                    if (promos.getJSONObject(i).getString("code").equalsIgnoreCase(request.optString("promocode").trim())) {
                        trip.put("promo_code", promos.getJSONObject(i).getString("code")).put("promo_value", promos.getJSONObject(i).getDouble("value"));
                        return ok().put("message", "185");
                    }
                }
                return BackendStub.error(INVALID_PROMO);
            case "canceltrip":
                trip.put("is_trip_cancelled", 1).put("is_trip_cancelled_by_user", 1).put("cancel_reason", request.optString("cancel_reason"));
                return ok().put("message", "187");
            case "pay_payment":
                if (trip.optInt("is_trip_end") == 1 && trip.optInt("payment_status") == 0) {
                    double tip = Math.max(0, request.optDouble("tip_amount", 0));
                    trip.put("tip_amount", tip).put("total", round(trip.getDouble("total") + tip));
                    pay(trip);
                }
                return ok();
            default:
                if (trip.optInt("is_trip_end") != 1) {
                    return BackendStub.error(UNKNOWN_TRIP);
                }
                if (name.equals("user_submit_invoice")) {
                    trip.put("is_user_invoice_submitted", 1);
                    return ok();
                }
                JSONObject service = type(trip.getString("service_type_id"));
                service.remove("city");
                return ok().put("trip", trip).put("tripservice", service.put("surge_multiplier", trip.optDouble("surge_multiplier", 1)));
        }
    }

    /**
     * The invoice: the type's base price, the price of the driven distance beyond the base distance and of its
     * time at town speed, and of the waiting beyond the free minutes, at least the minimum fare (or the fixed
     * price), with tax, less the promo. With tips on, the rider pays after the tip dialog; else at once.
     */
    private void endTrip(JSONObject trip) throws JSONException {
        JSONObject type = type(trip.getString("service_type_id"));
        JSONArray path = trip.has("startTripToEndTripLocations") ? trip.getJSONArray("startTripToEndTripLocations")
                : new JSONArray().put(trip.getJSONArray("sourceLocation"));
        path.put(trip.getJSONArray("destinationLocation"));
        double km = round(length(path));
        double minutes = Math.round(km / KM_PER_MINUTE);
        double distanceCost = round(Math.max(0, km - type.getDouble("base_price_distance")) * type.getDouble("price_per_unit_distance"));
        double timeCost = round(minutes * type.getDouble("price_for_total_time"));
        double waitingCost = round(trip.optInt("total_waiting_time") * type.getDouble("price_for_waiting_time"));
        double metered = type.getDouble("base_price") + distanceCost + timeCost + waitingCost;
        double fare = round(trip.optBoolean("is_fixed_fare") ? trip.getDouble("fixed_price") : Math.max(metered, type.getDouble("min_fare")));
        double tax = trip.optBoolean("is_fixed_fare") ? 0 : round(fare * type.getDouble("tax") / 100);
        double promo = Math.min(trip.optDouble("promo_value", 0), fare + tax);
        trip.put("is_provider_status", 9).put("is_trip_end", 1).put("is_trip_completed", 1).put("providerLocation", trip.getJSONArray("destinationLocation"))
                .put("startTripToEndTripLocations", path).put("total_distance", km).put("total_time", minutes)
                .put("distance_cost", distanceCost).put("time_cost", timeCost).put("waiting_time_cost", waitingCost)
                .put("is_min_fare_used", !trip.optBoolean("is_fixed_fare") && metered < type.getDouble("min_fare") ? 1 : 0)
                .put("surge_multiplier", 1).put("surge_fee", 0).put("total_after_surge_fees", fare).put("tax_fee", tax)
                .put("total_after_tax_fees", round(fare + tax)).put("promo_payment", promo).put("total", round(fare + tax - promo))
                .put("tip_amount", 0).put("toll_amount", 0).put("user_miscellaneous_fee", 0).put("user_tax_fee", 0)
                .put("provider_miscellaneous_fee", 0).put("provider_tax_fee", 0)
                .put("invoice_number", String.format(Locale.US, "INV%05d", trip.getInt("unique_id"))).put("payment_status", 0);
        if (!trip.optBoolean("is_tip")) {
            pay(trip);
        }
    }

    /** Cash is paid to the driver; a card is charged through the billing stand-in, and what it refuses stays pending. */
    private static void pay(JSONObject trip) throws JSONException {
        double total = trip.getDouble("total");
        boolean card = trip.getInt("payment_mode") == 0;
        boolean paid = !card || chargesSucceed;
        trip.put("cash_payment", card ? 0 : total).put("card_payment", card && paid ? total : 0).put("wallet_payment", 0)
                .put("remaining_payment", paid ? 0 : total).put("is_pending_payments", paid ? 0 : 1).put("payment_status", 1);
    }
}
