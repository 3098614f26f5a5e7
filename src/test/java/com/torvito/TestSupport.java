package com.torvito;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.torvito.info.AdUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the ad server stand-in (stubs/AdServer.java), a phone's ids, and waiting for
 * background work on the paused main looper.
 */
public final class TestSupport {
    public static final String IMEI = "356938035643809";
    public static final String ANDROID_ID = "9774d56d682e549c";

    /** Starts the stand-in unless one answers already; it is stopped when the test JVM ends. */
    public static synchronized void startAdServer() throws Exception {
        if (adServerAnswers())
            return;
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/adserver.log")))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!adServerAnswers()) {
            if (System.currentTimeMillis() > end || !server.isAlive())
                throw new IllegalStateException("the ad server stand-in did not start: see target/adserver.log");
            Thread.sleep(200);
        }
    }

    private static boolean adServerAnswers() {
        try (Socket socket = new Socket("www.adserver.example", 443)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** A phone with an IMEI and ANDROID_ID, whose device info is not collected yet. */
    public static Context setUpDevice() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        AdUtils.deviceInfo = null;
        return context;
    }

    /** Runs the main looper until done holds, as Android would while background work ends. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
