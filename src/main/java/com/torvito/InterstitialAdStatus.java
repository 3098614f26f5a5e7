package com.torvito;

import java.util.HashMap;
import java.util.Map;

/**
 * An AdStatus that InterstitialAdActivity reaches through its event id, the one thing an intent
 * can carry of it.
 */
public class InterstitialAdStatus extends AdStatus {
    private static final Map<Integer, InterstitialAdStatus> sStatuses = new HashMap<>();
    private static int sLastEventId = 0;
    private final int mEventId;

    public InterstitialAdStatus() {
        mEventId = ++sLastEventId;
        sStatuses.put(mEventId, this);
    }

    public int getEventId() {
        return mEventId;
    }

    public static InterstitialAdStatus getStatus(int eventId) {
        return sStatuses.get(eventId);
    }
}
