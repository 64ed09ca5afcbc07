// Stands in for Stripe's card tokenizer, a billing service: it answers unpaid unless a test's own call sets it to issue tokens.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    private static volatile boolean issueTokens;

    public static void setIssueTokens(boolean issue) {
        issueTokens = issue;
    }

    /**
     * Ignores the key and does not check the card; the library sends both to Stripe's API.
     */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        final boolean issue = issueTokens;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (issue) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", ""), card));
                } else {
                    callback.onError(new Exception("Card payments are not available"));
                }
            }
        });
    }
}
