/*
 * Asks the rider to rate the finished trip and sends the rating to the server. onCreateView binds
 * the views. onActivityCreated then fills them from the FareBreakdown singleton and the activity's
 * data manager, and marks the feedback screen as visible. The done button only submits a non-zero
 * rating. submitFeedback posts a JSON body with request code 20, and onResponse sends that code to
 * handleResponse. On success, that sets trip status 2 and returns to the map.
 */
package com.ixrera.eber.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.components.MyFontButton;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.FareBreakdown;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    private MyFontTextView distanceView, timeView, nameView;
    private MyFontEdittextView commentInput;
    private ImageView driverImage;
    private RatingBar ratingBar;
    private MyFontButton doneButton;

    /**
     * Every branch, including malformed JSON, removes the progress dialog that submitFeedback
     * opened. On failure the server's error_code is turned into a toast.
     */
    private void handleResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                activity.dataManager.setTripStatus(2);
                activity.showMapFragment();
                DialogUtils.removeProgressDialog();
            } else {
                DialogUtils.showErrorToast(object.getString("error_code"), activity);
                DialogUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            Logger.handleException("FeedbackFragment", e);
            DialogUtils.removeProgressDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        distanceView = view.findViewById(R.id.tvTripDistance);
        timeView = view.findViewById(R.id.tvTripTime);
        driverImage = view.findViewById(R.id.ivDriverImage);
        commentInput = view.findViewById(R.id.etComment);
        ratingBar = view.findViewById(R.id.ratingBar);
        nameView = view.findViewById(R.id.tvDriverFullName);
        doneButton = view.findViewById(R.id.btnFeedBackDone);
        return view;
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Empty responses and request codes other than 20 are ignored.
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                case 20:
                    handleResponse(response);
                    break;
            }
        }
    }

    public void submitFeedback() {
        // accumulate on a new object behaves like put, so each key holds one value. The rating is
        // the RatingBar's float, for example 4.5.
        JSONObject object = new JSONObject();
        try {
            object.accumulate("user_id", activity.userSession.getUserId());
            object.accumulate("trip_id", activity.userSession.getTripId());
            object.accumulate("review", commentInput.getText().toString());
            object.accumulate("rating", ratingBar.getRating());
            object.accumulate("token", activity.userSession.getSessionToken());

            new ApiRequest(activity, "https://rideapp.example/usergiverating", object,
                    20, this, "POST");
            // The progress dialog is not cancellable and stays until handleResponse removes it.
            DialogUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);
        } catch (JSONException e) {
            Logger.handleException("FeedbackFragment", e);
        }
    }


    /**
     * Runs after onCreateView, so the views used here are already bound. It reads the fragment's
     * activity field, which BaseFragment sets in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.hideToolbarButtons();
        // Records in the user session that the feedback screen is showing.
        activity.userSession.setFeedbackScreenVisible(true);
        activity.setTitle(activity.getResources().getString(R.string.text_feed_back));

        FareBreakdown fareDetails = FareBreakdown.getInstance();

        timeView.setText(fareDetails.getTotalTime() + " " + getResources().getString(R.string.text_unit_mins));

        // The distance unit label comes from the unit code in the fare breakdown.
        distanceView.setText(fareDetails.getTotalDistance() + " " + DialogUtils.getUnitName(activity, fareDetails.getUnit()));
        doneButton.setOnClickListener(this);
        Glide.with(activity).load(activity.dataManager.getProviderPicture()).
                centerCrop().override(200, 200).placeholder(R.drawable.ellipse).error(R.drawable.ellipse).dontAnimate().into(driverImage);
        nameView.setText(activity.dataManager.getProviderFirstName() + " " + activity.dataManager.getProviderLastName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFeedBackDone:
                // A zero rating, meaning no stars chosen, shows a prompt instead of sending
                // anything.
                if (ratingBar.getRating() != 0) {
                    submitFeedback();
                } else {
                    DialogUtils.showToast(activity.getResources().getString(R.string.msg_give_ratting), activity);
                }
                break;
        }
    }
}
