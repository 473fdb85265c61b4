/*
 * Sends POST requests through one WelteniaAsyncHttpClient and delivers each response to a
 * caller-supplied AsyncHttpResponseHandler. The class plays two roles: an instance from the public
 * constructor owns the client and its timeout, user agent and headers. Each post wraps the
 * caller's handler in a new instance from the private constructor, which acts as the Weltenia
 * response handler and forwards onSuccess and onFailure. The shorter post overloads fall through
 * to the four-argument one with a null context and, where absent, null params.
 */
package jp.co.obraria.android.lib.cylibrary.http;

import android.content.Context;

import com.weltenia.commons.http.WelteniaAsyncHttpClient;
import com.weltenia.commons.http.WelteniaAsyncHttpResponseHandler;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 非同期HttpClient用ラップクラスです。<br />
 * WelteniaAsyncHttpClientをラップしたシンプルなメソッドを公開しています。
 */
public class AsyncHttpClient extends WelteniaAsyncHttpResponseHandler {

    private static final String TAG = "CYLibrary.http";

    /**
     * WelteniaAsyncHttpClient
     */
    private WelteniaAsyncHttpClient httpClient = null;

    /**
     * レスポンスハンドラー
     */
    private AsyncHttpResponseHandler handler = null;

    /**
     * Constructor
     */
    public AsyncHttpClient() {
        // Each post hands WelteniaAsyncHttpClient its own instance made by the constructor below,
        // whose callbacks forward to that post's handler.
        httpClient = new WelteniaAsyncHttpClient();
    }

    /**
     * On a forwarding instance httpClient stays null, so setTimeout, setUserAgent, addHeader and
     * post only work on instances from the public constructor.
     */
    private AsyncHttpClient(AsyncHttpResponseHandler responseHandler) {
        handler = responseHandler;
    }

    /**
     * setTimeout() http接続タイムアウト時間設定
     * 
     * @param timeout
     */
    public void setTimeout(int timeout) {
        // Configures the one client that every post of this instance goes through.
        httpClient.setTimeout(timeout);
    }

    /**
     * setUserAgent
     * 
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        httpClient.setUserAgent(userAgent);
    }

    /**
     * addHeader()
     * 
     * @param header
     * @param value
     */
    public void addHeader(String header, String value) {
        httpClient.addHeader(header, value);
    }

    /**
     * postメソッド
     * 
     * @param c_url
     * @param responseHandler
     */
    public void post(String c_url, AsyncHttpResponseHandler responseHandler) {
        // Passes null params to the overload below, which in turn passes a null context.
        post(c_url, null, responseHandler);
    }

    /**
     * postメソッド
     * 
     * @param c_url
     * @param requestParams
     * @param responseHandler
     */
    public void post(String c_url, RequestParams requestParams,
            AsyncHttpResponseHandler responseHandler) {
        post(null, c_url, requestParams, responseHandler);
    }

    public void post(Context context, String url,
            RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Every request carries its own handler, so a later post leaves a pending one's callbacks
        // where they were.
        httpClient.post(context, url, params, new AsyncHttpClient(responseHandler));
    }

    /**
     * Same forwarding as the params overload, but the body is the given entity sent with the given
     * content type.
     */
    public void post(Context context, String url,
            HttpEntity entity, String contentType,
            AsyncHttpResponseHandler responseHandler) {
        httpClient.post(context, url, entity, contentType, new AsyncHttpClient(responseHandler));
    }

    public void post(Context context, String url,
            Header[] headers, RequestParams params,
            String contentType, AsyncHttpResponseHandler responseHandler) {
        httpClient.post(context, url, headers, params, contentType, new AsyncHttpClient(responseHandler));
    }

    public void post(Context context, String url,
            Header[] headers, HttpEntity entity,
            String contentType, AsyncHttpResponseHandler responseHandler) {
        httpClient.post(context, url, headers, entity, contentType, new AsyncHttpClient(responseHandler));
    }

    /**
     * Called by the Weltenia client on the forwarding instance made in post; hands the response
     * unchanged to the caller's handler.
     */
    @Override
    public void onSuccess(int statusCode,
            Header[] headers, byte[] bytes) {
        // handler is assigned only in the private constructor, so it is null on the public
        // instance and on a forwarding instance built with a null handler.
        AsyncHttpResponseHandler handler = this.handler;
        if (handler != null) {
            handler.onSuccess(statusCode, headers, bytes);
        } else {
            // With no handler the response is only logged; bytes.toString() prints the array's
            // type and hash, not its contents.
            DLog.d(TAG, "success!!  StatusCode : " + statusCode + "Headers : "
                    + headers + "bytes" + bytes.toString());
        }
    }

    /**
     * Forwards status, headers, body and error to the caller's handler in the same way as
     * onSuccess.
     */
    @Override
    public void onFailure(int statusCode,
            Header[] headers, byte[] bytes, Throwable error) {

        AsyncHttpResponseHandler handler = this.handler;
        if (handler != null) {
            handler.onFailure(statusCode, headers, bytes, error);
        } else {
            // String.valueOf(bytes) yields "null" for a null body instead of throwing.
            DLog.d(TAG, "success!!  StatusCode : " + statusCode + "Headers : "
                    + headers + "bytes : " + String.valueOf(bytes) + "error : "
                    + error.toString());
        }
    }
}
