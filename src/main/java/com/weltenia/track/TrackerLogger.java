/*
 * Formats request and response traces for the tracking API calls into one tab-separated line and
 * sends it to WelteniaDLog.d under Consts.TAG. traceRequest renders the record either as a query
 * string or as JSON, depending on the request type, and uses - as the status. traceResponse uses
 * the response's status code and raw body.
 */
package com.weltenia.track;

import com.weltenia.track.http.Response;
import com.weltenia.track.log.WelteniaDLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

final class TrackerLogger {

    /**
     * Labels passed as the api argument, printed after api: in each trace line.
     */
    public static final String API_TYPE_ID = "id";
    public static final String API_TYPE_TRACK = "track";
    public static final String API_TYPE_INIT = "init";
    public static final String API_TYPE_SCHEME = "scheme";
    public static final String API_TYPE_TOKI = "TOKI";

    private static final String PREFIX = "[trace_log]";

    private static final String KEY_PID = "pid";
    private static final String KEY_API = "api";
    private static final String KEY_STATUS_CODE = "status_code";
    private static final String KEY_BODY = "body";
    private static final String KEY_WELTENIA_VER = "weltenia_ver";
    private static final String KEY_APP_SDK_VER = "app_sdk_ver";

    static void traceRequest(String api, int requestType, Map<String, Object> record, final String trackingId, int appVer) {
        String message = buildMessage(trackingId, api, "-", convertToString(requestType, record), appVer);
        WelteniaDLog.d(Consts.TAG, message);
    }

    static void traceResponse(String api, Response response, final String trackingId, int appVer) {
        String message = buildMessage(trackingId, api, String.valueOf(response.statusCode), response.body, appVer);
        WelteniaDLog.d(Consts.TAG, message);
    }

    /**
     * Example: trackingId abc, api track, status -, body a=1 and appVer 3 give [trace_log]
     * pid:abc, api:track, status_code:-, body:a=1 and app_sdk_ver:3, each field followed by a tab,
     * the trailing tab included.
     */
    private static String buildMessage(final String trackingId, final String api, final String statusCode, final String body, int appVer) {
        return PREFIX + " " +
                KEY_PID + ":" + trackingId + "\t" +
                KEY_API + ":" + api + "\t" +
                KEY_STATUS_CODE + ":" + statusCode + "\t" +
                KEY_BODY + ":" + body + "\t" +
                KEY_APP_SDK_VER + ":" + appVer + "\t";
    }

    /**
     * Any requestType other than 4 or 5 yields an empty body.
     */
    private static String convertToString(int requestType, Map<String, Object> params) {
        String body = "";
        switch(requestType) {
            // クエリ形式
            case 4:
                body = getQueryString(params);
                break;
            // JSON形式
            case 5:
                body = getGsonString(params);
                break;
        }
        return body;
    }

    /**
     * Entries are joined as key=value with & in the map's iteration order, using toString and no
     * encoding, so {a=1, b=2} gives a=1&b=2 or b=2&a=1. An empty map makes charAt(-1) throw
     * StringIndexOutOfBoundsException.
     */
    private static String getQueryString(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("&");
        }
        if (sb.charAt(sb.length() - 1) == '&') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private static String getGsonString(Map<String, ?> params) {
        // HTML escaping is off, so characters such as <, > and = appear literally in the logged
        // JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(params);
    }
}
