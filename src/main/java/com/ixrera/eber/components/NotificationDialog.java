/*
 * A single-message dialog with one close button that back presses and outside touches cannot
 * cancel. setMessage can replace its message at any time, and tapping close calls onClose, which
 * leaves dismissal to the subclass.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrera.R;

public abstract class NotificationDialog extends Dialog implements View.OnClickListener {

    private MyFontTextView messageText;
    private MyFontButton closeButton;

    public NotificationDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification_window);
        messageText = (MyFontTextView) findViewById(R.id.tvNotifyMessage);
        closeButton = (MyFontButton) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        messageText.setText(message);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        getWindow().setDimAmount(0);
        this.setCancelable(false);
    }

    public abstract void onClose();

    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, so no id check is needed.
        onClose();
    }
}
