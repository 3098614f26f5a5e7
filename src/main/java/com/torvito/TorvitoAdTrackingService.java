package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports this install once per app data. The flag is stored only after a 200 reply, so a failed
 * report is sent again on a later start.
 */
public class TorvitoAdTrackingService extends Service {

    private static final String TAG = "Torvito";
    private static final String TRACK_KEY = "TORVITO_INSTALLED";
    private static String mTrackUrl = "https://www.adserver.example/track_install/?os=android";
    private int mStartId;

    public TorvitoAdTrackingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        mStartId = startId;
        AdUtils au = new AdUtils() {
            public void onload() {
                onInstall();
            }
        };
        au.request(this);
        // If the process dies before stopSelf runs, the system restarts the service and delivers
        // the same intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs after device info has loaded. Once the flag is stored, this stops the service at once
     * and sends no request.
     */
    private void onInstall() {
        SharedPreferences sharedPref = getSharedPreferences("TorvitoAdFile", MODE_PRIVATE);
        boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);
        if (alreadyTrack) {
            close();
            return;
        }
        AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {

            protected String doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(mTrackUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        urlConnection.setUseCaches(false);
                    }
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
                    StringBuilder sb = new StringBuilder();
                    int j = 0;
                    // Items are written as returned and joined with '&'. For example,
                    // ["a=1","b=2"] becomes "a=1&b=2".
                    for (String d : deviceInfo.toArray("track")) {
                        if (j++ > 0) sb.append("&");
                        sb.append(d);
                    }
                    writer.write(sb.toString());
                    writer.flush();
                    writer.close();
                    os.close();
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    // Only 200 marks the install as tracked. Any other code or an exception leaves
                    // the flag false.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(TRACK_KEY, true);
                        editor.commit();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return null;
            }

            // Called on the main thread after every attempt, whether it worked or not.
            public void onPostExecute(String response) {
                close();
            }
        };

        async.execute();
    }
    
    /**
     * Stops only if no newer start has arrived, because mStartId always holds the latest startId.
     */
    public void close() {
        stopSelf(mStartId);
    }

}
