/*
 * Shows a full-screen dialog with a driver's name and photo that the user cannot close with back
 * or an outside tap. Its one button hands control to the subclass through onCancelTrip. The
 * constructor builds the views, fills the name and starts the Glide photo load, and setDriverName
 * can refresh both later.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrera.R;

/**
 * Dialog that displays detail
 * of a driver
 * <p/>
 * User will not be allowed to
 * dismiss this dialog
 *
 */

public abstract class DriverDetailDialog extends Dialog implements View.OnClickListener {
    private MyFontButton cancelButton;
    private MyFontTextView nameView;
    private ImageView photoView;
    private Context context;
    private String driverImage;

    public DriverDetailDialog(Context context, String driverFirstName, String driverLastName, String driverImage) {
        super(context, R.style.full_screen_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_driver_detail);
        this.context = context;
        nameView = (MyFontTextView) findViewById(R.id.tvDriverNameDialog);
        photoView = (ImageView) findViewById(R.id.ivDriverPhotoDialog);
        cancelButton = (MyFontButton) findViewById(R.id.btnTripCancel);
        cancelButton.setOnClickListener(this);
        nameView.setText(driverFirstName + " " + driverLastName);
        this.driverImage = driverImage;
        Glide.with(context).load(driverImage).into(photoView);
        // With cancelling off, back and outside touches do nothing, so the dialog stays until code
        // dismisses it.
        setCancelable(false);

    }

    /**
     * Runs when the cancel button is pressed; closing the dialog is left to the implementation.
     */
    public abstract void onCancelTrip();

    public void setDriverName(String firstName, String lastName, String photoUrl) {
        nameView.setText(firstName + " " + lastName);
        Glide.with(context).load(photoUrl).into(photoView);

    }


    @Override
    public void onClick(View v) {
        onCancelTrip();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stretches the window to the full screen in both directions once the dialog is created.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
