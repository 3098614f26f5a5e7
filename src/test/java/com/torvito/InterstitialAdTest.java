package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private Application app;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        TestSupport.startAdServer();
        app = (Application) TestSupport.setUpDevice();
    }

    @Test
    public void interstitialShowsInItsActivityAndReportsBack() throws Exception {
        InterstitialAd ad = new InterstitialAd(app, "5");
        ad.setAdListener(listener);
        ad.loadAd();
        TestSupport.await(ad::isReady);
        ad.show();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        String link = intent.getStringExtra("tracking_link");
        assertEquals("https://www.adserver.example/click/?sid=5", link);
        assertTrue(intent.getStringExtra("html").contains("Ad for space 5"));
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        AdWebView webview = TestSupport.find(activity.getWindow().getDecorView(), AdWebView.class);
        assertEquals(intent.getStringExtra("html"), shadowOf(webview).getLastLoadDataWithBaseURL().data);

        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.shouldOverrideUrlLoading(webview, link);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        client.shouldOverrideUrlLoading(webview, "torvito://close");
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("receive", "present", "leave", "dismiss"), listener.events);
    }

    @Test
    public void showBeforeReadyStartsNothing() {
        InterstitialAd ad = new InterstitialAd(app, "5");
        ad.show();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
