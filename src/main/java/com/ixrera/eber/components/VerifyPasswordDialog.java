/*
 * Asks for a credential, with enable and disable buttons and a forgot-password link; the
 * constructor supplies the title, the button labels and the hint. The enable button and the
 * keyboard's Done action on the entry field both call onEnablePassword with the field itself, so
 * the subclass reads and validates the text. The disable button calls onDisablePassword and the
 * link calls onForgotPassword. No path dismisses the dialog, and back presses or outside touches
 * cannot cancel it.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrera.R;

public abstract class VerifyPasswordDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

    private MyAppTitleFontTextView titleText;
    private MyFontTextView forgotPasswordText;
    private MyFontButton disablePasswordButton, enablePasswordButton;
    private EditText passwordEdit;

    public VerifyPasswordDialog(Context context, String title, String enableText, String disableText, String hint,
                                boolean isEmail) {
        super(context, R.style.no_background_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_account);
        passwordEdit = (EditText) findViewById(R.id.etCurrentPassword);
        disablePasswordButton = (MyFontButton) findViewById(R.id.btnDisablePassword);
        enablePasswordButton = (MyFontButton) findViewById(R.id.btnEnablePassword);
        titleText = (MyAppTitleFontTextView) findViewById(R.id.tvDialogMessageEnable);
        titleText.setText(title);
        disablePasswordButton.setOnClickListener(this);
        enablePasswordButton.setOnClickListener(this);
        disablePasswordButton.setText(disableText);
        enablePasswordButton.setText(enableText);
        // This dialog also listens for keyboard actions on the field, which onEditorAction
        // handles.
        passwordEdit.setOnEditorActionListener(this);
        passwordEdit.setHint(hint);
        forgotPasswordText = (MyFontTextView) findViewById(R.id.tvProfileForgotPassword);
        forgotPasswordText.setOnClickListener(this);

        // For email entry the whole input type is replaced with plain text plus the email
        // variation, overriding whatever the layout set.
        if (isEmail) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        this.setCancelable(false);
    }

    public abstract void onDisablePassword();

    /**
     * Replaces the entire input type, including any email setting from the constructor, so
     * combined flags are needed, such as TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD for masked
     * text.
     */
    public void setPasswordInputType(int type) {
        passwordEdit.setInputType(type);
    }

    public abstract void onEnablePassword(EditText passwordEdit);

    public abstract void onForgotPassword();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDisablePassword:
                onDisablePassword();
                break;
            case R.id.btnEnablePassword:
                onEnablePassword(passwordEdit);
                break;
            case R.id.tvProfileForgotPassword:
                onForgotPassword();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Becomes true only for Done on the entry field, so other actions such as Next keep their
        // default handling.
        boolean handled = false;
        switch (v.getId()) {
            case R.id.etCurrentPassword:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onEnablePassword(passwordEdit);
                    handled = true;
                }
                break;
        }
        return handled;
    }
}
