package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

/**
 * Banner shown in an AdWebView. mReady turns true only when the WebView reports onLoad, not when
 * the server replies.
 */
public class BannerAdView extends RelativeLayout implements Ad {
    private static final String TAG = "[TorviTo]BannerAdView";
    private static String mTestUrl = "https://www.adtest.example/adserver/?act=get_ad&sid=%s&os=android";
    private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";
    private AdResult mAdResult;
    private boolean mReady;
    private boolean mShow;

    private boolean mTesting = false;
    private AdWebView mWebview;
    private AdStatus mAdStatus;
    private AdRequest mAdRequest;

    private final Context mContext;
    private AdListener mAdListener = null;
    /**
     * Sizes in dp. init converts them to px in place, so 320x50 dp at density 2.0 becomes 640x100
     * px.
     */
    private int mHeight = 50;
    private int mWidth = 320;

    private static final int REQUEST_CODE = 6;
    private final String mSpaceId;

    private Ad getAd() { return this;}

    private void hide() {
        mShow = false;
        setVisibility(INVISIBLE);
        mAdStatus.setClosed(true);
    }

    private int convertDpToPx(float dp){
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    private void init() {
        Log.d(TAG, "init with space id:" + mSpaceId);
        mReady = false;
        mShow = false; // by default set not show
        // Overwrites the dp values with px values. init must run once only, or the sizes would be
        // scaled a second time.
        mWidth = convertDpToPx(mWidth);
        mHeight = convertDpToPx(mHeight);

        mWebview = new AdWebView(mContext);
        mWebview.setListener(new AdsHandleInterface() {
            @Override
            public boolean onClose() {
                hide();
                return true;
            }

            @Override
            public boolean onClick() {
                showAds();
                return true;
            }

            @Override
            public void onLoad() {
                mReady = true;
                // "showed" becomes true only when the banner is both shown and loaded. Whichever
                // of show() or onLoad runs second sets it.
                mAdStatus.setShowed(mShow && mReady);
                if (mAdListener != null)
                   mAdListener.onReceiveAd(getAd());
            }
        });
        mWebview.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
        mWebview.init();

        addView(mWebview);

        // Created after the WebView listener is set. That listener reaches mAdStatus only from its
        // callbacks.
        mAdStatus = new AdStatus();
        mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                try {
                    String property = event.getPropertyName();
                    // Status events are forwarded only after load and when a listener is set.
                    // Events before that are dropped.
                    if (mReady && mAdListener != null) {
                        if (property.equals("clicked")) {
                            mAdListener.onLeaveApplication(getAd());
                        } else if (property.equals("closed")) {
                            mAdListener.onDismissScreen(getAd());
                        } else if (property.equals("showed")) {
                            mAdListener.onPresentScreen(getAd());
                        }
                    }
                } catch (Exception ex) {}
            }
        });

        mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
    }

    public BannerAdView(Context context, String spaceId) {
        super(context);
        mContext = context;
        mSpaceId = spaceId;
        init();
    }

    public void showAds() {
        // mAdResult is set only by a 200 response, so a click must come after a successful reply.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdResult.getTrackerLink()));
        mContext.startActivity(intent);
        mAdStatus.setClicked(true);
    }

    private ResponseInterface mResponseHandler = new ResponseInterface() {
        @Override
        public void onResponse(AdResult result) {
            try {
                switch (result.status) {
                    case HttpURLConnection.HTTP_OK:
                        mAdResult = result;
                        // A 200 reply does not set mReady here. Readiness waits for the WebView's
                        // onLoad.
                        mWebview.setHtml(mAdResult.getAds());
                        break;
                    default:
                        mReady = false;
                        AdErrorCode error = new AdErrorCode(result.status, result.message);
                        if (mAdListener != null)
                            mAdListener.onFailedToReceiveAd(getAd(), error);
                        break;
                }
            } catch (Exception ex) {}
        }
    };

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public void loadAd() {
        mWebview.show();
        // Cleared, and the status reset, before each request, so the new ad's events fire again.
        mReady = false;
        mAdStatus.reset();
        DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
        // Without device info, this requests it and calls loadAd again from onload. Once ready,
        // each item is added to the URL as "&item".
        if (AdUtils.isDeviceInfoReady()) {
            String url;
            if (mTesting)
                url = String.format(mTestUrl, mSpaceId);
            else
                url = String.format(mBaseUrl, mSpaceId);
            for (String w : deviceInfo.toArray("ad")) {
                url += "&" + w;
            }
            mAdRequest.execute(url);
        } else {
            AdUtils au = new AdUtils() {
                @Override
                public void onload() {
                    loadAd();
                }
            };
            au.request(mContext);
        }
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void stopLoading() {
        mAdRequest.abort();
        mWebview.stopLoading();
    }

    @Override
    public void show() {
        mShow = true;
        setVisibility(VISIBLE);
        mAdStatus.setShowed(mShow && mReady);
    }

    @Override
    public void setTesting(boolean testing) {
        mTesting = testing;
    }
}
