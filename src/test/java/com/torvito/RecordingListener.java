package com.torvito;

import java.util.ArrayList;
import java.util.List;

/** An app's AdListener that writes down what it hears. */
public class RecordingListener implements AdListener {
    public final List<String> events = new ArrayList<>();
    public AdErrorCode error;

    @Override
    public void onReceiveAd(Ad ad) {
        events.add("receive");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdErrorCode error) {
        this.error = error;
        events.add("fail");
    }

    @Override
    public void onPresentScreen(Ad ad) {
        events.add("present");
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        events.add("leave");
    }

    @Override
    public void onDismissScreen(Ad ad) {
        events.add("dismiss");
    }
}
