/*
 * A yes/no dialog that shows a title, a message and two labelled buttons, all set up in the
 * constructor. Taps on either button reach the shared onClick, which calls the subclass's onYes or
 * onNo by view id. Neither path dismisses the dialog, and back presses or outside touches cannot
 * cancel it, so the subclass decides when it closes.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrera.R;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    private MyAppTitleFontTextView titleText;
    private MyFontTextView messageText;
    private MyFontButton yesButton, noButton;

    public ConfirmDialog(Context context, String label, String message, String yesText, String noText) {
        super(context);
        // Must run before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_big_label);
        titleText = (MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel);
        messageText = (MyFontTextView) findViewById(R.id.tvDialogMessage);
        yesButton = (MyFontButton) findViewById(R.id.btnYes);
        yesButton.setText(yesText);
        noButton = (MyFontButton) findViewById(R.id.btnNo);
        noButton.setText(noText);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        titleText.setText(label);
        messageText.setText(message);
        // Stretches the window to the full screen width and leaves the height as it was.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        this.setCancelable(false);
    }

    public abstract void onYes();

    /**
     * Replaces the message text after construction, including while the dialog is showing.
     */
    public void setMessage(String message) {
        messageText.setText(message);
    }

    public abstract void onNo();

    @Override
    public void onClick(View v) {
        // Only the two buttons register this listener, so other view ids do not arrive here.
        switch (v.getId()) {
            case R.id.btnYes:
                onYes();
                break;
            case R.id.btnNo:
                onNo();
                break;
        }
    }
}
