// Device stand-in for the phone's geocoder (android.location.Geocoder), a Robolectric shadow registered
// for every run in robolectric.properties: it answers from the places stand-in's KnownPlaces.
package device;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.location.places.KnownPlaces;
import com.google.android.gms.location.places.Place;

import backend.Trips;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlaceGeocoder {

    @Implementation
    protected static boolean isPresent() {
        // Always true here, unlike Android, where it is false on devices without a geocoding
        // backend.
        return true;
    }

    /** The known place nearest to the point, the one the backend stand-in's geocode answers too. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses(Collections.singletonList(Trips.nearestPlace(latitude, longitude)), maxResults);
    }

    /** The known places whose name or address matches the text. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return addresses(KnownPlaces.search(locationName), maxResults);
    }

    private static List<Address> addresses(List<Place> places, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        for (Place place : places.subList(0, Math.min(maxResults, places.size()))) {
            Address address = new Address(Locale.US);
            address.setFeatureName(place.name);
            address.setAddressLine(0, place.address);
            // Every address gets the same Kuala Lumpur locality, state and country whatever its
            // coordinates, whereas the real geocoder fills these for each place.
            address.setLocality("Kuala Lumpur");
            address.setAdminArea("Federal Territory of Kuala Lumpur");
            address.setCountryName("Malaysia");
            address.setCountryCode("MY");
            address.setLatitude(place.latitude);
            address.setLongitude(place.longitude);
            addresses.add(address);
        }
        return addresses;
    }
}
