/*
 * Runs the network request that issues the LSID. It builds a JSON query from the Device, encrypts
 * it with the Device's Encoder and puts it into a GET URL under Settings.getApiUrl(), after the
 * Content segments; the response body is then read in the background. On the UI thread,
 * onPostExecute parses the body and, when a uuid is found, stores the issued ID and device data
 * through Writer. It always ends by calling the handler with the Device status code. Each failing
 * step records its own code on the Device instead of throwing. AdvertisingIdentify starts an
 * instance with no arguments, so the Uri.Builder parameters are not read.
 */
package jp.co.obraria.android.ls.round.http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.LsIdentify;
import jp.co.obraria.android.ls.round.id.LsidHandler;
import jp.co.obraria.android.ls.round.storage.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ls3-Users-for-android makes REST communication with the ls server.
 */
public class Http extends AsyncTask<Uri.Builder, Void, String> {

    private Context mContext;
    private LsidHandler mHandler;
    private Device mDevice;
    /**
     * Collects the response lines; it stays empty when the status is not 200 or the request
     * throws, so doInBackground then returns an empty string.
     */
    private StringBuffer mResponseJSON;
    private Content mContent;

    public Http(Context context, Device device, Content content, LsidHandler handler) {
        mContext = context;
        mDevice = device;
        mContent = content;
        mHandler = handler;
        mResponseJSON = new StringBuffer();
    }

    /**
     * build rest-URI(ls serverにアクセスするためのRestAPI)
     *
     * GET
     * {domain}/api/v2/user/find/:locale/:platform/:contentsCode/:hashStr
     *
     * @param device
     * @return restURI
     */
    private String makeRestURI(Device device) {

        String encrypted;
        try {
            // The JSON query text becomes Base64 of a 16-byte IV followed by the ciphertext.
            encrypted = device.getEncoder().encrypt(buildHttpQuery(device));
            encrypted = URLEncoder.encode(encrypted, "UTF-8");
        } catch (Exception e) {
            if(Settings.DEBUG) {
                e.printStackTrace();
            }
            // An encryption or encoding failure records ENCRYPT_FAILED, and the null return makes
            // doInBackground skip the request.
            mDevice.setStatusCode(Settings.ENCRYPT_FAILED);
            return null;
        }

        // URLEncoder turns each Base64 slash into %2F, which is replaced by an underscore so the
        // token holds no encoded slash in its path segment; for example ab/c+= encodes to
        // ab%2Fc%2B%3D and then becomes ab_c%2B%3D.
        String replace = "_";
        Pattern p = Pattern.compile("%2F");
        Matcher m = p.matcher(encrypted);
        encrypted = m.replaceAll(replace);

        // The segments follow the host as locale, platform, contents code, token; the Content
        // values are inserted without URL encoding.
        return String.format("%s/api/v2/user/find/%s/%s/%s/%s", Settings.getApiUrl(),
              mContent.getLocale(),
              mContent.getPlatform(),
              mContent.getContentsCode(),
              encrypted);
    }

    /**
     * Generate JSON for REST HTTP queries
     * @param device
     * @return JSON String with the data
     *
     * Collected data
     * - Encoder dummyRandom
     * - ICCID (as String)
     * - IMSI (as String)
     * - Mac Address (as String)
     * - Android ID (as String)
     * - Weltenia utility ID (as String)
     * - AD ID (as String)
     * - Limit ad tracking flag (as boolean)
     *
     * Example
     * {"p0":"dummyValue-1234567abcdefg",
     *  "p1":"0123456789abcdef",
     *  "p2":"0123456789abcdef",
     *  "p3":"xx:xx:xx:xx:xx:xx",
     *  "p4":"0123456789abcdef",
     *  "p5":"abcdef1234567",}
     *
     */
    public String buildHttpQuery(Device device) {
        // The keys p0 to p7 carry, in order, a fresh random string, ICCID, IMSI, MAC address,
        // Android ID, the reflective device ID, the ad ID and the limit flag.
        JSONObject json = new JSONObject();

        try{
            json.put("p0", device.getEncoder().getDummyRandom());
            json.put("p1", device.getIccid());
            json.put("p2", device.getImsi());
            json.put("p3", device.getMacaddr());
            json.put("p4", device.getAndroidid());
            json.put("p5", device.getGencydid());
            // The ad fields come from mDevice rather than the argument; makeRestURI passes
            // mDevice, so both are the same object on that path.
            json.put("p6", mDevice.getAdId());
            json.put("p7", mDevice.getLimitAdTracking());
        }catch(JSONException e){
            // After JSON_FAILED is recorded, the null return makes encrypt throw in makeRestURI,
            // which then overwrites the status with ENCRYPT_FAILED.
            mDevice.setStatusCode(Settings.JSON_FAILED);
            return null;
        }

        return json.toString();
    }

