package jp.co.obraria.android.lib.cylibrary.http;

import com.weltenia.commons.http.WelteniaRequestParams;

import java.util.Map;

/**
 * RequestParamsクラス
 */
public class RequestParams extends WelteniaRequestParams {

    public RequestParams() {
        super();
    }

    /**
     * Each constructor passes its arguments to WelteniaRequestParams unchanged.
     */
    public RequestParams(Map<String, String> source) {
        super(source);
    }

    public RequestParams(String key, String value) {
        super(key, value);
    }

    /**
     * RequestParams Constractor
     * 
     * @param keyAndValues
     */
    public RequestParams(Object... keyAndValues) {
        // Two Strings resolve to the (String, String) constructor, because Java tries non-varargs
        // overloads first.
        super(keyAndValues);
    }

}
