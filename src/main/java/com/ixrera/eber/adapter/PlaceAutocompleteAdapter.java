/*
 * Supplies place suggestions to an AdapterView. Each suggestion shows as primary and secondary
 * text, with the parts matching the input in bold. Each filter pass calls queryPredictions on the
 * Filter's worker thread and drops predictions whose place id repeats. publishResults then
 * replaces shownPredictions on the UI thread and notifies the view. allPredictions and
 * seenPlaceIds are scratch state rewritten every pass, while getCount, getItem and getView read
 * only shownPredictions. Each query sends queryPrefix, a space, then the typed text, limited to
 * bounds and the adapter's AutocompleteFilter.
 */
package com.ixrera.eber.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Suggests places from the Places GeoDataApi. Every filter pass runs blocking queries and drops
 * predictions whose place repeats.
 */
public class PlaceAutocompleteAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";
    /**
     * One shared StyleSpan; getPrimaryText and getSecondaryText apply it to the parts that match
     * the query, so those parts show in bold.
     */
    private static final CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
    private Context context;

    /**
     * Raw predictions of the latest query, replaced with a new list at the start of each
     * performFiltering call.
     */
    private ArrayList<AutocompletePrediction> allPredictions;
    /**
     * The only list getCount, getItem and getView read; only publishResults replaces it.
     */
    private ArrayList<AutocompletePrediction> shownPredictions;
    private LayoutInflater inflater;
    private PlaceViewHolder holder;
    private GoogleApiClient apiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter autocompleteFilter;
    /**
     * Empty by default. queryPredictions always adds a space, so prefix "KL" and input "mall" send
     * "KL mall", and an empty prefix sends " mall".
     */
    private String queryPrefix = "";
    private String placeType = "";
    /**
     * Only membership is used, so the TreeSet's ordering has no effect on the result.
     */
    private Set<String> seenPlaceIds;
    private String region = "";

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient apiClient, LatLngBounds bounds, AutocompleteFilter filter, String placeType, String queryPrefix) {

        allPredictions = new ArrayList<>();
        shownPredictions = new ArrayList<AutocompletePrediction>();
        this.context=context;
        this.apiClient=apiClient;
        this.bounds=bounds;
        this.autocompleteFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(1005)
                .setCountry("MY")
                .build();
        seenPlaceIds = new TreeSet();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Blank arguments keep the empty-string defaults, so these fields are never null.
        if(!TextUtils.isEmpty(placeType)){
            this.placeType = placeType;
        }
        if(!TextUtils.isEmpty(queryPrefix)){
            this.queryPrefix = queryPrefix;
        }
    }

    /**
     * Returns an empty list when the client is not connected or the call fails. Otherwise it returns
     * a list that stays usable after the prediction buffer is closed.
     */
    private ArrayList<AutocompletePrediction> queryPredictions(CharSequence constraint, String queryPrefix) {

        ArrayList<AutocompletePrediction> resultList = new ArrayList<AutocompletePrediction>();
        // Returns the empty list at once without blocking; that pass then shows no suggestions.
        if (!apiClient.isConnected()) {
            Logger.log(TAG, "Google API client is not connected for autocomplete query.");

            return resultList;
        }


        Logger.log(TAG, "Starting autocomplete query for: " + constraint);
        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi.getAutocompletePredictions(apiClient,
                        queryPrefix + " " + constraint.toString(), bounds,
                        autocompleteFilter);


        // Blocks the calling thread for up to 60 seconds; the only caller is performFiltering, on
        // the Filter's worker thread.
        AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);


        final Status status = autocompletePredictions.getStatus();

        if (!status.isSuccess()) {
            Logger.log(TAG, "Error getting autocomplete prediction API call: " + status.toString());

            // The buffer is released on the failure path as well; on success freezeAndClose closes
            // it, so no separate release is needed there.
            autocompletePredictions.release();
            return resultList;

        }


        Logger.log(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

            resultList = DataBufferUtils.freezeAndClose(autocompletePredictions);

        return resultList;
    }

    /**
     * Reads shownPredictions, so a position within getCount's range is valid here.
     */
    public AutocompletePrediction getPrediction(int position) {
        return shownPredictions.get(position);
    }

    /**
     * Each argument replaces its field only when non-empty. Passing null or "" keeps the previous
     * value, so a restriction cannot be reset to empty through this method.
     */
    public void setRestrictions(String placeType, String queryPrefix, String region){
        if(!TextUtils.isEmpty(placeType)){
            this.placeType = placeType;
        }

        if(!TextUtils.isEmpty(queryPrefix)){
            this.queryPrefix = queryPrefix;
        }
        if(!TextUtils.isEmpty(region)){
            this.region = region;
        }
    }



    private class PlaceViewHolder
    {
        MyFontTextView nameView;
        MyFontTextView addressView;
    }

    /**
     * The count follows shownPredictions, which only publishResults replaces, on the UI thread.
     */
    @Override
    public int getCount() {
        Log.d("allresultlistcount", shownPredictions.size() + "");

        // Starts at 0 until the first pass with non-null values is published.
        return shownPredictions.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is picked, the text written back is the prediction's full
                // text, unstyled because the style argument is null.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filled here on the worker thread; the list the adapter shows is left alone.
                ArrayList<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                // A new list each pass, so raw predictions from the previous pass are dropped, not
                // mixed in.
                allPredictions = new ArrayList<AutocompletePrediction>();

                // A null constraint skips the query and leaves values null and count 0.
                // publishResults then keeps the old shownPredictions and calls
                // notifyDataSetInvalidated.
                if (constraint != null) {


                    // Query the autocomplete API for the entered constraint

                    allPredictions.addAll(queryPredictions(constraint, queryPrefix));
                    predictions.addAll(queryPredictions(constraint, ""));
                    predictions.clear();
                    // Clearing the seen ids means duplicates are only checked within this one
                    // query.
                    seenPlaceIds.clear();

                    // Raw place ids A, B, A, C produce A, B, C in first-seen order, with count 3.
                    for (int i = 0; i < allPredictions.size(); i++) {

                        // Set.add returns false for a place id already seen, so only the first
                        // prediction of each place is kept.
                        if (seenPlaceIds.add(allPredictions.get(i).getPlaceId().toString().trim())) {

                            predictions.add(allPredictions.get(i));
                        }
                    }


                    // Assign the data to the FilterResults
                    if (predictions != null) {
                        // publishResults hands the list to the adapter on the UI thread.
                        filterResults.values = predictions;
                        // publishResults picks its notify call from this count: above zero means a
                        // change, zero means invalidate.
                        filterResults.count = predictions.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values keeps the current list. An empty list from a pass with no matches
                // replaces it, so getCount drops to 0.
                if (results != null && results.values != null) {
                    shownPredictions = (ArrayList<AutocompletePrediction>) results.values;
                }
                // More than zero results redraws the rows. Zero results, or no results object,
                // calls notifyDataSetInvalidated instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getPrediction(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Same holder-in-tag reuse as the other list adapters: findViewById runs only for a newly
        // inflated row.
        if (view == null) {
            view = inflater.inflate(R.layout.item_autocomplete_list, parent, false);


            holder = new PlaceViewHolder();
            holder.nameView = (MyFontTextView) view.findViewById(R.id.tvPlaceName);
            holder.addressView = (MyFontTextView) view.findViewById(R.id.tvPlaceAddress);
            view.setTag(holder);
        } else {
            holder = (PlaceViewHolder) view.getTag();
        }
        // Positions come from getCount over shownPredictions, so this lookup stays in range while
        // the UI thread binds.
        AutocompletePrediction item = getPrediction(position);


        holder.nameView.setText(item.getPrimaryText(boldSpan));
        holder.addressView.setText(item.getSecondaryText(boldSpan));

        return view;
    }
}
