/*
 * Wraps an issued LSID string, with null meaning no ID. isEmpty tests for null by reference, and
 * toString turns that case into an empty string.
 */
package jp.co.obraria.android.ls.round.id;

public class LsIdentify {

    public static final String NOT_FOUND = null;

    public static final String HTTP_HEADER_KEY = "X-LS-ROUND-IDENTIFY";
    public static final String HTTP_HEADER_KEY_V2 = "X-LS-ROUND-IDENTIFY-V2";
    private String identify;

    public LsIdentify(String identify) {
        this.identify = identify;
    }

    public boolean isEmpty() {
        return identify == NOT_FOUND;
    }

    @Override
    public String toString() {
        if( isEmpty() ) {
            return "";
        }
        return identify;
    }

}
