/*
 * Lists language names from a string-array resource, one per row, using the city-name row layout
 * and its text view. A language_code array is loaded alongside the names, but bindLanguage shows
 * only the names.
 */
package com.ixrera.eber.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;

public class LanguageAdapter extends RecyclerView.Adapter {
        private TypedArray codes;
        private TypedArray names;
        private Context context;

        protected class LanguageViewHolder extends RecyclerView.ViewHolder {
            MyFontTextView nameView;

            public LanguageViewHolder(View view) {
                super(view);
                // This id belongs to the city-name row layout that inflateViewHolder inflates.
                nameView = (MyFontTextView) view.findViewById(R.id.tvItemCityName);
            }
        }

        public LanguageAdapter(Context context) {
            this.context = context;
            // Arrays obtained from resources; positions in codes line up with positions in names.
            codes = context.getResources().obtainTypedArray(R.array.language_code);
            names = context.getResources().obtainTypedArray(R.array.language_name);
        }

        @Override
        public int getItemCount() {
            // The row count follows names alone; codes is not checked for the same length.
            return names.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only returns LanguageViewHolder.
            bindLanguage((LanguageViewHolder) viewHolder, position);
        }

        public void bindLanguage(LanguageViewHolder holder, int position) {
            holder.nameView.setText(names.getString(position));
        }

        public LanguageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_city_name, parent, false);
            return new LanguageViewHolder(view);
        }


    }
