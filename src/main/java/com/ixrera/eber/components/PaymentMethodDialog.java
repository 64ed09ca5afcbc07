/*
 * Offers card and cash options and reports the choice through selectPayment, with 0 for card and 1
 * for cash. Callers can hide unavailable options with updateVisibility, and click listeners are
 * attached in onCreate when the dialog is first shown. Choosing an option does not dismiss the
 * dialog.
 */
package com.ixrera.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixrera.R;

public abstract class PaymentMethodDialog extends Dialog {

    private LinearLayout cardOption, cashOption;
    private View paymentSeparator;

    public PaymentMethodDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_payment);
        cardOption = (LinearLayout) findViewById(R.id.llCard);
        cashOption = (LinearLayout) findViewById(R.id.llCash);
        paymentSeparator = findViewById(R.id.paymentSeperator);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);
    }

    public abstract void selectPayment(int pos);

    /**
     * A value of 0 hides an option, and any other value leaves it as it is. Nothing is ever shown
     * again, so repeated calls can only hide more. Hiding the card also hides the separator, so
     * (0, 1) leaves only cash.
     */
    public void updateVisibility(int cardAvailable, int cashAvailable) {
        if (cashAvailable == 0) {
            cashOption.setVisibility(View.GONE);
        }
        if (cardAvailable == 0) {
            paymentSeparator.setVisibility(View.GONE);
            cardOption.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPayment(0);
            }
        });
        cashOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPayment(1);
            }
        });
    }

}
