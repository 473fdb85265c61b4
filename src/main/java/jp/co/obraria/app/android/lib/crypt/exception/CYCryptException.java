/*
 * Checked exception type whose four constructors each pass an optional message and cause straight
 * to Exception, adding no fields of its own.
 */
package jp.co.obraria.app.android.lib.crypt.exception;

public class CYCryptException extends Exception {
    public CYCryptException (){
        super();
    }
    public CYCryptException(final String defaultMessage) {
        super(defaultMessage);
    }
    public CYCryptException(final String defaultMessage,final Throwable throwable) {
        super(defaultMessage,throwable);
    }
    public CYCryptException(final Throwable throwable) {
        super(throwable);
    }
}