    /**
     * Expects a body shaped like {"user":{"uuid":...}} and returns the uuid; a missing key or a
     * non-object user throws JSONException.
     */
    public static String parse(JSONObject json) throws JSONException{

        JSONObject lsIdentity = json.getJSONObject("user");
        return lsIdentity.getString("uuid");
    }

    @Override
    protected String doInBackground(Uri.Builder... params) {
        // A null URI means the query or encryption failed and its code is already recorded;
        // returning null tells onPostExecute to report without parsing.
        String URI = makeRestURI(mDevice);
        if(URI == null) return null;

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(URI);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // The 3000 ms limit applies only to establishing the connection.
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            httpURLConnection.setRequestProperty("X-DEVICE-MODEL", mDevice.getModel());
            httpURLConnection.setRequestProperty("X-DEVICE-VERSION", mDevice.getVersion());

            // Basic auth is sent only in DEBUG; NO_WRAP keeps the header value free of line
            // breaks.
            if (Settings.DEBUG) {
                httpURLConnection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(Settings.BASIC_AUTH_PASSWORD.getBytes(), Base64.NO_WRAP));
            }

            httpURLConnection.connect();
            // Any status other than 200 leaves the body empty without setting a code;
            // onPostExecute then fails to parse "" and records JSON_FAILED.
            final int statusCode = httpURLConnection.getResponseCode();

            // ステータスコードを判定
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // 受け取ったJSONデータを文字列に変換
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;

                while ((line = reader.readLine()) != null) {
                    mResponseJSON.append(line);
                }
            }
        } catch (Exception e) {
            // Every exception, including a malformed URL or a read error, is recorded as
            // TIME_OUT_FAILED, and whatever was read so far is still returned.
            mDevice.setStatusCode(Settings.TIME_OUT_FAILED);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return mResponseJSON.toString();
    }

    @Override
    protected void onPostExecute(String json) {
        // Null means no request was made; the handler still gets the status recorded.
        if(json == null) {
            mHandler.onEndGenerateIdentify(mDevice.getStatusCode());
            return;
        }

        LsIdentify lsIdentify = null;

        // 結果をJSON形式からObject型に変換
        String hash = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A malformed or empty body leaves hash null and records JSON_FAILED.
            hash = parse(jsonObject);
        } catch (JSONException e) {
            if(Settings.DEBUG) {
                e.printStackTrace();
            }
            mDevice.setStatusCode(Settings.JSON_FAILED);
        }

        // Nothing is written when no uuid was parsed, so values stored by an earlier run stay as
        // they were.
        if (hash != null) {
            lsIdentify = new LsIdentify(hash);

            // 発行したLSID v2を保存
            Writer.writeLsIdentifyV2(mContext, lsIdentify);
            // 発行したデバイスIDを保存
            Writer.WriteDeviceId(mContext, mDevice);
            // 発行したadid情報を保存
            Writer.writeAdIdInfo(mContext, mDevice.getAdId(), mDevice.getLimitAdTracking());

        }


        // The handler is called whether or not anything was stored; it sees SUCCESS only if no
        // step recorded a failure.
        mHandler.onEndGenerateIdentify(mDevice.getStatusCode());
    }

}
