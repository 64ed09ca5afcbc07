/*
 * Shows the terms and conditions page in a WebView under a toolbar, with a progress dialog while
 * each page loads. onCreate finds the view and then calls setupTermsView, which configures it and
 * starts the load.
 */
package com.ixrera.eber;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrera.R;
import com.ixrera.eber.network.ApiRequest;
import com.ixrera.eber.utils.DialogUtils;

public class TermsActivity extends BaseActivity {

    private WebView termsView;

    private void setupTermsView() {

        // Images load automatically and JavaScript is enabled. Pinch zoom is on, with the
        // on-screen zoom buttons hidden.
        termsView.getSettings().setLoadsImagesAutomatically(true);
        termsView.getSettings().setJavaScriptEnabled(true);
        termsView.getSettings().setBuiltInZoomControls(true);
        termsView.getSettings().setDisplayZoomControls(false);
        termsView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // onPageStarted shows a progress dialog and onPageFinished removes it. Every navigation
        // inside the view shows the dialog, not just the first load.
        termsView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DialogUtils.removeProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DialogUtils.showProgressDialog(TermsActivity.this, "", false, null);
            }
        });
        // The address passes through ApiRequest.toBackendUrl before loading.
        termsView.loadUrl(ApiRequest.toBackendUrl("https://rides.example/terms"));

    }

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    @Override
    protected boolean isInputValid() {
        return false;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onLocationProvidersChanged(boolean isEnabled) {
        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onClientApproved() {
        handleAdminApproved();
    }

    @Override
    public void onClientDeclined() {
        handleAdminNotApproved();
    }

    /**
     * Empty, because no view on this screen sets this activity as its click listener.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        initToolbar();
        setTitle(getResources().getString(R.string.title_terms_condition));

        // The WebView must be found before setupTermsView runs, since that method configures it
        // and starts the load.
        termsView = (WebView) findViewById(R.id.webViewTerms);

        setupTermsView();
    }

}
