package jp.co.obraria.app.android.lib.iab.v3.util;

/**
 * Outcome of an in-app billing operation: the response code (0 is success; the store's codes
 * are positive, the helper's own negative, see IabHelper) and a message for the logs.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	/**
	 * A null or empty message is replaced by the description of the response code; otherwise the
	 * description is appended, e.g. "Setup failed. (response 3: billing unavailable)".
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response " + response + ": " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
