package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

/**
 * Unlike the banner, this is ready as soon as the server returns 200. The ad is displayed in a
 * separate activity.
 */
public class InterstitialAd implements Ad {
    private static final String TAG = "[TorviTo]InterstitialAd";

    private static String mTestUrl = "https://www.adtest.example/adserver/?act=get_ad&sid=%s&os=android";
    private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";

    private boolean mReady = false;
    private boolean mTesting = false;
    private Context mContext;

    private AdListener mAdListener;
    private AdResult mAdResult;
    private AdRequest mAdRequest;
    private InterstitialAdStatus mAdStatus;
    private String mSpaceId;

    private Ad getAd() { return this;}

    /**
     * Runs when an AdRequest completes. A 200 reply stores the result and marks the ad ready; any
     * other status clears readiness and reports the status and message as an error.
     */
    private ResponseInterface mResponseHandler = new ResponseInterface() {
        @Override
        public void onResponse(AdResult result) {
            try {
                switch (result.status) {
                    case HttpURLConnection.HTTP_OK:
                        mAdResult = result;
                        mReady = true;
                        if (mAdListener != null)
                            mAdListener.onReceiveAd(getAd());
                        break;
                    default:
                        mReady = false;
                        AdErrorCode error = new AdErrorCode(result.status, result.message);
                        if (mAdListener != null)
                            mAdListener.onFailedToReceiveAd(getAd(), error);
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    private final static int REQUEST_CODE = 1;
    public InterstitialAd(Context context,  String space) {
        mContext = context;
        mSpaceId = space;
        Log.d(TAG, "init with space id:" + space);
        mAdStatus = new InterstitialAdStatus();
        mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                try {
                    String property = event.getPropertyName();
                    // Status events are forwarded only while the ad is ready and a listener is
                    // set.
                    if (mReady && mAdListener != null) {
                        if (property.equals("clicked")) {
                            mAdListener.onLeaveApplication(getAd());
                        } else if (property.equals("closed")) {
                            mAdListener.onDismissScreen(getAd());
                        } else if (property.equals("showed")) {
                            mAdListener.onPresentScreen(getAd());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
        mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public void loadAd() {
        // Cleared first, so show() during a reload only logs "ads not ready".
        mReady = false;
        mAdStatus.reset();
        DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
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
    }

    @Override
    public void show() {
        // Does nothing but log until a 200 reply has arrived.
        if (mReady) {
            Log.d(TAG, "open interstital ads activity");
            Intent it = new Intent(mContext, InterstitialAdActivity.class);
            it.putExtra("html", mAdResult.getAds());
            it.putExtra("tracking_link", mAdResult.getTrackerLink());
            // The activity receives the status event id, not the status object.
            it.putExtra("ad_status_id", mAdStatus.getEventId());
            // Required when mContext is not an Activity; Android rejects starting an activity from
            // such a context without a new task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        } else {
            Log.d(TAG, "ads not ready");
        }
    }

    @Override
    public void setTesting(boolean testing) {
        mTesting = testing;
    }
}
