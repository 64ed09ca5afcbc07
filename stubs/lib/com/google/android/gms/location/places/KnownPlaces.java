// Stand-in data for Google Play services' Places: the places that place search knows, all in Kuala Lumpur; the backend stand-in's geocoder uses the same list.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Places autocomplete asks Google's servers; here search and lookup by id run only over this fixed
 * list of places.
 */
public final class KnownPlaces {

    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            new Place("suria-klcc", "Suria KLCC", "Jalan Ampang, Kuala Lumpur City Centre, 50088 Kuala Lumpur, Malaysia", 3.1581, 101.7122),
            new Place("petronas-towers", "Petronas Twin Towers", "Jalan Ampang, Kuala Lumpur City Centre, 50088 Kuala Lumpur, Malaysia", 3.1579, 101.7116),
            new Place("pavilion-kl", "Pavilion Kuala Lumpur", "168 Jalan Bukit Bintang, 55100 Kuala Lumpur, Malaysia", 3.1490, 101.7134),
            new Place("times-square", "Berjaya Times Square", "1 Jalan Imbi, 55100 Kuala Lumpur, Malaysia", 3.1424, 101.7107),
            new Place("kl-tower", "Menara Kuala Lumpur", "2 Jalan Punchak, 50250 Kuala Lumpur, Malaysia", 3.1528, 101.7039),
            new Place("merdeka-square", "Dataran Merdeka", "Jalan Raja, 50050 Kuala Lumpur, Malaysia", 3.1478, 101.6934),
            new Place("central-market", "Central Market", "Jalan Hang Kasturi, 50050 Kuala Lumpur, Malaysia", 3.1456, 101.6955),
            new Place("kl-sentral", "KL Sentral", "Jalan Stesen Sentral 5, 50470 Kuala Lumpur, Malaysia", 3.1340, 101.6863),
            new Place("mid-valley", "Mid Valley Megamall", "Lingkaran Syed Putra, Mid Valley City, 59200 Kuala Lumpur, Malaysia", 3.1178, 101.6776),
            new Place("bangsar-village", "Bangsar Village", "1 Jalan Telawi 1, Bangsar Baru, 59100 Kuala Lumpur, Malaysia", 3.1306, 101.6710),
            new Place("titiwangsa-lake", "Titiwangsa Lake Gardens", "Jalan Kuantan, Titiwangsa, 53200 Kuala Lumpur, Malaysia", 3.1793, 101.7055)));

    public static Place byId(String id) {
        for (Place place : PLACES) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    // Places whose name or address holds every word of the text, ignoring case and punctuation.
    public static List<Place> search(String text) {
        String[] words = words(text);
        List<Place> found = new ArrayList<Place>();
        for (Place place : PLACES) {
            String known = (place.name + " " + place.address).toLowerCase(Locale.ROOT);
            boolean matches = words.length > 0;
            for (String word : words) {
                matches &= known.contains(word);
            }
            if (matches) {
                found.add(place);
            }
        }
        return found;
    }

    static String[] words(String text) {
        String plain = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return plain.isEmpty() ? new String[0] : plain.split(" ");
    }
}
