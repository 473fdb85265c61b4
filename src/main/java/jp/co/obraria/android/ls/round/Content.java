/*
 * Read-only holder for the locale, platform and contents code that Http places, in that order, as
 * path segments of the user-find request URL.
 */
package jp.co.obraria.android.ls.round;

public class Content {

    private String mLocale;
    private String mPlatform;
    private String mContentsCode;

    public Content(String locale, String platform, String contentsCode) {
        mLocale = locale;
        mPlatform = platform;
        mContentsCode = contentsCode;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getContentsCode() {
        return mContentsCode;
    }
}
