/*
 * Keeps the signed-in user's session and profile, the app settings and stored keys and flags in
 * one private SharedPreferences file named "app_preferences". getInstance hands out one shared
 * object bound to the application context, and rebuilds it only when a different context object
 * arrives. Every typed getter and setter goes through one of six private helpers that fix the key
 * and the default. Writes use apply, so later reads in the same process see the new value at once
 * while the disk write runs in the background. A missing string key reads as null; ints and
 * booleans fall back to the default written beside each getter.
 */
package com.ixrera.eber.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's session, profile, app keys and settings, kept in SharedPreferences.
 */
public class AppPreferences {
    /**
     * The shared object; getInstance replaces it whenever it sees another context object.
     */
    private static AppPreferences instance;
    /**
     * Kept only so the next getInstance call can compare it with the caller's context.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        // Prefers the application context, so the shared object never holds a short-lived screen;
        // when none is available, the given context is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compares by identity, not equals. A different context object gets a new instance, but it
        // opens the same "app_preferences" file, so both see the same data.
        if (instance == null || instance.context != appContext) {
            instance = new AppPreferences(appContext);
        }
        return instance;
    }

    /**
     * Absent keys give null, so callers must handle null, for example getUserId before any
     * sign-in.
     */
    private String getString(String key) { return preferences.getString(key, null); }
    /**
     * apply updates memory at once and writes to disk in the background. It returns nothing, so a
     * failed disk write is never reported.
     */
    private void putString(String key, String value) { preferences.edit().putString(key, value).apply(); }
    private int getInt(String key, int defaultValue) { return preferences.getInt(key, defaultValue); }
    private void putInt(String key, int value) { preferences.edit().putInt(key, value).apply(); }
    private boolean getBoolean(String key, boolean defaultValue) { return preferences.getBoolean(key, defaultValue); }
    private void putBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }

    /**
     * Getter and setter names do not always match each other or the key: getProfilePic reads what
     * putProfilePicture writes under profile_picture. Go by the key string when pairing them.
     */
    public String getUserId() { return getString("user_id"); }
    public void putUserId(String value) { putString("user_id", value); }
    public String getSessionToken() { return getString("session_token"); }
    public void putSessionToken(String value) { putString("session_token", value); }
    public String getEmail() { return getString("email"); }
    public void putEmail(String value) { putString("email", value); }
    public String getFirstName() { return getString("first_name"); }
    public void putFirstName(String value) { putString("first_name", value); }
    public String getLastName() { return getString("last_name"); }
    public void putLastName(String value) { putString("last_name", value); }
    public String getPhone() { return getString("phone"); }
    public void putPhone(String value) { putString("phone", value); }
    public String getBio() { return getString("bio"); }
    public void putBio(String value) { putString("bio", value); }
    public String getAddress() { return getString("address"); }
    public void putAddress(String value) { putString("address", value); }
    public String getZipCode() { return getString("zip_code"); }
    public void putZipCode(String value) { putString("zip_code", value); }
    public String getCity() { return getString("city"); }
    public void putCity(String value) { putString("city", value); }
    public String getGender() { return getString("gender"); }
    public void putGender(String value) { putString("gender", value); }
    public String getProfilePic() { return getString("profile_picture"); }
    public void putProfilePicture(String value) { putString("profile_picture", value); }
    /**
     * getCountryCode reads country_phone_code, the key written by putCountryPhoneCode.
     */
    public String getCountryCode() { return getString("country_phone_code"); }
    public void putCountryPhoneCode(String value) { putString("country_phone_code", value); }
    public String getSocialId() { return getString("social_id"); }
    public void putSocialId(String value) { putString("social_id", value); }
    /**
     * getLoginType pairs with putLoginBy through the key login_by.
     */
    public String getLoginType() { return getString("login_by"); }
    public void putLoginBy(String value) { putString("login_by", value); }
    public String getReferralCode() { return getString("referral_code"); }
    public void putReferralCode(String value) { putString("referral_code", value); }
    /**
     * These int flags read 0 until stored. Getters carry "Is" and setters do not, for example
     * getIsApproved and putApproved share the key approved.
     */
    public int getIsDocumentUploaded() { return getInt("document_uploaded", 0); }
    public void putDocumentUploaded(int value) { putInt("document_uploaded", value); }
    public int getIsApproved() { return getInt("approved", 0); }
    public void putApproved(int value) { putInt("approved", value); }
    public int getReferralStatus() { return getInt("referral", 0); }
    public void putReferral(int value) { putInt("referral", value); }
    /**
     * isReferralOn reads the boolean country_referral and is false until stored. It is separate
     * from the int referral that getReferralStatus reads.
     */
    public boolean isReferralOn() { return getBoolean("country_referral", false); }
    public void putCountryReferral(boolean value) { putBoolean("country_referral", value); }
    public String getDeviceToken() { return getString("device_token"); }
    public void putDeviceToken(String value) { putString("device_token", value); }
    public String getTripId() { return getString("trip_id"); }
    public void putTripId(String value) { putString("trip_id", value); }
    public int getIsTripCreated() { return getInt("trip_created", 0); }
    public void putTripCreated(int value) { putInt("trip_created", value); }
    /**
     * No getter in this class reads trip_requested or feedback_screen_visible.
     */
    public void setTripRequested(boolean value) { putBoolean("trip_requested", value); }
    public void setFeedbackScreenVisible(boolean value) { putBoolean("feedback_screen_visible", value); }

    /**
     * Reads directly instead of through getString, so the default is "en" rather than null. Any
     * stored value, even an empty one, wins over the default.
     */
    public String getLanguageCode() { return preferences.getString("language", "en"); }
    public void putLanguageCode(String value) { putString("language", value); }
    /**
     * These switches default to true, so a fresh install shows the auto start dialog and plays all
     * three sounds until a false value is stored.
     */
    public boolean isShowAutoStartDialog() { return getBoolean("show_auto_start_dialog", true); }
    public void putShowAutoStartDialog(boolean value) { putBoolean("show_auto_start_dialog", value); }
    public boolean isTripStatusSoundOn() { return getBoolean("trip_status_sound", true); }
    public void setTripStatusSoundOn(boolean value) { putBoolean("trip_status_sound", value); }
    public boolean isDriverArrivedSoundOn() { return getBoolean("driver_arrived_sound", true); }
    public void setDriverArrivedSoundOn(boolean value) { putBoolean("driver_arrived_sound", value); }
    public boolean isPushNotificationSoundOn() { return getBoolean("push_notification_sound", true); }
    public void setPushNotificationSoundOn(boolean value) { putBoolean("push_notification_sound", value); }
    /**
     * The payment type defaults to 1, unlike the other ints here, which default to 0.
     */
    public int getPaymentType() { return getInt("payment_type", 1); }
    public void putPaymentType(int value) { putInt("payment_type", value); }

    /**
     * Card and cash availability are ints that read 0 until stored. getCardPaymentAvailable reads
     * payment_mode_card, which putPaymentModeCard writes.
     */
    public int getCardPaymentAvailable() { return getInt("payment_mode_card", 0); }
    public void putPaymentModeCard(int value) { putInt("payment_mode_card", value); }
    public int getCashPaymentAvailable() { return getInt("payment_mode_cash", 0); }
    public void putPaymentModeCash(int value) { putInt("payment_mode_cash", value); }
    /**
     * The promo flags, like hotline_app_id, hotline_app_key and
     * scheduled_request_pre_start_minute, have setters but no getter in this class.
     */
    public void putPromoApplyForCard(int value) { putInt("promo_apply_for_card", value); }
    public void putPromoApplyForCash(int value) { putInt("promo_apply_for_cash", value); }

    /**
     * Keys and contact details are stored exactly as passed in. Getter names differ from their
     * keys: getGoogleServerKey reads google_api_key and getOtpSenderId reads twilio_number.
     */
    public String getGoogleServerKey() { return getString("google_api_key"); }
    public void putGoogleApiKey(String value) { putString("google_api_key", value); }
    public String getStripeKey() { return getString("stripe_publishable_key"); }
    public void putStripePublishableKey(String value) { putString("stripe_publishable_key", value); }
    public void putHotlineAppId(String value) { putString("hotline_app_id", value); }
    public void putHotlineAppKey(String value) { putString("hotline_app_key", value); }
    public String getOtpSenderId() { return getString("twilio_number"); }
    public void putTwilioNumber(String value) { putString("twilio_number", value); }
    /**
     * Both verification switches are false until a true value is stored.
     */
    public boolean isEmailVerificationOn() { return getBoolean("email_verification", false); }
    public void putEmailVerification(boolean value) { putBoolean("email_verification", value); }
    public boolean isSmsVerificationOn() { return getBoolean("sms_verification", false); }
    public void putSmsVerification(boolean value) { putBoolean("sms_verification", value); }
    public String getAdminEmail() { return getString("contact_us_email"); }
    public void putContactUsEmail(String value) { putString("contact_us_email", value); }
    public String getAdminContact() { return getString("admin_phone"); }
    public void putAdminPhone(String value) { putString("admin_phone", value); }
    public void putScheduledRequestPreStartMinute(int value) { putInt("scheduled_request_pre_start_minute", value); }
    /**
     * isPathDrawEnabled reads user_path, which putUserPath writes, and is false until then.
     */
    public boolean isPathDrawEnabled() { return getBoolean("user_path", false); }
    public void putUserPath(boolean value) { putBoolean("user_path", value); }
}
