/*
 * A dialog with optional email and SMS code fields, whose visibility the constructor flags switch
 * on; back presses and outside touches cannot cancel it. Verify passes both EditText views to
 * onVerify, so the subclass reads and checks their text itself, and cancel calls onCancel. Neither
 * button dismisses the dialog.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixrera.R;

public abstract class VerifyDetailDialog extends Dialog implements View.OnClickListener {

    private EditText emailEdit, smsEdit;
    private MyFontButton verifyButton, verifyCancelButton;

    public VerifyDetailDialog(Context context, boolean email, boolean sms) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_detail);
        emailEdit = (EditText) findViewById(R.id.etEmailVerify);
        smsEdit = (EditText) findViewById(R.id.etSMSVerify);
        verifyButton = (MyFontButton) findViewById(R.id.btnVerify);
        verifyCancelButton = (MyFontButton) findViewById(R.id.btnVerifyCancel);
        verifyButton.setOnClickListener(this);
        verifyCancelButton.setOnClickListener(this);
        // A false flag leaves the field's visibility as the layout set it, because nothing here
        // hides it.
        if (email) {
            emailEdit.setVisibility(View.VISIBLE);
        }
        if (sms) {
            smsEdit.setVisibility(View.VISIBLE);
        }

        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        this.setCancelable(false);
    }

    public abstract void onCancel();

    public abstract void onVerify(EditText emailEdit, EditText smsEdit);

    /**
     * Writes the code into the SMS field even when the sms flag did not make it visible, so the
     * next onVerify sees it.
     */
    public void setSmsCode(String code) {
        smsEdit.setText(code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVerify:
                onVerify(emailEdit, smsEdit);
                break;
            case R.id.btnVerifyCancel:
                onCancel();
                break;
        }
    }

}
