package com.torvito.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.torvito.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Test
    public void requestCollectsDeviceInfoBeforeOnload() throws Exception {
        Context context = TestSupport.setUpDevice();
        context.getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE).edit()
                .putString("referrer", "utm_source=shop").commit();
        final List<DeviceInfo> seen = new ArrayList<>();
        new AdUtils() {
            @Override
            public void onload() {
                seen.add(AdUtils.getDeviceInfo());
            }
        }.request(context);
        TestSupport.await(() -> !seen.isEmpty());

        assertTrue(AdUtils.isDeviceInfoReady());
        DeviceInfo info = seen.get(0);
        assertTrue(info.apps.contains(context.getPackageName()));
        assertArrayEquals(new String[]{
                "udid=" + TestSupport.ANDROID_ID,
                "aid=null", // no Play services on this device
                "app=" + context.getPackageName(),
                "imei=" + TestSupport.IMEI,
                "apps=" + info.getApps(),
                "osv=" + Build.VERSION.RELEASE,
                "referrer=utm_source=shop"}, info.toArray("track"));
    }

    @Test
    public void toArrayFormats() {
        DeviceInfo info = new DeviceInfo();
        info.udid = "u";
        info.advertisingId = "a";
        info.appId = "com.app";
        info.imei = "i";
        info.osv = "15";
        info.referrer = "r";
        info.apps = Arrays.asList("x", "y");
        assertArrayEquals(new String[]{"udid=u", "aid=a", "app=com.app", "imei=i"}, info.toArray("ad"));
        assertEquals("apps=x,y", info.toArray("track")[4]);
        info.apps = new ArrayList<>();
        assertEquals("apps=", info.toArray("track")[4]);
        assertNull(info.toArray("other"));
        info.imei = null;
        assertNull(info.toArray("ad"));
    }
}
