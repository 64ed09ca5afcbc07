/*
 * Robolectric tests drive four of the app's UI pieces on a bare activity and check what a user
 * would see or trigger: the yes/no dialog's callbacks, the country search and pick, place
 * suggestions before and after the location client disconnects, and a fare estimate refilled for a
 * second vehicle type. Each test records callback hits as strings in the shared calls list and
 * compares its printed form, so the order of the calls matters. Counts and texts are read only
 * after a new AppRun has settled the queued work. JUnit builds a new instance for each test, so
 * the activity and the list start fresh every time.
 */
package com.ixrera.eber.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.ixrera.R;
import com.ixrera.eber.AppRun;
import com.ixrera.eber.adapter.PlaceAutocompleteAdapter;
import com.ixrera.eber.models.Country;
import com.ixrera.eber.utils.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void confirmDialogButtonsReachTheirCallbacks() {
        ConfirmDialog dialog = new ConfirmDialog(activity, "Title", "Sure?", "Yes", "No") {
            @Override
            public void onYes() {
                calls.add("yes");
            }

            @Override
            public void onNo() {
                calls.add("no");
            }
        };
        dialog.show();
        dialog.findViewById(R.id.btnNo).performClick();
        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals("[no, yes]", calls.toString());
        // Both clicks ran only the overridden callbacks, which record and never dismiss, so the
        // dialog staying open shows that the buttons themselves do not close it.
        assertTrue("only the callbacks close it", dialog.isShowing());
    }

    @Test
    public void countryListNarrowsAsTheUserTypesAndReportsThePickedCountry() throws Exception {
        ArrayList<Country> countries = new ArrayList<Country>();
        for (String name : new String[]{"China", "India", "Indonesia", "Malaysia"}) {
            Country country = new Country();
            country.setCountryName(name);
            // The codes are filler built from the name length, so "India" gives "+5". The test
            // reads only the names.
            country.setCountryPhoneCode("+" + name.length());
            countries.add(country);
        }
        CountryCodeDialog dialog = new CountryCodeDialog(activity, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> shown) {
                calls.add(shown.get(position).getCountryName());
            }
        };
        dialog.show();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.rcvCountryCode);
        EditText search = (EditText) dialog.findViewById(R.id.etCountrySearch);

        // The match is on the prefix: "in" keeps India and Indonesia but not China, whose "in" is
        // mid-word, so there are 2 rows and row 1 is Indonesia.
        search.setText("in");
        new AppRun().settle();
        assertEquals("the match is on the start of the name", 2, list.getAdapter().getItemCount());
        AppRun.tap(list, 1);
        assertEquals("[Indonesia]", calls.toString());

        // Nothing starts with "xyz", yet the expected count stays 2, the rows left from the
        // previous search.
        search.setText("xyz");
        new AppRun().settle();
        assertEquals("no match keeps the last list", 2, list.getAdapter().getItemCount());
        // Clearing the text brings back all four countries.
        search.setText("");
        new AppRun().settle();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void placeSuggestionsFollowTheTypedText() throws Exception {
        LocationHelper helper = new LocationHelper(activity);
        helper.setLocationCallback(new LocationHelper.LocationCallback() {
            public void onLocationChanged(Location location) {
            }

            public void onConnected(Bundle bundle) {
                calls.add("connected");
            }

            public void onConnectionFailed(ConnectionResult result) {
            }
        });
        helper.connect();
        // connect only queues its work on the main looper, so idling the looper is what delivers
        // onConnected before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[connected]", calls.toString());
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(activity, helper.googleApiClient, null, null, "", "");

        // Suggestions arrive through the adapter's filter and are counted only after settling.
        // "jalan ampang" is expected to give two rows, with Suria KLCC first.
        adapter.getFilter().filter("jalan ampang");
        new AppRun().settle();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("Suria KLCC", ((MyFontTextView) row.findViewById(R.id.tvPlaceName)).getText().toString());

        adapter.getFilter().filter("sentral");
        new AppRun().settle();
        assertEquals(1, adapter.getCount());
        assertEquals("kl-sentral", adapter.getPrediction(0).getPlaceId());

        // Once the client is disconnected, a new search is expected to give no rows rather than
        // keep the previous ones.
        helper.disconnect();
        adapter.getFilter().filter("pavilion");
        new AppRun().settle();
        assertEquals("no connection, no suggestions", 0, adapter.getCount());
    }

    @Test
    public void aFareEstimateRefilledForAnotherTypeShowsOnlyItsOwnRows() {
        FareEstimateDialog dialog = new FareEstimateDialog(activity) {
            public void onBack() {
            }

            public void onEstimate(boolean estimateEnable) {
            }

            public void onDestinationClick() {
            }
        };
        // This first type passes 6.0, 4.0, "1.5" and true where the second passes 0.0, 0.0, "1.0"
        // and false. Only the first set is expected to draw the percent, cancellation fee and
        // surge row checked below.
        dialog.showFareEstimate("EcoSedan", "7.0", 2, "1.2", "0.25", "4", "12.5", "8", "Jalan Raja", "Mid Valley", "RM",
                3.77, 6.0, "km", 4.0, "", true, "1.5", true, 0, 0.0);
        dialog.show();
        // AppRun's texts serve as the failure message, so a miss shows what was drawn.
        assertTrue(new AppRun().texts(), new AppRun().texts().contains("6.0 % | " + activity.getString(R.string.text_cancellation_fee) + " | RM 4.0 | "
                + activity.getString(R.string.text_surge_price) + " | 1.5x"));
        // The already shown dialog is refilled without calling show again, which checks that the
        // first type's extra rows are removed and not left beside the new total of RM 15.1.
        dialog.showFareEstimate("Family MPV", "9.0", 2, "1.6", "0.3", "6", "15.1", "8", "Jalan Raja", "Mid Valley", "RM",
                3.77, 0.0, "km", 0.0, "", true, "1.0", false, 0, 0.0);
        String texts = new AppRun().texts();
        assertTrue(texts, texts.contains("RM 15.1") && !texts.contains("6.0 %") && !texts.contains("RM 4.0") && !texts.contains("1.5x"));
    }
}
