/*
 * Fetches the advertising ID and limit-ad-tracking flag in the background and stores them on the
 * shared Device. Then, on the UI thread, it decides whether a new LSID request is needed. Http
 * runs when no v2 LSID is stored, or when the stored ad ID, the stored flag or the decrypted
 * stored Android ID differs from the current device. Otherwise the handler is told the current
 * status at once. The ad-ID client is reached through reflection, so a missing class surfaces as a
 * caught run-time failure.
 */
package jp.co.obraria.android.ls.round.id;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.reflect.Method;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.http.Http;
import jp.co.obraria.android.ls.round.storage.Reader;

public class AdvertisingIdentify extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private LsidHandler mHandler;
    private Device mDevice;
    private Content mContent;

    public static final String HTTP_HEADER_KEY_ADID = "X-ADVERTISING-IDENTIFY";
    public static final String HTTP_HEADER_KEY_ADID_FLAG = "X-ADVERTISING-IDENTIFY-FLAG";

    public AdvertisingIdentify(Context context, Device device, Content content, LsidHandler handler) {

        mHandler = handler;
        mContext = context;
        mDevice = device;
        mContent = content;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // These are the fallbacks when the lookup fails: an empty ID with tracking limited. They
        // are still set on the Device and sent in the query.
        String adid = "";
        boolean isLimitAdTracking = true;

        try {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread,
            // which is why it sits in doInBackground.
            Object adInfo = invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, mContext);
            adid = (String) invokeInstanceMethod(adInfo, "getId", null);
            isLimitAdTracking = (Boolean) invokeInstanceMethod(adInfo, "isLimitAdTrackingEnabled", null);
        } catch (Throwable e) {
            // With Settings.DEBUG set, the failure is rethrown as Resources.NotFoundException from
            // the background thread instead of continuing with the defaults.
            mDevice.setStatusCode(Settings.AD_ID_FETCH_FAILED);
            if (Settings.DEBUG)
                throw new Resources.NotFoundException("AdvertisingIdClient is not found.");
        }

        mDevice.setAdId(adid);
        mDevice.setLimitAdTracking(isLimitAdTracking);

        return null;

    }

    @Override
    protected void onPostExecute(Void nothing) {
        // An empty result means no v2 LSID is stored, so a request is always made.
        boolean lsidEmptyFlg = Reader.getLsIdentifyV2(mContext).isEmpty();

        if (lsidEmptyFlg) {
            // Http
            new Http(mContext, mDevice, mContent, this.mHandler).execute();
        } else {
            if (isDeviceDifferent(mContext, mDevice)) {
                // Http
                new Http(mContext, mDevice, mContent, this.mHandler).execute();
            } else {
                // When no request is needed, the handler is called here instead of by Http.
                if (mHandler != null) {
                    mHandler.onEndGenerateIdentify(mDevice.getStatusCode());
                }
            }
        }
    }

    /**
     * Returns true when any stored value differs. For example, with a stored flag false, a new
     * flag false and equal ad IDs, the result depends only on the Android ID: a decrypted match
     * gives false and no request; a mismatch gives true.
     */
    private boolean isDeviceDifferent(Context context, Device newDev) {

        // adid flag  0-false:OffLimitAdTracking,1-true:OnLimitAdTracking
        boolean indistinguishableAdIdFlg = (Reader.getLimitAdTracking(context) == newDev.getLimitAdTracking());

        // ad idが違う場合、ローテーション
        boolean indistinguishableAdId =
                Reader.getAdvertisingIdentify(context).equals(newDev.getAdId());

        if (indistinguishableAdIdFlg && indistinguishableAdId) {
            boolean indistinguishableId = false;

            try {
                indistinguishableId =
                        newDev.getEncoder().decrypt(Reader.getAndroidid(context)).equals(newDev.getAndroidid());
            } catch (Exception e) {
                if (Settings.DEBUG) {
                    e.printStackTrace();
                }
                // A decrypt failure leaves indistinguishableId false, so the device counts as
                // different and a request runs. DECRYPT_FAILED then reaches the handler even if
                // that request succeeds, since nothing resets it.
                mDevice.setStatusCode(Settings.DECRYPT_FAILED);
            }

            return indistinguishableId == false;
        }

        return true;
    }

    private Object invokeStaticMethod(final String className, final String methodName, final Class[] params,
                                      final Object... args) throws Exception {
        final Class clazz = Class.forName(className);
        return invokeMethod(clazz, methodName, null, params, args);
    }

    /**
     * The method is looked up on the receiver's run-time class, so it must be public there.
     */
    public Object invokeInstanceMethod(final Object receiver, final String methodName,
                                       final Class[] params, final Object... args) throws Exception {
        final Class clazz = receiver.getClass();
        return invokeMethod(clazz, methodName, receiver, params, args);
    }

    private Object invokeMethod(final Class clazz, final String methodName, final Object receiver, final Class[] params,
                                final Object... args) throws Exception {

        final Method method = clazz.getMethod(methodName, params);
        if (method == null) return null;
        return method.invoke(receiver, args);
    }


}
