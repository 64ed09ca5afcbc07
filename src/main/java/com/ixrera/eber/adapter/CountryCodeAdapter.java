/*
 * Lists countries by phone code and name in a RecyclerView and narrows them to those whose name
 * starts with the typed text. getFilter creates one CountryFilter and keeps it; that filter copies
 * the country list when it is created. performFiltering matches against that copy on the Filter's
 * worker thread. publishResults then replaces the adapter's countries field on the UI thread and
 * redraws. After any pass that finds a match, countries and getCountries point at the filtered
 * list, not the list given to the constructor.
 */
package com.ixrera.eber.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Country;

import java.util.ArrayList;

public class CountryCodeAdapter extends RecyclerView.Adapter implements Filterable {
        /**
         * Replaced by publishResults, so the positions used by bindCountry and by callers of
         * getCountries refer to the current filtered list.
         */
        private ArrayList<Country> countries;
        private Filter countryFilter;

        protected class CountryViewHolder extends RecyclerView.ViewHolder {
            MyFontTextView codeView;
            MyFontTextView nameView;
            View dividerView;

            public CountryViewHolder(View view) {
                super(view);
                codeView = (MyFontTextView) view.findViewById(R.id.tvCountryCodeDigit);
                nameView = (MyFontTextView) view.findViewById(R.id.tvCountryName);
                dividerView = view.findViewById(R.id.viewDiveCountry);
            }
        }

        public CountryCodeAdapter(ArrayList<Country> countries) {
            this.countries = countries;
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only returns CountryViewHolder.
            bindCountry((CountryViewHolder) viewHolder, position);
        }

        public void bindCountry(CountryViewHolder holder, int position) {
            holder.codeView.setText(countries.get(position).getCountryPhoneCode());
            holder.nameView.setText(countries.get(position).getCountryName());
        }

        public CountryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.item_country_code, parent, false);
            return new CountryViewHolder(view);
        }

        public ArrayList<Country> getCountries() {
            return countries;
        }

        @Override
        public Filter getFilter() {
            // Created and copied only on the first call; countries added to the original list
            // after that are never matched.
            if (countryFilter == null) {
                countryFilter = new CountryFilter(countries);
            }
            return countryFilter;
        }

        private class CountryFilter extends Filter {
            /**
             * A private full copy, so each new prefix is checked against every country rather than
             * against the last filtered result.
             */
            private ArrayList<Country> allCountries = new ArrayList<Country>();

            public CountryFilter(ArrayList<Country> countries) {
                synchronized (this) {
                    allCountries.addAll(countries);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                String filter = prefix.toString();
                FilterResults filterResults = new FilterResults();
                // An empty prefix skips matching and returns the full copy, which restores the
                // whole list.
                if (filter != null && filter.length() > 0) {
                    ArrayList<Country> filteredList = new ArrayList<Country>();
                    for (Country country : allCountries) {
                        // Case-insensitive prefix match on the name only: "ind" matches "India"
                        // and "Indonesia" but not a name that only contains "Ind" later on.
                        if (country.getCountryName().toUpperCase()
                                .startsWith(filter.toUpperCase())) {
                            filteredList.add(country);
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                } else {
                    synchronized (this) {
                        filterResults.values = allCountries;
                        filterResults.count = allCountries.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence prefix,
                                          FilterResults filterResults) {
                // With zero matches the previous list stays on screen. Typing "Zz" after "In"
                // leaves the "In" matches showing.
                if (filterResults.count != 0) {
                    // Unchecked cast; performFiltering only stores an ArrayList<Country> in
                    // values.
                    countries = ((ArrayList<Country>) filterResults.values);
                    notifyDataSetChanged();
                }
            }
        }


    }
