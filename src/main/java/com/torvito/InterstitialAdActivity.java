package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows an interstitial ad full screen and reports to the InterstitialAdStatus whose event id it
 * gets: showed when shown, clicked when the ad's tracker link is opened, closed when the ad's close
 * or Back finishes it.
 */
public class InterstitialAdActivity extends Activity {
    private InterstitialAdStatus mAdStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String trackingLink = intent.getStringExtra("tracking_link");
        mAdStatus = InterstitialAdStatus.getStatus(intent.getIntExtra("ad_status_id", 0));

        AdWebView webview = new AdWebView(this);
        webview.setListener(new AdsHandleInterface() {
            @Override
            public boolean onClose() {
                close();
                return true;
            }

            @Override
            public boolean onClick() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trackingLink)));
                mAdStatus.setClicked(true);
                return true;
            }

            @Override
            public void onLoad() {
            }
        });
        webview.init();
        webview.enableTouch();
        setContentView(webview);
        webview.setHtml(intent.getStringExtra("html"));
        mAdStatus.setShowed(true);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        mAdStatus.setClosed(true);
        finish();
    }
}
