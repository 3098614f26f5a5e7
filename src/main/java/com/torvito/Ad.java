package com.torvito;

/**
 * What every ad of this library offers its app: banner, interstitial and pop-up.
 */
public interface Ad {
    boolean isReady();

    void loadAd();

    void setAdListener(AdListener listener);

    void stopLoading();

    void show();

    void setTesting(boolean testing);
}
