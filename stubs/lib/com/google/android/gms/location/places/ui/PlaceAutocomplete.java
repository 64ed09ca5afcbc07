// Stand-in for Google Play services' PlaceAutocomplete: the picker is played by the run, which hands back a result intent with the id of a known place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.KnownPlaces;
import com.google.android.gms.location.places.Place;

public class PlaceAutocomplete {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_PLACE_ID = "place_id";

    public static Place getPlace(Context context, Intent intent) {
        return KnownPlaces.byId(intent.getStringExtra(EXTRA_PLACE_ID));
    }

    public static class IntentBuilder {

        private final Intent intent = new Intent(ACTION_PICK_PLACE);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            // The filter is dropped here; in Play services the picker applies it.
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Returns the intent without checking for Play services, so it never throws here.
            return intent;
        }
    }
}
