package com.weltenia.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weltenia.track.http.Request;
import com.weltenia.track.http.Response;
import com.weltenia.track.http.UrlConnectionHttpHandler;
import com.weltenia.track.log.WelteniaDLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Entry point of the tracking SDK. Made once by initializeSharedInstance, then fetched with
 * sharedInstance. Every request is sent on one background thread in the order asked for, with its
 * body encrypted by ParamHandler.
 */
public class WelteniaTracker implements TrackSender {

    // CustomTrack keys; WelteniaTrackerBuilders.CustomTrackBuilder reads these fields by name.
    public static final String WelteniaTrackingCustom1 = Consts.WelteniaTrackingCustom1;
    public static final String WelteniaTrackingCustom2 = Consts.WelteniaTrackingCustom2;
    public static final String WelteniaTrackingCustom3 = Consts.WelteniaTrackingCustom3;
    public static final String WelteniaTrackingCustom4 = Consts.WelteniaTrackingCustom4;
    public static final String WelteniaTrackingCustom5 = Consts.WelteniaTrackingCustom5;
    public static final String WelteniaTrackingCustom6 = Consts.WelteniaTrackingCustom6;
    public static final String WelteniaTrackingCustom7 = Consts.WelteniaTrackingCustom7;
    public static final String WelteniaTrackingCustom8 = Consts.WelteniaTrackingCustom8;
    public static final String WelteniaTrackingCustom9 = Consts.WelteniaTrackingCustom9;
    public static final String WelteniaTrackingCustom10 = Consts.WelteniaTrackingCustom10;

    // ParamHandler's body formats: 4 is a query string, 5 is JSON.
    private static final int SUBMIT_QUERY = 4;
    private static final int SUBMIT_JSON = 5;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * One sending thread for every instance, so requests leave in the order they were asked for.
     * It is a daemon thread and never keeps the process alive.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, Consts.TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private static WelteniaTracker sInstance = null;

    private final Context mContext;
    private final String mAppId;
    private final String mApiKey;
    private final String mDeviceId;
    private final UrlConnectionHttpHandler mHttpHandler = new UrlConnectionHttpHandler();

    private volatile boolean mOptout = false;
    // Start time of the running session; null while no session runs.
    private String mSessionStart = null;

    private WelteniaTracker(Context context, String appId, String apiKey, String deviceId) {
        mContext = context;
        mAppId = appId;
        mApiKey = apiKey;
        mDeviceId = deviceId;
    }

    /**
     * Makes the shared instance, replacing an earlier one.
     *
     * @param context  Context; its application context is kept
     * @param appId    app user id, sent as auuid
     * @param apiKey   API key of the app, sent as pid
     * @param deviceId device id, sent as duuid
     * @throws IllegalArgumentException when context is null or an id or the key is null or empty
     */
    public static synchronized WelteniaTracker initializeSharedInstance(Context context, String appId, String apiKey, String deviceId) {
        if (context == null || isEmpty(appId) || isEmpty(apiKey) || isEmpty(deviceId)) {
            throw new IllegalArgumentException("context, appId, apiKey and deviceId are required.");
        }
        sInstance = new WelteniaTracker(context.getApplicationContext(), appId, apiKey, deviceId);
        return sInstance;
    }

