package com.torvito;

/**
 * Implemented by the app to hear what happens to an ad.
 */
public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdErrorCode error);

    void onPresentScreen(Ad ad);

    void onLeaveApplication(Ad ad);

    void onDismissScreen(Ad ad);
}
