/*
 * Shows the signed-in user's past trips and lets them narrow the list to a date range. onCreate
 * wires the toolbar, views and two date-picker listeners, then posts the history request under
 * code 18. onResponse passes the reply to the parser, which fills the trips list that later
 * adapters are built from. The two pickers share one Calendar and bound each other: a chosen
 * from-date becomes the to-picker's minimum, and a chosen to-date becomes the from-picker's
 * maximum. The search icon filters trips between the two date texts, and the reload icon clears
 * the range and shows all trips again.
 */
package com.ixrera.eber;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.ixrera.R;
import com.ixrera.eber.adapter.TripHistoryAdapter;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyTitleFontTextView;
import com.ixrera.eber.models.Trip;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.FileHelper;
import com.ixrera.eber.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryActivity extends BaseActivity {

    private MyFontTextView fromDateText, toDateText;
    private ImageView searchButton;
    private ConstraintLayout fromDateLayout, toDateLayout;
    private RecyclerView historyList;
    private TripHistoryAdapter adapter;
    /**
     * trips holds every trip from the last parsed reply, and each filter or reload starts from it.
     */
    private ArrayList<Trip> trips, pendingTrips;
    /**
     * Passed unchanged to every adapter built on this screen.
     */
    private TreeSet<Integer> statusCodes;
    private ArrayList<Date> tripDates;
    private Calendar calendar;
    private String selectedDateText;
    /**
     * Record whether each picker has been set since the last reload; they choose which bounds the
     * other picker gets.
     */
    private boolean fromDateSelected, toDateSelected;
    public FileHelper helper;
    /**
     * Start-of-day times of the chosen from and to dates, used as picker bounds.
     */
    private long minDateMillis, maxDateMillis;
    /**
     * Today's date, read once in onCreate, is the initial date of both pickers.
     */
    private int day, month, year;
    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;
    private MyTitleFontTextView noItemText;

    /**
     * Request code 18 routes the reply to showHistoryResponse, which also removes the progress
     * dialog. If building the body fails, no request is sent and no progress dialog is shown.
     */
    private void requestHistory() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", userSession.getUserId());
            jsonObject.accumulate("token", userSession.getSessionToken());
            new ApiRequest(this, "https://api.example/userhistory", jsonObject, 18, this, "POST");
            DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_history), false, null);
        } catch (JSONException e) {
            Logger.handleException(TripHistoryActivity.class.getSimpleName(), e);
        }
    }

    private void showHistoryResponse(String responseMessage) {
        boolean isSuccess = true;
        // Cleared first so the parser refills the list instead of appending to the previous
        // result.
        trips.clear();
        // parse the trip history response.
        isSuccess = responseParser.parseTripHistory(responseMessage, trips);
        if (isSuccess) {
            adapter = new TripHistoryAdapter(TripHistoryActivity.this, asTripList(trips), statusCodes);
            historyList.setAdapter(adapter);
            // A successful reply with no trips shows the no-items text instead of the list.
            setListVisible(trips.size() > 0);
            DialogUtils.removeProgressDialog();
        } else {
            setListVisible(false);
            DialogUtils.removeProgressDialog();
        }
    }

    private void setListVisible(boolean isVisible) {
        if (isVisible) {
            noItemText.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
        } else {
            noItemText.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onLocationProvidersChanged(boolean areEnabled) {
        if (areEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onClientApproved() {
        handleAdminApproved();
    }

    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back plays the reverse of the forward slide transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivSearchHistory:
                searchTrips();
                break;

            case R.id.rlFromDate:
                showFromDatePicker();
                break;

            case R.id.rlToDate:
                showToDatePicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        initToolbar();
        setTitle(getResources().getString(R.string.text_history_title));
        // The reload icon replaces the toolbar button; setTitle above has already hidden both.
        showToolbarIcon( new BitmapDrawable(getResources(), DialogUtils.resourceToBitmap(TripHistoryActivity.this, R.drawable.new_icon_reload_png)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset the date filter and show all trips
                fromDateText.setText(TripHistoryActivity.this.getResources().getString(R.string.text_select_date));
                toDateText.setText(TripHistoryActivity.this.getResources().getString(R.string.text_select_date));
                // With both flags cleared, each picker falls back to a bound of now, and the
                // stored millis are no longer used.
                fromDateSelected = toDateSelected = false;
                // A new adapter over the full trips list drops any date filter.
                adapter = new TripHistoryAdapter(TripHistoryActivity.this, asTripList(trips), statusCodes);
                historyList.setAdapter(adapter);
            }
        });
        helper = new FileHelper(this);
        noItemText = (MyTitleFontTextView) findViewById(R.id.tvNoItemHistory);
        searchButton = (ImageView) findViewById(R.id.ivSearchHistory);
        searchButton.setOnClickListener(this);
        fromDateText = (MyFontTextView) findViewById(R.id.tvFromDate);
        toDateText = (MyFontTextView) findViewById(R.id.tvToDate);
        fromDateLayout = (ConstraintLayout) findViewById(R.id.rlFromDate);
        toDateLayout = (ConstraintLayout) findViewById(R.id.rlToDate);
        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);
        historyList = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout puts the adapter's last item at the top of the screen.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        historyList.setLayoutManager(layoutManager);
        trips = new ArrayList();
        pendingTrips = new ArrayList();
        statusCodes = new TreeSet();
        tripDates = new ArrayList<>();
        // This one Calendar is reused by both date listeners, which clear it before each use.
        calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so a picker month of 0 is written as 1 in the text.
                selectedDateText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                fromDateText.setText(selectedDateText);
                // set the minimum calendar value.
                calendar.clear();
                calendar.set(year, monthOfYear, dayOfMonth);
                minDateMillis = calendar.getTimeInMillis();
                fromDateSelected = true;
            }
        };
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedDateText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                toDateText.setText(selectedDateText);
                // maxDateMillis keeps the to-date, which the from picker uses as its upper bound.
                calendar.clear();
                calendar.set(year, monthOfYear, dayOfMonth);
                maxDateMillis = calendar.getTimeInMillis();
                toDateSelected = true;
            }
        };
        // The request is sent last, after the list, lists and listeners it needs exist.
        requestHistory();
    }

    private void searchTrips() {
        // A date text still showing the placeholder means that picker was never used; the message
        // names whichever side is missing, or both.
        if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date)) || TextUtils.equals(
                toDateText.getText().toString(), getResources().getString(R.string.text_select_date))) {
            if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date)) && TextUtils.equals(
                    toDateText.getText().toString(), getResources().getString(R.string.text_select_date))) {
                DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_select_valid_date), this);
            } else if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date))) {
                DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_select_from_date), this);
            } else {
                DialogUtils.showMessageDialog(getResources().getString(R.string.msg_plz_select_to_date), this);
            }
        } else {
            // filter the trips for given for range.
            ArrayList<Trip> finalTrips = filterTripsByDate(trips, fromDateText.getText().toString(), toDateText.getText().toString());
            // show these trips on list.
            adapter = new TripHistoryAdapter(TripHistoryActivity.this, asTripList(finalTrips), statusCodes);
            historyList.setAdapter(adapter);
        }
    }

    private void showFromDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, fromDateListener, year, month, day);
        // Once a to-date is chosen, the from-picker cannot go past it; otherwise it cannot go past
        // now.
        if (toDateSelected) {
            datePickerDialog.getDatePicker().setMaxDate(maxDateMillis);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        datePickerDialog.show();
    }

    private void showToDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, toDateListener, year, month, day);
        if (fromDateSelected) {
            // The to-picker never goes past now, and once a from-date is chosen it cannot go
            // before that date.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.getDatePicker().setMinDate(minDateMillis);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        datePickerDialog.show();
    }

    /**
     * Returns the same list object it is given, so adapters built on trips see the list that the
     * parser refills.
     */
    private ArrayList<Trip> asTripList(ArrayList<Trip> trips) {
        return trips;
    }

    /**
     * Parses both range texts and each trip's date with the parser's shared date format and keeps
     * the trips inside the range.
     */
    private ArrayList<Trip> filterTripsByDate(ArrayList<Trip> allTrips, String fromDate, String toDate) {
        // filter out the trips that lies between the given time interval.
        ArrayList<Trip> trips = new ArrayList<Trip>();
        // setting up of the given input dates.
        SimpleDateFormat dateFormat = responseParser.dateFormat;
        try {
            Date fromDateObj = dateFormat.parse(fromDate);
            Date toDateObj = dateFormat.parse(toDate);
            for (int i = 0; i < allTrips.size(); i++) {
                // get the date for each trip.
                Date tripDate = dateFormat.parse(allTrips.get(i).getDate());
                // if the trip date lies between the given boundaries, add it to final list.
                if (tripDate.compareTo(fromDateObj) >= 0 && tripDate.compareTo(toDateObj) <= 0) {
                    Logger.log("date", "ok");
                    trips.add(allTrips.get(i));
                }
            }
        } catch (ParseException pe) {
            Logger.handleException(TripHistoryActivity.class.getSimpleName(), pe);
        }
        return trips;
    }

    @Override
    public void onResponse(String responseMess, int requestCode) {
        // Empty replies are dropped, leaving the progress dialog up; only code 18 is handled here,
        // so this screen does not process the logout reply that the base class handles.
        if (!TextUtils.isEmpty(responseMess)) {
            switch (requestCode) {
                case 18:
                    Logger.log("USER_HISTORY", responseMess);
                    showHistoryResponse(responseMess);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the receivers' static listener each time it comes to the front,
        // taking over from the previously visible screen.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected boolean isInputValid() {
        // This screen has no form to check.
        return false;
    }

    @Override
    public void onNavigateBack() {
        // The toolbar's up arrow behaves like Back, including its slide transition.
        onBackPressed();
    }
}
