package jp.co.obraria.app.android.lib.iab.v3.util;

/**
 * Exception class for IAB v3.
 */
public class IabException extends Exception {
	IabResult mResult;

	/**
	 * No cause is attached.
	 */
	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * r must not be null, since its message becomes this exception's message.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult (and status code) that corresponds to this exception. */
	public IabResult getResult() {
		return mResult;
	}
}
