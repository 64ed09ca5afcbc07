// Stand-in for Google Play services' GeoDataApi: predictions are the known places that match the query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {

    private static final int API_NOT_CONNECTED = 17;

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        if (!client.hasConnectedApi(Places.GEO_DATA_API)) {
            return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(new Status(API_NOT_CONNECTED), predictions));
        }
        // Bounds and filter are ignored here, unlike Play services, which biases results by the
        // bounds and restricts them by the filter.
        String[] words = KnownPlaces.words(query);
        for (Place place : KnownPlaces.search(query)) {
            predictions.add(new AutocompletePrediction(place, words));
        }
        return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions));
    }
}
