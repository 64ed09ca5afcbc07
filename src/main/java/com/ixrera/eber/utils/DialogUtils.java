/*
 * Static helpers shared by the screens: one progress dialog held in a static field, message
 * dialogs and toasts whose text comes from server codes, network and GPS checks, input checks,
 * bitmap conversion and small text formatting. Server codes become text by joining a prefix and
 * the code into a resource name, which getIdentifier resolves at runtime. When no such string
 * exists, a fallback is used. getLocalizedName uses the same lookup with no prefix. Methods that
 * show dialogs need a context able to show UI.
 */
package com.ixrera.eber.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.ixrera.R;

import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

/**
 * Static helpers for the one progress dialog, messages, toasts and small conversions.
 */
public class DialogUtils {

    /**
     * Holds the only progress dialog; showProgressDialog always dismisses the previous one first.
     */
    private static ProgressDialog progressDialog;

    // Progress dialog: one at a time.

    public static void showProgressDialog(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        // Clearing the earlier dialog first keeps repeated calls from stacking spinners, and lets
        // removeProgressDialog always reach the one on screen.
        removeProgressDialog();
        // Shows an empty title and an indeterminate spinner. When cancelable is true, the listener
        // runs if the user cancels the dialog.
        progressDialog = ProgressDialog.show(context, "", message, true, cancelable, listener);
    }

    public static void removeProgressDialog() {
        // Only a visible dialog is dismissed, but the field is cleared either way, so extra calls
        // or calls with no dialog do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // Messages. Codes from the server map to the strings error_code_<code> and message_code_<code>.

    private static String codeText(Context context, String prefix, String code, String fallback) {
        // getIdentifier returns 0 when no string has that name. For example, prefix "error_code_"
        // and code "12" look up error_code_12. A null code is joined as the text "null".
        int id = context.getResources().getIdentifier(prefix + code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    private static String errorText(String errorCode, Context context) {
        // An unknown error code shows the generic text_error string, never the raw code.
        return codeText(context, "error_code_", errorCode, context.getString(R.string.text_error));
    }

    private static String messageText(String messageCode, Context context) {
        // An unknown message code falls back to the code itself, so plain text passed in is shown
        // unchanged.
        return codeText(context, "message_code_", messageCode, messageCode);
    }

    public static void showMessageDialog(String message, Context context) {
        // The OK button has no listener; it only closes the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.text_ok, null).show();
    }

    public static void showSuccessDialog(String messageCode, Context context) {
        showMessageDialog(messageText(messageCode, context), context);
    }

    public static void showErrorDialog(String errorCode, Context context) {
        showMessageDialog(errorText(errorCode, context), context);
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(String errorCode, Context context) {
        showToast(errorText(errorCode, context), context);
    }

    public static void showMessageToast(String messageCode, Context context) {
        showToast(messageText(messageCode, context), context);
    }

    // Device state.

    public static boolean isInternetConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location being on does not count.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static String getTimeZone() {
        // Returns the device's default zone ID, such as "Asia/Kuala_Lumpur".
        return TimeZone.getDefault().getID();
    }

    /**
     * From Android 7 a picked or captured image URI is used as it is.
     */
    public static boolean isDirectUriSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // Input checks.

    public static boolean isValidEmail(String email) {
        // Null or empty input returns false before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmptyInput(String text) {
        // Null and whitespace-only text both count as empty.
        return text == null || text.trim().length() == 0;
    }

    /**
     * number must not be null. An empty prefixes array gives false, and an empty-string prefix
     * matches any number.
     */
    public static boolean hasPrefix(String number, String[] prefixes) {
        for (String prefix : prefixes) {
            if (number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Bitmaps.

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, not a copy, so recycling the result also recycles the
        // drawable's bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, such as a plain colour. Those get at least
        // 1x1 so createBitmap has a valid size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw; otherwise the drawable paints into whatever bounds it
        // had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap resourceToBitmap(Context context, int drawableId) {
        return drawableToBitmap(ContextCompat.getDrawable(context, drawableId));
    }

    /**
     * JPEG bytes of the bitmap in base64, as the picture fields are sent.
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 100 is the highest JPEG quality. Base64.DEFAULT breaks the output into lines of 76
        // characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    // Text.

    /**
     * The short form of an address: its first comma-separated part, e.g. the street.
     */
    public static String trimAddress(String address) {
        if (address == null) {
            return "";
        }
        int comma = address.indexOf(',');
        // "Jalan Ampang, Kuala Lumpur" gives "Jalan Ampang". Text with no comma is only trimmed,
        // and null gives "".
        return (comma < 0 ? address : address.substring(0, comma)).trim();
    }

    public static String encodeUrl(String text) {
        // Percent-encodes everything but unreserved characters, so a space becomes %20.
        return Uri.encode(text);
    }

    /**
     * Distance unit name: 1 is kilometres, any other value miles.
     */
    public static String getUnitName(Context context, int unit) {
        // 1 gives "km"; 0, 2 or any other value gives "mile". Both labels are fixed strings, not
        // resources.
        return unit == 1 ? "km" : "mile";
    }

    /**
     * The distance the minimum fare covers, e.g. "/2km", or "/km" for one unit.
     */
    public static String getMinFareSuffix(Context context, int distance, String unit) {
        // Distance 2 with unit "km" gives "/2km". Distance 1, 0 or a negative value gives "/km".
        return "/" + (distance > 1 ? String.valueOf(distance) : "") + unit;
    }

    public static String formatEta(Context context, String minutes) {
        // Minutes "5" gives the text_eta string, " : 5 " and then the text_unit_min string.
        return context.getString(R.string.text_eta) + " : " + minutes + " " + context.getString(R.string.text_unit_min);
    }

    /**
     * The string resource named by the server's name, or the name itself when there is none.
     */
    public static String getLocalizedName(Context context, String name) {
        // The prefix is empty, so the server's name is itself the resource name. A name that
        // matches no string is returned unchanged.
        return codeText(context, "", name, name);
    }

    /**
     * Day of month with its English ordinal suffix, e.g. 1st, 2nd, 11th, 23rd.
     */
    public static String formatDayOfMonth(int day) {
        // Days ending in 11, 12 or 13 take "th" even though their last digit is 1 to 3, so 12
        // gives 12th and 112 gives 112th.
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        // Otherwise the last digit decides: 21 gives 21st, 22 gives 22nd, 23 gives 23rd and 24
        // gives 24th.
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }
}
