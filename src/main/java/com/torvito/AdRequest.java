package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an ad off the main thread and hands the AdResult to the ResponseInterface on the main
 * thread. Each execute is a new request; after abort() no answer is handed on. A failed
 * connection gives a result with status -1 and the error as its message.
 */
public class AdRequest {
    private static final String TAG = "[TorviTo]AdRequest";
    private final ResponseInterface mResponseHandler;
    private final int mRequestCode;
    private AsyncTask<String, Void, AdResult> mTask;

    public AdRequest(Context context, ResponseInterface responseHandler, int requestCode) {
        mResponseHandler = responseHandler;
        mRequestCode = requestCode;
    }

    public void execute(String url) {
        Log.d(TAG, "request " + mRequestCode + ": " + url);
        mTask = new AsyncTask<String, Void, AdResult>() {
            @Override
            protected AdResult doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                    urlConnection.setConnectTimeout(10000);
                    int status = urlConnection.getResponseCode();
                    InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST
                            ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                    StringBuilder body = new StringBuilder();
                    if (in != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        for (String line; (line = reader.readLine()) != null; ) {
                            body.append(line);
                        }
                        reader.close();
                    }
                    AdResult result = new AdResult(status, body.toString());
                    if (status == HttpURLConnection.HTTP_OK) {
                        result.parseAd();
                    }
                    return result;
                } catch (Exception ex) {
                    return new AdResult(-1, ex.toString());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            // Not called once the task is cancelled by abort().
            @Override
            protected void onPostExecute(AdResult result) {
                mResponseHandler.onResponse(result);
            }
        };
        mTask.execute(url);
    }

    public void abort() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }
}
