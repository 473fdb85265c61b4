package jp.co.obraria.android.lib.cylibrary.http;

import com.weltenia.commons.http.WelteniaThreadHttpClient;

public class ThreadHttpClient {

	private WelteniaThreadHttpClient client = null;

	public ThreadHttpClient() {
		// One WelteniaThreadHttpClient is created per instance and reused by every get, post and
		// setUserAgent call.
		client = new WelteniaThreadHttpClient();
	}

	/*
	 * get()
	 */
	public void get(String url, RequestParams params) {
		client.get(url, params);
	}

	/*
	 * post()
	 */
	public void post(String url, RequestParams params) {
		client.post(url,params);

	}

	/**
	 * setUserAgent
	 * 
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		client.setUserAgent(userAgent);
	}
}
