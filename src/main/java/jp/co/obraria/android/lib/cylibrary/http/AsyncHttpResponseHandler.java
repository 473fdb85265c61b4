package jp.co.obraria.android.lib.cylibrary.http;

import org.apache.http.Header;

/**
 * WelteniaAsyncHttpClientResponseHandlerの実装を強制するクラス
 */
public abstract class AsyncHttpResponseHandler {
    /**
     * レスポンス成功時メソッド
     * 
     * @param statusCode
     * @param headers
     * @param responseBody
     */
    public abstract void onSuccess(int statusCode,
            Header[] headers, byte[] responseBody);

    /**
     * エラー時メソッド
     * 
     * @param statusCode
     * @param headers
     * @param responseBody
     * @param error
     */
    public abstract void onFailure(int statusCode,
            Header[] headers, byte[] responseBody,
            Throwable error);
}
