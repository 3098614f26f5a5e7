package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's reply. On 200 the body is the ad as JSON: its HTML, its tracker link and its
 * app icon as a base64 PNG; otherwise the message is the body, or the error.
 */
public class AdResult {
    public int status;
    public String message;
    private String mAds;
    private String mTrackerLink;
    private Bitmap mAppIcon;

    public AdResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    void parseAd() throws JSONException {
        JSONObject ad = new JSONObject(message);
        mAds = ad.getString("html");
        mTrackerLink = ad.getString("tracking_link");
        byte[] icon = Base64.decode(ad.getString("icon"), Base64.DEFAULT);
        mAppIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
    }

    public String getAds() {
        return mAds;
    }

    public String getTrackerLink() {
        return mTrackerLink;
    }

    public Bitmap getAppIcon() {
        return mAppIcon;
    }
}
