/*
 * OtpReader passes the whole SMS body, and OtpReader.extractOtp pulls out the digits.
 */
package com.ixrera.eber.interfaces;

/** Receives the one-time password read from an incoming SMS. */
public interface ProfileCallback {
    void onOtpReceived(String otp);
}
