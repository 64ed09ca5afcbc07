/*
 * Shows the admin's email and phone from the user session and turns taps on them into a phone call
 * or an email draft. It also links to the Facebook and Instagram pages. onCreate binds the views
 * and registers the activity as their click handler, and onClick routes each tap by view id. The
 * call and email actions read the text currently shown in the views, so they depend on
 * showAdminContacts having run first.
 */
package com.ixrera.eber;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixrera.R;
import com.ixrera.eber.components.MyFontTextView;

import java.util.List;

public class ContactUsActivity extends BaseActivity {

  private MyFontTextView emailText, thankYouText, phoneText;

  private ImageView facebookButton, instagramButton;

  public static String INSTAGRAM_URL = "https://www.instagram.com/examplerides";

  public static String FACEBOOK_URL = "https://www.facebook.com/examplerides";

  public static String FACEBOOK_PAGE_NAME = "Example Rides";

  private void showAdminContacts() {
    // Only fills the email and phone fields from the preferences. The call and email actions later read
    // these fields back.
    emailText.setText(userSession.getAdminEmail());
    phoneText.setText(userSession.getAdminContact());
  }

  /**
   * The call is placed only if CALL_PHONE is already granted. Otherwise the tap does nothing, and
   * no permission request is made here.
   */
  private void callAdmin() {
    Intent intent = new Intent(Intent.ACTION_CALL);
    intent.setData(Uri.parse("tel:" + phoneText.getText().toString()));
    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
        == PackageManager.PERMISSION_GRANTED) {
      startActivity(intent);
    }
  }

  /**
   * ACTION_SENDTO with a mailto URI matches only apps that handle that scheme. If none resolve,
   * nothing starts.
   */
  private void composeEmailToAdmin() {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setData(Uri.parse("mailto:" + emailText.getText().toString()));
    if (isIntentResolvable(this, emailIntent)) startActivity(emailIntent);
  }

  /**
   * Counts as resolvable when at least one activity matches under the default-category filter.
   */
  private boolean isIntentResolvable(Context context, Intent intent) {
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> ris = packageManager.queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    return ris.size() > 0;
  }

  /**
   * Chooses the link from the installed Facebook app's version code. For example, version 3002850
   * or higher gets the web URL wrapped in a facewebmodal link, while a lower version gets a page
   * link built from the page name. When the app is not installed, the lookup throws, and the plain
   * web URL is returned.
   */
  public String getFacebookUrl(Context context) {

    PackageManager packageManager = context.getPackageManager();

    try {
      int versionCode =
          packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
      if (versionCode >= 3002850) { //newer versions of fb app
        return "fb://facewebmodal/f?href=" +
            FACEBOOK_URL;
      } else { //older versions of fb app
        return "fb://page/" +
            FACEBOOK_PAGE_NAME;
      }
    } catch (PackageManager.NameNotFoundException e) {
      return FACEBOOK_URL; //normal web url
    }
  }

  /**
   * Shows or dismisses the internet dialog to match the reported state.
   */
  @Override public void onConnectivityChanged(boolean isInternetAvailable) {
    if (isInternetAvailable)
      dismissInternetDialog();
    else
      showInternetDialog();
  }

  /**
   * Shows or dismisses the GPS dialog to match the reported provider state.
   */
  @Override public void onLocationProvidersChanged(boolean isGpsEnabled) {
    if (isGpsEnabled)
      dismissGpsDialog();
    else
      showGpsDialog();
  }

  @Override public void onClientApproved() {
    handleAdminApproved();
  }

  @Override public void onClientDeclined() {
    handleAdminNotApproved();
  }

  @Override protected boolean isInputValid() {
    return false;
  }

  /**
   * Calls the superclass back handling directly, then plays the slide animation.
   */
  @Override public void onNavigateBack() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.etAdminPhoneNo:
        callAdmin();
        break;
      case R.id.etAdminEmail:
        composeEmailToAdmin();
        break;
      case R.id.ivSupportFacebook:
        // The chosen URL is started without first checking that any activity can handle it.
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookUrl(this);
        facebookIntent.setData(Uri.parse(facebookUrl));
        startActivity(facebookIntent);
        break;
      case R.id.ivSupportInstagram:
        // Tries the Instagram app first by limiting the intent to its package. If no activity
        // matches, the same URL is opened by any handler.
        Uri uri = Uri.parse(INSTAGRAM_URL);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        likeIng.setPackage("com.instagram.android");
        if (isIntentResolvable(this, likeIng)) {
          startActivity(likeIng);
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(INSTAGRAM_URL)));
        }
        break;
      default:
        break;
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_us);
    initToolbar();
    setTitle(getResources().getString(R.string.text_support));

    emailText = findViewById(R.id.etAdminEmail);
    emailText.setOnClickListener(this);
    thankYouText = findViewById(R.id.tvThankYouFor);
    phoneText = findViewById(R.id.etAdminPhoneNo);
    phoneText.setOnClickListener(this);
    facebookButton = findViewById(R.id.ivSupportFacebook);
    facebookButton.setOnClickListener(this);
    instagramButton = findViewById(R.id.ivSupportInstagram);
    instagramButton.setOnClickListener(this);
    // Fills the placeholder in the thank-you message with the app name.
    thankYouText.setText(getString(R.string.text_thank_you_for_choosing, getString(R.string.app_name)));

    showAdminContacts();
  }
}
