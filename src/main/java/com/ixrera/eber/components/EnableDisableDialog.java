/*
 * A message dialog with disable and enable buttons whose labels come from the constructor. The
 * shared onClick routes taps on those buttons to onDisable and onEnable. The dialog never
 * dismisses itself, so the subclass decides when it closes.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixrera.R;

public abstract class EnableDisableDialog extends Dialog implements View.OnClickListener {

    private MyFontTextView messageText;
    private MyFontButton disableButton, enableButton;

    public EnableDisableDialog(Context context, String message, String disableText, String enableText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_enable);
        messageText = (MyFontTextView) findViewById(R.id.tvDialogMessageEnable);
        disableButton = (MyFontButton) findViewById(R.id.btnDisable);
        disableButton.setText(disableText);
        enableButton = (MyFontButton) findViewById(R.id.btnEnable);
        enableButton.setText(enableText);
        messageText.setText(message);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        // Back presses and outside touches do not dismiss it, so the two buttons are the only
        // built-in responses.
        this.setCancelable(false);
    }

    public abstract void onEnable();

    public abstract void onDisable();

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, because both buttons share this one listener.
        switch (v.getId()) {
            case R.id.btnDisable:
                onDisable();
                break;
            case R.id.btnEnable:
                onEnable();
                break;
        }
    }
}
