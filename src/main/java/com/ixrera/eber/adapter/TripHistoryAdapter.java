/*
 * Lists past trips in a RecyclerView, one row per Trip, showing driver name, photo, cost, time, a
 * cancelled note and a date label. Each row's date string is compared with today's and yesterday's
 * dates formatted by the same SimpleDateFormat, which is taken from the shared ResponseParser once
 * init(activity) has run in the constructor. Older dates are parsed and shown as a day and a
 * month. Tapping a row opens TripHistoryDetailActivity with that trip's id, unit and currency.
 */
package com.ixrera.eber.adapter;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.TripHistoryActivity;
import com.ixrera.eber.TripHistoryDetailActivity;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.Trip;
import com.ixrera.eber.network.ResponseParser;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

/**
 * Every row uses view type 0, so onCreateViewHolder always takes its inflate branch and
 * onBindViewHolder always sees a TripViewHolder.
 */
public class TripHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private TripHistoryActivity activity;
    private ArrayList<Trip> trips;
    private TreeSet<Integer> indices;
    private SimpleDateFormat dateFormat;
    /**
     * Shared parser whose day, month and date formats drive the date label of each row.
     */
    private ResponseParser formatters;

    public TripHistoryAdapter(TripHistoryActivity activity, ArrayList<Trip> trips, TreeSet<Integer> indices) {
        this.activity = activity;
        this.trips = trips;
        this.indices = indices;
        formatters = ResponseParser.getInstance();
        formatters.init(activity);
        // The date format is read only after init(activity) has run on the shared parser,
        // and the same format is used for every date comparison below.
        this.dateFormat = formatters.dateFormat;
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        TripViewHolder tripViewHolder = null;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_history, parent, false);
            tripViewHolder = new TripViewHolder(view);
        }
        return tripViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof TripViewHolder) {
            TripViewHolder vh = (TripViewHolder) holder;

            Trip trip = trips.get(position);
            // Every text view is set on every bind, because recycled holders would otherwise keep
            // the previous trip's values.
            vh.driverNameView.setText(trip.getProviderFirstName() + " " + trip.getProviderLastName());
            vh.costView.setText(trip.getCurrency() + " " + trip.getTotal());
            vh.timeView.setText(trip.getTripTime());
            Logger.log("Cancelled", ((trips.get(position).getIsCancelled()) + ""));
            // Only the value 1 counts as cancelled, and any other value clears the note so a
            // recycled row does not keep it.
            if(trips.get(position).getIsCancelled() == 1) {

                vh.canceledByView.setText(activity.getResources().getString(R.string.text_you_canceled_a_trip));

            } else {
                vh.canceledByView.setText("");

            }
            // Glide shows the ellipse drawable while loading and also when the load fails, at a
            // 200 by 200 size.
            Glide.with(activity).load(trip.getProviderPicture()).centerCrop().error(R.drawable.ellipse).override(200, 200).placeholder(R.drawable.ellipse).into(vh.driverPhotoView);


            // Today's date is formatted rather than parsed, so the label depends on an exact
            // string match with the stored trip date.
            Date date = new Date();
            String todayDateString = dateFormat.format(date);
            Log.d("datehistory list", trips.get(position).getDate());
            // The month is cleared first because only the fallback branch below sets it; today and
            // yesterday rows show no month.
            vh.monthView.setText("");
            if (trips.get(position).getDate().equals(todayDateString)) {
                vh.dateSeparatorView.setText( activity.getString(R.string.text_today ));
            } else if (trips.get(position).getDate().equals( yesterdayDate() )) {
                vh.dateSeparatorView.setText( activity.getString(R.string.text_yesterday ));
            } else {
                try {
                    // Parsing reuses the date variable; if the trip date does not fit the format,
                    // the exception is logged and the label keeps whatever text the recycled row
                    // already had.
                    date = dateFormat.parse(trips.get(position).getDate());
                    Log.d("returndate", formatters.dayFormat.format(date));
                    Log.d("returndate", formatters.monthYearFormat.format(date));

                    DialogUtils.formatDayOfMonth(Integer.valueOf(formatters.dayFormat.format(date)));
                    vh.dateSeparatorView.setText(formatters.dayFormat.format(date));
                    vh.monthView.setText(formatters.monthFormat.format(date));
                } catch (ParseException e) {
                    Logger.handleException("TripHistoryAdaptor", e);
                }
            }
        }
    }

    /**
     * Gives yesterday's date in the same format as the trip dates, so string equality works.
     * Calendar handles month rollover: on the first day of a month this yields the last day of the
     * previous month.
     */
    private String yesterdayDate() {
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -1);
        Date yesterdayDate = cal.getTime();

        return dateFormat.format(yesterdayDate);
    }

    /**
     * The extras "trip_id", "unit" and "currency" are the keys the detail screen receives.
     */
    private void openTripDetail(String tripId, int unit, String currency) {
        Intent intent = new Intent(activity, TripHistoryDetailActivity.class);
        intent.putExtra("trip_id", tripId);
        intent.putExtra("unit", unit);
        intent.putExtra("currency", currency);
        activity.startActivity(intent);
    }

    /**
     * Holds a row's views and handles its taps. It is an inner class, so it reads the adapter's
     * trips list and calls openTripDetail.
     */
    private class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView driverNameView, costView, timeView, dateSeparatorView, monthView, canceledByView;
        ImageView driverPhotoView;
        ConstraintLayout historyLayout;

        public TripViewHolder(View itemView) {
            super(itemView);
            driverNameView = itemView.findViewById(R.id.tvHistoryDriverName);
            costView = itemView.findViewById(R.id.tvHistoryTripCost);
            timeView = itemView.findViewById(R.id.tvHistoryTripTime);
            canceledByView = itemView.findViewById(R.id.tvCanceledBy);
            driverPhotoView = itemView.findViewById(R.id.ivDriverPhotoDialog);
            dateSeparatorView = itemView.findViewById(R.id.tvDateSeparator);
            monthView = itemView.findViewById(R.id.tvMonth);
            historyLayout = itemView.findViewById(R.id.llHistory);
            // Only the row's root layout takes taps, and onClick matches that id.
            historyLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llHistory:
                    // The current adapter position is read at tap time, so the trip that opens
                    // matches the row as it is now bound.
                    int position = getAdapterPosition();
                    openTripDetail(trips.get(position).getTripId(), trips.get(position).getUnit(), trips.get(position).getCurrency());
                    break;
            }
        }

    }
}
