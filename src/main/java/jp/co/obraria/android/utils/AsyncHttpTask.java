/*
 * One-shot AsyncTask that POSTs a map as a UTF-8 url-encoded form and hands the status and body to
 * a listener on the UI thread. doInBackground sets mStatusCode and returns the body; onPostExecute
 * reads both. Any IOException yields -1 and null. Bodies of 400-or-above responses come from the
 * error stream.
 */
package jp.co.obraria.android.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * フォームパラメータを非同期でPOSTし、結果をUIスレッドで返す
 */
public class AsyncHttpTask extends AsyncTask<Void, Void, String> {

    /**
     * 応答を受け取るリスナー
     */
    public interface OnResponseReceive {
        /**
         * @param statusCode HTTPステータス。通信できなかったときは-1
         * @param body 応答本文。通信できなかったときはnull
         */
        void onResponseReceive(int statusCode, String body);
    }

    /**
     * Applied separately to connecting and to reading, so a slow server can take up to 10 s for
     * each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String mUrl;
    private final Map<String, String> mParams;
    private final OnResponseReceive mResponseReceive;
    /**
     * Stays -1 unless a response code is read; AsyncTask makes the background write visible in
     * onPostExecute.
     */
    private int mStatusCode = -1;

    public AsyncHttpTask(String url, Map<String, String> params, OnResponseReceive responseReceive) {
        mUrl = url;
        mParams = params;
        mResponseReceive = responseReceive;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // Encoded before connecting so its byte length can fix the Content-Length.
            byte[] body = encode(mParams).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends the body without buffering it; it must match body.length
            // exactly.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            mStatusCode = connection.getResponseCode();
            // getErrorStream can be null when there is no error body, which gives "" rather than
            // null.
            InputStream in = mStatusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : readAll(in);
        } catch (IOException e) {
            // Reset even when a code was already read, e.g. a read timeout while reading a 200
            // body still reports -1 and null.
            mStatusCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // The listener is optional; without one the result is dropped.
        if (mResponseReceive != null) {
            mResponseReceive.onResponseReceive(mStatusCode, body);
        }
    }

    /**
     * {"a":"x y","b":null} encodes as "a=x+y&b=" (in map iteration order, which a HashMap does not
     * fix). Null params give an empty body.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Closes the stream even when reading fails; decodes the whole body as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