    /**
     * @throws IllegalStateException before initializeSharedInstance has succeeded
     */
    public static synchronized WelteniaTracker sharedInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("WelteniaTracker is not initialized.");
        }
        return sInstance;
    }

    /**
     * While true, nothing is sent and sessions are not started.
     */
    public void setOptout(boolean optout) {
        mOptout = optout;
    }

    /**
     * Sends the device information: to init on the first run, to id afterwards. The first-run flag
     * is cleared only when init has answered 200, so a failed init is sent again next time.
     */
    public void sendInit() {
        if (mOptout) {
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = mContext.getSharedPreferences(Consts.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                boolean firstRun = prefs.getBoolean(Consts.SHARED_PREF_KEY_FIRST_RUN, true);

                Map<String, Object> params = idParams();
                params.put(Consts.REQUEST_PARAM_APPVERSION, appVersionName());
                params.put(Consts.REQUEST_PARAM_BUILDVERSION, String.valueOf(appVersionCode()));
                params.put(Consts.REQUEST_PARAM_MODEL, Build.MODEL);
                params.put(Consts.REQUEST_PARAM_OS, Consts.REQUEST_PARAM_OS_ANDROID);
                params.put(Consts.REQUEST_PARAM_OS_VER, Build.VERSION.RELEASE);
                params.put(Consts.REQUEST_PARAM_TIMEZONE, TimeZone.getDefault().getID());
                params.put(Consts.REQUEST_PARAM_LANGUAGE, Locale.getDefault().getLanguage());

                if (firstRun) {
                    Response response = post(Consts.REQUEST_URL_INIT_DATA, TrackerLogger.API_TYPE_INIT, SUBMIT_QUERY, params);
                    if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                        prefs.edit().putBoolean(Consts.SHARED_PREF_KEY_FIRST_RUN, false).apply();
                    }
                } else {
                    post(Consts.REQUEST_URL_INIT_ID_DATA, TrackerLogger.API_TYPE_ID, SUBMIT_QUERY, params);
                }
            }
        });
    }

    /**
     * Starts a session and sends its start time as startsession. A running session is replaced.
     *
     * @param context the caller's Context (the tracker keeps its own application context)
     */
    public void startTrack(Context context) {
        if (mOptout) {
            return;
        }
        Map<String, Object> record = new HashMap<>();
        synchronized (this) {
            mSessionStart = now();
            record.put(Consts.REQUEST_PARAM_START_SESSION_ID, mSessionStart);
        }
        sendTrack(Collections.singletonList(new TrackerInfo(record, null)));
    }

    /**
     * Ends the running session: sends its start time as endsession and the end time as endtime.
     * Without a running session nothing is sent.
     *
     * @param context the caller's Context (the tracker keeps its own application context)
     */
    public void endTrack(Context context) {
        if (mOptout) {
            return;
        }
        Map<String, Object> record = new HashMap<>();
        synchronized (this) {
            if (mSessionStart == null) {
                WelteniaDLog.w(Consts.TAG, "endTrack without startTrack.");
                return;
            }
            record.put(Consts.REQUEST_PARAM_END_SESSION_ID, mSessionStart);
            record.put(Consts.REQUEST_PARAM_END_SESSION_TIME, now());
            mSessionStart = null;
        }
        sendTrack(Collections.singletonList(new TrackerInfo(record, null)));
    }

    /**
     * Sends a WelteniaTrackerBuilders.CustomTrackBuilder map under "custom", typed "custom".
     *
     * @throws IllegalArgumentException when record is null or empty
     */
    public void sendCustomTrack(Map<String, Object> record) {
        if (record == null || record.isEmpty()) {
            throw new IllegalArgumentException("custom track is empty.");
        }
        if (mOptout) {
            return;
        }
        Map<String, Object> item = new HashMap<>();
        item.put(Consts.REQUEST_PARAM_CUSTOM, new HashMap<>(record));
        sendTrack(Collections.singletonList(new TrackerInfo(item, Consts.REQUEST_PARAM_TYPE_CUSTOM)));
    }

    /**
     * Sends a WelteniaTrackerBuilders.ProductBuilder map (already under "purchase"), typed
     * "In-app Billing".
     *
     * @throws IllegalArgumentException when record is null or empty
     */
    public void sendPurchaseTrack(Map<String, Object> record) {
        if (record == null || record.isEmpty()) {
            throw new IllegalArgumentException("purchase track is empty.");
        }
        if (mOptout) {
            return;
        }
        sendTrack(Collections.singletonList(new TrackerInfo(new HashMap<>(record), Consts.REQUEST_PARAM_TYPE_PURCHASE)));
    }

    /**
     * Posts the records in one JSON request to track: the ids, then "values", a list holding each
     * record with its type under "type" (left out when the type is null).
     */
    @Override
    public void sendTrack(Collection<TrackerInfo> collection) {
        final List<Map<String, Object>> values = new ArrayList<>();
        for (TrackerInfo info : collection) {
            Map<String, Object> value = new HashMap<>(info.getTrackData());
            if (info.getType() != null) {
                value.put(Consts.REQUEST_PARAM_TYPE, info.getType());
            }
            values.add(value);
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = idParams();
                params.put(Consts.REQUEST_PARAM_VALUES, values);
                post(Consts.REQUEST_URL_TRACK, TrackerLogger.API_TYPE_TRACK, SUBMIT_JSON, params);
            }
        });
    }

    private Map<String, Object> idParams() {
        Map<String, Object> params = new HashMap<>();
        params.put(Consts.REQUEST_PARAM_PID, mApiKey);
        params.put(Consts.REQUEST_PARAM_AUUID, mAppId);
        params.put(Consts.REQUEST_PARAM_DUUID, mDeviceId);
        return params;
    }

    /**
     * Posts params encrypted with the T_PK key. A failed connection is logged and gives null.
     */
    private Response post(String url, String api, int submitDataType, Map<String, Object> params) {
        int appVer = appVersionCode();
        TrackerLogger.traceRequest(api, submitDataType, params, mApiKey, appVer);
        try {
            Request request = Request.post(mContext, url, submitDataType, params, Consts.T_PK);
            Response response = mHttpHandler.execute(request, Consts.getUserAgent());
            TrackerLogger.traceResponse(api, response, mApiKey, appVer);
            return response;
        } catch (IOException e) {
            WelteniaDLog.e(Consts.TAG, api + ": " + e);
            return null;
        }
    }

    private PackageInfo packageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String appVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    private int appVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(Calendar.getInstance().getTime());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
