package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {
    private Activity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        TestSupport.startAdServer();
        TestSupport.setUpDevice();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BannerAdView banner(String spaceId) {
        BannerAdView banner = new BannerAdView(activity, spaceId);
        banner.setAdListener(listener);
        activity.setContentView(banner);
        return banner;
    }

    private String tapAndGetLink(AdWebView webview) {
        long now = SystemClock.uptimeMillis();
        webview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        webview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void bannerLoadsShowsOpensAndCloses() throws Exception {
        BannerAdView banner = banner("7");
        AdWebView webview = TestSupport.find(banner, AdWebView.class);
        banner.loadAd();
        TestSupport.await(() -> shadowOf(webview).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("Ad for space 7"));
        assertFalse(banner.isReady());

        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.onPageFinished(webview, null);
        assertTrue(banner.isReady());
        banner.show();
        assertEquals("https://www.adserver.example/click/?sid=7", tapAndGetLink(webview));
        client.shouldOverrideUrlLoading(webview, "torvito://close");
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(Arrays.asList("receive", "present", "leave", "dismiss"), listener.events);

        banner.setTesting(true);
        banner.loadAd();
        TestSupport.await(() -> shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("www.adtest.example"));
        assertEquals("https://www.adtest.example/click/?sid=7", tapAndGetLink(webview));
    }

    @Test
    public void bannerReportsServerErrorsAndFailedConnections() throws Exception {
        BannerAdView noSpace = banner("");
        noSpace.loadAd();
        TestSupport.await(() -> listener.error != null);
        assertEquals(400, listener.error.code);
        assertEquals("space id missing", listener.error.message);

        // An aborted request hands nothing on.
        listener.error = null;
        noSpace.loadAd();
        noSpace.stopLoading();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listener.error);

        String baseUrl = ReflectionHelpers.getStaticField(BannerAdView.class, "mBaseUrl");
        ReflectionHelpers.setStaticField(BannerAdView.class, "mBaseUrl", "https://www.adserver.example:1/get_ad/?sid=%s");
        try {
            listener.error = null;
            BannerAdView banner = banner("7");
            banner.loadAd();
            TestSupport.await(() -> listener.error != null);
            assertEquals(-1, listener.error.code);
            assertFalse(banner.isReady());
        } finally {
            ReflectionHelpers.setStaticField(BannerAdView.class, "mBaseUrl", baseUrl);
        }
    }
}
