/*
 * Offers camera or gallery as a picture source and calls the matching abstract method when an icon
 * is tapped. The window shows no title and leaves the screen behind undimmed.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixrera.R;

/**
 * Dialog that allows
 * to choose whether to take
 * photo from gallery or camera
 *
 */

public abstract class PictureChooserDialog extends Dialog implements View.OnClickListener {
    private ImageView cameraButton;
    private ImageView galleryButton;


    public PictureChooserDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_picture);
        cameraButton = (ImageView) findViewById(R.id.ivCamera);
        galleryButton = (ImageView) findViewById(R.id.ivGallery);
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A dim amount of zero leaves the content behind the dialog at full brightness.
        getWindow().setDimAmount(0);
    }

    public abstract void onGallerySelected();

    public abstract void onCameraSelected();

    /**
     * Routes taps by view id; this listener is set on only the two icons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCamera:
                onCameraSelected();
                break;
            case R.id.ivGallery:
                onGallerySelected();
                break;

        }
    }
}
