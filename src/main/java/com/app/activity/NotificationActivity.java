/*
 * Loads the address from the launching intent's "pushNotifURL" extra into a WebView that fills the
 * whole screen.
 */
package com.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the voucher page that BackgroundService put in the notification's intent.
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps links that the page follows inside this WebView, so they do
        // not open in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("pushNotifURL"));
        setContentView(webView);
    }
}
