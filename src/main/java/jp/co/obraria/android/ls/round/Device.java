/*
 * Collects device identifiers when constructed and carries them, with the encoder, through the
 * ID-generation chain. The constructor fills the fixed fields: ICCID and IMSI as empty strings,
 * the MAC address from Wi-Fi connection info, the Android ID from secure settings, model and
 * release from Build, and one more device ID fetched by reflection. AdvertisingIdentify later
 * fills the ad ID and limit-ad-tracking flag. Http reads every field to build its query. The
 * status code starts at SUCCESS, and the shown code only ever overwrites it with failure codes, so
 * the handler receives the last failure recorded anywhere in the chain.
 */
package jp.co.obraria.android.ls.round;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

import jp.co.obraria.android.ls.round.id.Encoder;

public class Device {

    private Encoder mEncoder;
    protected String mIccid;
    protected String mImsi;
    protected String mMacaddr;
    protected String mAndroidid;
    protected String mGencydid;
    protected String mModel;
    protected String mVersion;

    private String mAdId;
    private boolean mIsLimitAdTracking;
    private int mStatusCode = Settings.SUCCESS; // 0:Success


    public Device(Context context, Encoder encoder) {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.mEncoder = encoder;

        // nullGuard(null) yields an empty string, so ICCID and IMSI always go out as empty strings
        // in p1 and p2 of the query.
        mIccid = nullGuard(null);
        mImsi = nullGuard(null);
        mMacaddr = nullGuard(wm.getConnectionInfo().getMacAddress(), "Macaddr");
        mAndroidid = nullGuard(android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
        mModel = android.os.Build.MODEL;
        mVersion = android.os.Build.VERSION.RELEASE;

        // Below API 14 (ICE_CREAM_SANDWICH) the reflective lookup is skipped and the ID stays
        // empty.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                mGencydid = (String)invokeStaticMethod("com.weltenia.did.WelteniaDID", "get", new Class[]{Context.class}, context);
            } catch (Throwable e) {
                // Any failure, including a missing class, leaves an empty ID. With Settings.DEBUG
                // set, the constructor instead throws Resources.NotFoundException, which aborts
                // Generator.generate before onStartGenerateIdentify is called.
                mGencydid = "";
                if(Settings.DEBUG)
                    throw new Resources.NotFoundException("WelteniaDID is not found.");
            }
        }else{
            mGencydid = "";
        }
    }

    public Encoder getEncoder() {
        return mEncoder;
    }

    public String getIccid() {
        return mIccid;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getMacaddr() {
        return mMacaddr;
    }

    public String getAndroidid() {
        return mAndroidid;
    }

    public String getGencydid() {
        return mGencydid;
    }

    public String getModel() {
        return mModel;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getAdId() {
        return mAdId;
    }

    public boolean getLimitAdTracking() {
        return mIsLimitAdTracking;
    }

    public void setAdId(String adId) {
        mAdId = adId;
    }

    public void setLimitAdTracking(boolean isLimitAdTracking) {
        mIsLimitAdTracking = isLimitAdTracking;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Loads the class by name at run time and calls its static method through invokeMethod with a
     * null receiver; a missing class raises ClassNotFoundException, which the constructor catches.
     */
    private Object invokeStaticMethod(final String className, final String methodName, final Class[] params,
                                      final Object... args) throws Exception {
        final Class clazz = Class.forName(className);
        return invokeMethod(clazz, methodName, null, params, args);
    }

    private Object invokeMethod(final Class clazz, final String methodName, final Object receiver, final Class[] params,
                                final Object... args) throws Exception {

        // getMethod searches only public methods and throws NoSuchMethodException when none
        // matches the name and parameter types.
        final Method method = clazz.getMethod(methodName, params);
        if(method == null) return null;
        return method.invoke(receiver, args);
    }

    /**
     * Method that avoids return values of null
     * @param str
     * @return str if str is not Null. Otherwise, returns an empty string.
     */
    protected static String nullGuard(String str) {
        if(str == null) return "";
        return str;
    }

    protected static String nullGuard(String str, String name) {
        if(name == "Macaddr" && str == null || "" == str) return "00:00:00:00:00:00";
        return str;
    }

}
