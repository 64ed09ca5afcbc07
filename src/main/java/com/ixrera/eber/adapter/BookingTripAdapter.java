/*
 * Shows booked trips in a RecyclerView, one row per Trip with its booking date and time and its
 * source address. onCreateViewHolder builds rows through inflateViewHolder, and onBindViewHolder
 * fills them through bindBooking, so both must agree on BookingViewHolder.
 */
package com.ixrera.eber.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Trip;

import java.util.ArrayList;

public class BookingTripAdapter extends RecyclerView.Adapter {
        /**
         * Held by reference, not copied: later edits to the caller's list change what getItemCount
         * and bindBooking read.
         */
        private ArrayList<Trip> items;

        protected class BookingViewHolder extends RecyclerView.ViewHolder {
            MyFontTextView dateView;
            MyFontTextView addressView;

            public BookingViewHolder(View view) {
                super(view);
                dateView = (MyFontTextView) view.findViewById(R.id.tvBookingDate);
                addressView = (MyFontTextView) view.findViewById(R.id.tvBookingAddress);
            }
        }

        public BookingTripAdapter(ArrayList<Trip> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only returns BookingViewHolder.
            bindBooking((BookingViewHolder) viewHolder, position);
        }

        public void bindBooking(BookingViewHolder holder, int position) {
            // Date and time are joined with a comma and a space, so a date "A" and a time "B" show
            // as "A, B".
            holder.dateView.setText(String.format("%s, %s", items.get(position).getBookingDate(), items.get(position).getBookingTime()));
            holder.addressView.setText(items.get(position).getSourceAddress());
        }

        public BookingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.item_booking_trip, parent, false);
            return new BookingViewHolder(view);
        }


    }
