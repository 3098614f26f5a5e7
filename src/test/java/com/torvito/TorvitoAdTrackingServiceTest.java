package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torvito.info.AdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdTrackingServiceTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.startAdServer();
        prefs = TestSupport.setUpDevice().getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE);
    }

    private TorvitoAdTrackingService start() {
        return Robolectric.buildService(TorvitoAdTrackingService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void reportsTheInstallOnce() throws Exception {
        TorvitoAdTrackingService service = start();
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        // The stand-in answers 200 only to a body with all the device items.
        assertTrue(prefs.getBoolean("TORVITO_INSTALLED", false));

        AtomicInteger tasks = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        AdUtils.deviceInfo = null;
        TorvitoAdTrackingService again = start();
        TestSupport.await(() -> shadowOf(again).isStoppedBySelf());
        assertEquals("only the device info is collected, nothing is sent", 1, tasks.get());
    }

    @Test
    public void failedReportLeavesTheFlagUnset() throws Exception {
        String trackUrl = ReflectionHelpers.getStaticField(TorvitoAdTrackingService.class, "mTrackUrl");
        ReflectionHelpers.setStaticField(TorvitoAdTrackingService.class, "mTrackUrl", "https://www.adserver.example:1/track_install/");
        try {
            TorvitoAdTrackingService service = start();
            TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
            assertFalse(prefs.getBoolean("TORVITO_INSTALLED", false));
        } finally {
            ReflectionHelpers.setStaticField(TorvitoAdTrackingService.class, "mTrackUrl", trackUrl);
        }
    }
}
