package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's HTML. A link to CLOSE_URL is the ad's own close and any other link its click; a
 * finished page load is onLoad. Until enableTouch(), the page gets no touches: a tap on the view
 * itself is the click.
 */
public class AdWebView extends WebView {
    private static final String CLOSE_URL = "torvito://close";
    private AdsHandleInterface mListener;
    private boolean mTouchEnabled = false;

    public AdWebView(Context context) {
        super(context);
    }

    public void setListener(AdsHandleInterface listener) {
        mListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(CLOSE_URL))
                    return mListener.onClose();
                return mListener.onClick();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mListener.onLoad();
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setHtml(String html) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void enableTouch() {
        mTouchEnabled = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP)
            mListener.onClick();
        return true;
    }
}
