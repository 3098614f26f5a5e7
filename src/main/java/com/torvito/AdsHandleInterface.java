package com.torvito;

/**
 * What an AdWebView reports: the ad's own close and click, and the end of the page load.
 */
public interface AdsHandleInterface {
    boolean onClose();

    boolean onClick();

    void onLoad();
}
