/*
 * Static helpers for the social library's screens: string building, dp conversion, version name,
 * asset reading, random strings, AES to Base64, and sending the app log with a toast on success.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import jp.co.obraria.android.lib.cylibrary.codec.Aes;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.social.file.Utils;

/**
 * Small helpers shared by the screens of the social library.
 */
public class Utilities {

    /**
     * These 62 characters are the alphabet for createRandomString.
     */
    private static final String RANDOM_CHARACTERS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** The game screen class. */
    public static Class<?> getMainActivityClass(Context context) {
        return MainActivity.class;
    }

    public static String appendStrings(String... strings) {
        StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            builder.append(s);
        }
        return builder.toString();
    }

    public static float convertDp2Px(float dp, Context context) {
        // applyDimension multiplies by the display density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static String getVersionName(Context context) {
        return PackageUtil.getAppVersionName(context);
    }

    /**
     * The contents of a file in assets as text, or null when it cannot be read.
     */
    public static String getAssetsFile(Context context, String fileName) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copy(in, out);
            // The bytes are decoded as UTF-8 whatever the file's real encoding is.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // The failure is recorded through Consts.saveException, and callers must handle the
            // null result.
            Consts.saveException(e);
            return null;
        }
    }

    public static String createRandomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62, so length 8 gives 8 characters and
            // length 0 gives "".
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static String encryptToBase64StringByAES(byte[] src, String key, String iv) {
        // The key and IV are passed as strings, and Aes decides how they become key bytes.
        return Aes.encryptToBase64String(src, key, iv);
    }

    /**
     * Sends the application log to LOG_API as parameter q (Base64 JSON).
     */
    public static void sendAppLog(final Context context) {
        // All logs go out in one request, as a single Base64-encoded JSON string.
        String encodedString = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);

        RequestParams params = new RequestParams();
        params.put("q", encodedString);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The user agent is the launcher's user agent, then Consts.UA_SUFFIX, then this app's
        // version name.
        httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + getVersionName(context));
        httpClient.addHeader("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(context));
        DLog.d(Consts.TAG, "Consts.LOG_API: " + Consts.LOG_API);
        // The post is asynchronous: this method returns at once, and a callback runs later with
        // the result.
        httpClient.post(Consts.LOG_API, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DLog.d("SENDLOG_RESULT", "statusCode: " + statusCode);
                // Only success shows a toast to the user.
                Toast.makeText(context, R.string.lib_social_sent_applog, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure is only logged: the user sees nothing, and the log is not sent again.
                DLog.e("SENDLOG_RESULT", "statusCode: " + statusCode + " " + error);
            }
        });
    }
}
