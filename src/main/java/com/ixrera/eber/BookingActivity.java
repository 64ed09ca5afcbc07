/*
 * Lists the user's scheduled trips, lets the user cancel one with a reason, and shows a card for
 * an ongoing accepted trip. onCreate binds the views and sends the future-trip request. Replies
 * come back through onResponse, keyed by request code 32 or 38, and go to the matching handler.
 * Tapping a row records selectedPosition and opens the cancel dialog. Its confirm button stores
 * the booking in cancelledBooking before sending the cancel, so the reply removes that exact
 * object from the shared bookings list.
 */
package com.ixrera.eber;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixrera.R;
import com.ixrera.eber.adapter.BookingTripAdapter;
import com.ixrera.eber.interfaces.OnItemClickListener;
import com.ixrera.eber.interfaces.RecyclerItemClickListener;
import com.ixrera.eber.components.MyFontEdittextView;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.components.MyTitleFontTextView;
import com.ixrera.eber.models.Trip;
import com.ixrera.eber.utils.DialogUtils;
import com.ixrera.eber.utils.Logger;
import com.ixrera.eber.network.ApiRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingActivity extends BaseActivity {

  private RecyclerView recyclerView;

  private BookingTripAdapter adapter;

  /**
   * The reason chosen in the open cancel dialog. Each dialog starts without one.
   */
  private String cancelReason = "";

  private ArrayList<Trip> bookings;

  private CardView ongoingTripCard;

  private MyFontTextView ongoingTripText, ongoingTripAddress, ongoingTripStatus;

  private MyTitleFontTextView emptyView;

  /**
   * Set when an item is tapped, for the cancel dialog it opens.
   */
  private int selectedPosition;

  /**
   * The booking whose cancel was confirmed last, which the cancel reply removes.
   */
  private Trip cancelledBooking;

  /**
   * Posts the user id and session token under request code 32, which onResponse routes to
   * handleFutureTripsResponse. On a JSON error the exception is only logged and no request is
   * sent.
   */
  private void requestFutureTrips() {
    JSONObject params = new JSONObject();
    try {
      params.accumulate("user_id", userSession.getUserId());
      params.accumulate("token", userSession.getSessionToken());
      new ApiRequest(this, "https://rides.example/getfuturetrip", params,
          32, this, "POST");
    } catch (JSONException e) {
      Logger.handleException("BookingActivity", e);
    }
  }

  /**
   * Sends the cancel under request code 38, which is answered in handleCancelResponse. That
   * handler relies on cancelledBooking having been set before this call.
   */
  private void cancelScheduledTrip(String scheduledtrip_id, String reason) {
    JSONObject params = new JSONObject();
    try {
      params.accumulate("user_id", userSession.getUserId());
      params.accumulate("scheduledtrip_id", scheduledtrip_id);
      params.accumulate("cancel_reason", reason);
      params.accumulate("token", userSession.getSessionToken());
      new ApiRequest(this, "https://rides.example/cancelscheduledtrip", params,
          38, this, "POST");
    } catch (JSONException e) {
      Logger.handleException("BookingActivity", e);
    }
  }

  /**
   * The boolean success flag is mapped to 1 or 0. A reply that cannot be parsed, or that has no
   * success key, falls into the catch and is only logged, so the list stays unchanged. A false
   * flag shows the server's error_code as a toast.
   */
  private void handleCancelResponse(String response) {
    try {
      JSONObject mainJson = new JSONObject(response);
      int success = mainJson.getBoolean("success") ? 1 : 0;
      if (success == 1) {
        // Removes the booking whose cancel was confirmed. If that was the last booking, the empty
        // view is shown.
        bookings.remove(cancelledBooking);
        adapter.notifyDataSetChanged();
        if (bookings.isEmpty())
          setListVisible(false);
      } else {
        DialogUtils.showErrorToast(mainJson.getString("error_code"), this);
      }
    } catch (JSONException e) {
      Logger.handleException("BookingActivity", e);
    }
  }

  /**
   * On a true result, a new adapter is built over the same bookings list the parser was given, so
   * later removals from that list appear after notifyDataSetChanged. A false result leaves the
   * empty view showing.
   */
  private void handleFutureTripsResponse(String response) {
    if (responseParser.parseScheduledTrips(response, bookings)) {
      adapter = new BookingTripAdapter(bookings);
      recyclerView.setAdapter(adapter);
      setListVisible(true);
    } else {
      setListVisible(false);
    }
  }

  /**
   * Maps the stored status id to a label. Any id other than 2, 4, 6 or 9 leaves the status text as
   * it was.
   */
  private void setOngoingTripStatusText(int ongoingTripStatusId) {
    switch (ongoingTripStatusId) {
      case 2:
        ongoingTripStatus.setText(getResources().getString(R.string.text_driver_started));
        break;
      case 4:
        ongoingTripStatus.setText(getResources().getString(R.string.text_driver_arrvied));
        break;
      case 6:
        ongoingTripStatus.setText(getResources().getString(R.string.text_trip_started));
        break;
      case 9:
        ongoingTripStatus.setText(getResources().getString(R.string.text_trip_completed));
        break;
    }
  }

  private void showCancelDialog(final String scheduledtrip_id) {
    // The booking is read once, when the dialog opens, so a later tap on another row cannot change
    // which booking this dialog cancels.
    final Trip booking = bookings.get(selectedPosition);
    cancelReason = "";
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_cancle_trip_reason);

    final MyFontEdittextView otherReasonEdit =
        dialog.findViewById(R.id.etOtherReason);
    final RadioButton radioButtonReasonOne = dialog.findViewById(R.id.rbReasonOne);
    final RadioButton radioButtonReasonTwo = dialog.findViewById(R.id.rbReasonTwo);
    final RadioButton radioButtonReasonThree = dialog.findViewById(R.id.rbReasonThree);
    final RadioButton radioButtonReasonOther = dialog.findViewById(R.id.rbReasonOther);
    final RadioGroup rg_radioGroup = dialog.findViewById(R.id.dialogRadioGroup);

    dialog.findViewById(R.id.btnIamSure).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Other stores no reason when it is selected, so its text is read only here. For example,
        // pick reason one, then switch to Other and leave the field empty: cancelReason becomes
        // empty and the toast below is shown.
        if (radioButtonReasonOther.isChecked())
          cancelReason = otherReasonEdit.getText().toString();
        if (!cancelReason.isEmpty()) {
          // Set before the request goes out, because the reply handler removes whatever this field
          // holds.
          cancelledBooking = booking;
          cancelScheduledTrip(scheduledtrip_id, cancelReason);
          dialog.dismiss();
        } else
          DialogUtils.showToast(getResources().getString(R.string.msg_plz_give_valid_reason),
              BookingActivity.this);
      }
    });
    dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        dialog.dismiss();
      }
    });
    // The fixed choices copy their button label into cancelReason and hide the free-text field.
    // Other only reveals the field, so an earlier choice stays in cancelReason until the confirm
    // button reads the field.
    rg_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rbReasonOne:
            cancelReason = radioButtonReasonOne.getText().toString();
            otherReasonEdit.setVisibility(View.GONE);
            break;
          case R.id.rbReasonTwo:
            cancelReason = radioButtonReasonTwo.getText().toString();
            otherReasonEdit.setVisibility(View.GONE);
            break;
          case R.id.rbReasonThree:
            cancelReason = radioButtonReasonThree.getText().toString();
            otherReasonEdit.setVisibility(View.GONE);
            break;
          case R.id.rbReasonOther:
            otherReasonEdit.setVisibility(View.VISIBLE);
            break;
        }
      }
    });

    // Stretches the dialog to full screen width. Because it is not cancelable, back presses and
    // outside taps do nothing, and only the two buttons close it.
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.getWindow().setAttributes(layoutParams);
    dialog.setCancelable(false);
    dialog.show();
  }

  private void setOngoingTripVisible(boolean status) {
    if (status) {
      ongoingTripText.setVisibility(View.VISIBLE);
      ongoingTripCard.setVisibility(View.VISIBLE);
    } else {
      ongoingTripText.setVisibility(View.GONE);
      ongoingTripCard.setVisibility(View.GONE);
    }
  }

  /**
   * The list and the empty view are always set to opposite visibility.
   */
  private void setListVisible(boolean status) {
    if (status) {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Empty replies are dropped, and request codes other than 32 and 38 are ignored.
   */
  @Override public void onResponse(String response, int requestCode) {
    if (!TextUtils.isEmpty(response)) {
      switch (requestCode) {
        case 32:
          Logger.log("GET_FUTURE_TRIP", response);
          handleFutureTripsResponse(response);
          break;
        case 38:
          Logger.log("CANCEL_SCHEDULED_TRIP", response);
          handleCancelResponse(response);
          break;
      }
    }
  }

  /**
   * Shows or dismisses the internet dialog to match the state the receiver reports.
   */
  @Override public void onConnectivityChanged(boolean isInternetAvailable) {
    if (isInternetAvailable)
      dismissInternetDialog();
    else
      showInternetDialog();
  }

  /**
   * Shows or dismisses the GPS dialog to match the provider state the receiver reports.
   */
  @Override public void onLocationProvidersChanged(boolean isGpsEnabled) {
    if (isGpsEnabled)
      dismissGpsDialog();
    else
      showGpsDialog();
  }

  @Override public void onClientApproved() {
    handleAdminApproved();
  }

  @Override public void onClientDeclined() {
    handleAdminNotApproved();
  }

  @Override protected boolean isInputValid() {
    return false;
  }

  @Override public void onNavigateBack() {
    onBackPressed();
  }

  /**
   * Plays the slide animation after finishing. onNavigateBack and a tap on the ongoing-trip card
   * both end up here.
   */
  @Override public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cvOngoingTrip:
        onBackPressed();
        break;

      default:
        break;
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_booking);
    initToolbar();
    setTitle(getResources().getString(R.string.text_my_booking));

    recyclerView = findViewById(R.id.rcvBooking);
    ongoingTripCard = findViewById(R.id.cvOngoingTrip);
    ongoingTripCard.setOnClickListener(this);
    ongoingTripText = findViewById(R.id.tvOngoingTrip);
    ongoingTripAddress = findViewById(R.id.tvOngoingTripAddress);
    ongoingTripStatus = findViewById(R.id.tvOngoingTripStatus);
    ongoingTripText = findViewById(R.id.tvOngoingTrip);
    emptyView = findViewById(R.id.tvNoItemBooking);

    bookings = new ArrayList<>();

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // A tap sets selectedPosition first, because showCancelDialog reads its booking from that
    // field.
    recyclerView.addOnItemTouchListener(
        new RecyclerItemClickListener(this, recyclerView, new OnItemClickListener() {
          @Override public void onClick(View view, int position) {
            selectedPosition = position;
            showCancelDialog(bookings.get(position).getTripId());
          }

          @Override public void onLongClick(View view, int position) {
          }
        }));

    requestFutureTrips();
    // The list starts hidden, so the empty view shows until a reply parses into bookings.
    setListVisible(false);
    // The ongoing-trip card is shown only when the stored provider-accepted flag equals 1. It is
    // filled with the stored source address and status.
    if (dataManager.getIsProviderAccepted() == 1) {
      setOngoingTripVisible(true);
      int ongoingTripStatusId = dataManager.getTripStatus();
      ongoingTripAddress.setText(dataManager.getSourceAddress());
      setOngoingTripStatusText(ongoingTripStatusId);
    } else {
      setOngoingTripVisible(false);
    }
  }

  /**
   * Registers this activity for admin-approval and connectivity callbacks each time it resumes.
   */
  @Override protected void onResume() {
    super.onResume();
    setAdminApprovedListener(this);
    setConnectivityListener(this);
  }
}
