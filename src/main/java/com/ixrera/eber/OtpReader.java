/*
 * Registers one SMS broadcast receiver per application and forwards the full text of a message
 * from the configured sender to whichever screen called bind last. bind and onReceive share the
 * static callback and sender id, so nothing is delivered until bind has run. extractOtp is a
 * separate step that pulls the code out of that text.
 */
package com.ixrera.eber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.ixrera.eber.interfaces.ProfileCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for incoming SMS and hands the body of one from the OTP sender to the screen last bound.
 */
public class OtpReader extends BroadcastReceiver {

    private static final Pattern OTP_PATTERN = Pattern.compile("\\d{4,8}");
    private static Context registeredOn;
    private static ProfileCallback callback;
    private static String otpSenderId;

    /**
     * Called on each resume: the receiver is registered once per application and the latest
     * screen gets the code.
     */
    public static <T extends Context & ProfileCallback> void bind(T screen, String senderId) {
        callback = screen;
        otpSenderId = senderId;
        Context application = screen.getApplicationContext();
        // Compared by reference, so a second screen in the same app finds the receiver already
        // registered and only swaps the callback and sender id.
        if (registeredOn != application) {
            registeredOn = application;
            application.registerReceiver(new OtpReader(), new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = null;
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            sender = message.getOriginatingAddress();
            body.append(message.getMessageBody());
        }
        // A message arriving in several parts is joined in order, and the sender of the last part
        // is used. The match is a substring test, so sender id SENDR accepts an address like
        // AB-SENDR.
        if (callback != null && sender != null && otpSenderId != null && sender.contains(otpSenderId)) {
            callback.onOtpReceived(body.toString());
        }
    }

    /**
     * The first run of 4 to 8 digits in the message, or "" when there is none.
     */
    public static String extractOtp(String message) {
        // find scans left to right. In "Ref 12 code 123456789", 12 is too short, and the
        // nine-digit run yields its first eight digits, 12345678.
        Matcher matcher = OTP_PATTERN.matcher(message);
        return matcher.find() ? matcher.group() : "";
    }
}
