package jp.co.obraria.appli.android.social.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class CyWebViewClient extends WebViewClient {
	/**
	 * Cast from the constructor argument; any other Activity type fails there with
	 * ClassCastException.
	 */
	private MainActivity mActivity;
	/**
	 * Static, so the last failed URL is shared by every instance of this client, not kept per
	 * WebView.
	 */
	private static String mFailedUrl;
	/**
	 * Set by onReceivedError, cleared by onPageStarted for any URL other than the last failed one,
	 * and read by onPageFinished.
	 */
	private boolean mHasError;
	private Tracker tracker;

	public CyWebViewClient(Activity activity) {
		mActivity = (MainActivity) activity;
		// EasyTracker gets its context before getTracker is called, the order used wherever this
		// code fetches a tracker.
		EasyTracker.getInstance().setContext(mActivity);
		tracker = EasyTracker.getTracker();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean returnValue;
		if (Consts.isDebugable()) {
			DLog.d(Consts.TAG, "URL::" + url);
		}

		// Returning true in the first three branches tells the WebView the URL was handled here
		// and must not be loaded.
		if (url.startsWith("application://")) {
			ApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
			HookUtils.hookApplication(mActivity, url);
			returnValue = true;
		} else if (url.startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no mail app: the link opens nothing
			}
			returnValue = true;
		} else if (url.startsWith("market://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app store: the link opens nothing
			}
			returnValue = true;
		} else {
			// Tracking runs before the load, so a URL is reported even if its page then fails.
			trackURLIfNeeded(url);
			// URLs containing toolbar=off, /tutorial/ or /try/ disable the mypage, avatar and shop
			// buttons; any other URL re-enables all three.
			if (checkButtonStatus(url)) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
			// A logout=1 anywhere in the URL clears the WebView cache, disk files included, before
			// the page loads.
			if (url.indexOf("logout=1") > -1) {
				view.clearCache(true);
			}
			// The base WebViewClient returns false here, so the WebView loads the URL itself.
			returnValue = super.shouldOverrideUrlLoading(view, url);
		}

		return returnValue;
	}

	/**
	 * Plain substring checks, so a match anywhere in the URL, host or query included, counts.
	 */
	private boolean checkButtonStatus(String url) {
		return (url.indexOf("toolbar=off") > -1
				|| url.indexOf("/tutorial/") > -1 || url.indexOf("/try/") > -1);
	}

	private void setEnabled(boolean enabled) {
		// Assumes the activity's current layout holds all three views, since the lookup result is
		// used without a null check.
		mActivity.findViewById(R.id.lib_social_mypage).setEnabled(enabled);
		mActivity.findViewById(R.id.lib_social_avatar).setEnabled(enabled);
		mActivity.findViewById(R.id.lib_social_shop).setEnabled(enabled);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// When the starting URL equals the last failed one, the error flag stays set so the next
		// onPageFinished still reports it. The stored URL is cleared, so a later start of that URL
		// resets the flag.
		if (url.equals(mFailedUrl)) {
			mFailedUrl = null;
		} else {
			mHasError = false;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The flag passed is whatever onPageStarted and onReceivedError left for this load.
		mActivity.setReloadLayoutVisibility(mHasError);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		mFailedUrl = failingUrl;
		mHasError = true;
	}

	private String removeHost(String url) {
		String newUrl = url;
		String toSearch = ".jp/";
		int startIndex = url.indexOf(toSearch);
		if (startIndex > -1) {
			newUrl = url.substring(startIndex + toSearch.length());
		}
		return newUrl;
	}

	/**
	 * Collects only the parameter names, sorted and deduplicated by the TreeSet, e.g.
	 * "b=2&a=1&b=3" gives {a, b}. An empty query yields {""}, because split returns one empty
	 * element.
	 */
	public TreeSet<String> getQuerySet(String query) {
		String[] params = query.split("&");
		TreeSet<String> parametersSet = new TreeSet<String>();
		for (String s : params) {
			String[] parts = s.split("=");
			if (parts.length > 0) {
				parametersSet.add(parts[0]);
			}
		}
		return parametersSet;
	}

	/**
	 * Rebuilds the URL as encoded path plus the query sorted by name, e.g. "/p?b=2&a=1" becomes
	 * "/p?a=1&b=2". Scheme and host are dropped, and for a repeated name only the first value,
	 * decoded, is kept.
	 */
	private String sortParameters(String url) {
		String newUrl;
		Uri uri = Uri.parse(url);
		String query = uri.getQuery();
		if (query == null) {
			newUrl = url;
		} else {
			Set<String> orderParameters = getQuerySet(query);
			if (orderParameters.size() == 0) {
				newUrl = url;
			} else {
				newUrl = uri.getEncodedPath() + "?";
				int paraIndex = 0;
				for (String item : orderParameters) {
					if (paraIndex != 0) {
						newUrl += "&";
					}
					newUrl += item + "=" + uri.getQueryParameter(item);
					paraIndex++;
				}
			}
		}
		return newUrl;
	}

	/**
	 * With no patterns configured, every shortened URL is sent as an event. Otherwise the first
	 * pattern that yields a match wins. Its first match forms the path, the second is joined with
	 * "?" and later ones with "&", and the result is sent as a page view. For example, matches
	 * "shop", "id=3" and "p=2" give "shop?id=3&p=2". A first match that contains "=" abandons that
	 * pattern and tries the next.
	 */
	private void trackURLIfNeeded(String url) {
		String shortUrl = removeHost(url);
		if (Consts.urlPatternToSendList.size() == 0) {
			tracker.sendEvent(Consts.GA_NORMAL_URL_CATEGORY, Consts.GA_NORMAL_URL_ACTION, shortUrl, (long)1);
		} else {
			for (Pattern pattern : Consts.urlPatternToSendList) {
				Matcher matcher = pattern.matcher(shortUrl);
				String filteredUrl = "";
				int index = 0;
				while (matcher.find()) {
					String group = matcher.group();
					if (index == 0) {
						if (group.contains("=")) {
							break;
						}
						filteredUrl = group;
					} else if (index == 1) {
						filteredUrl = filteredUrl + "?" + group;
					} else {
						filteredUrl = filteredUrl + "&" + group;
					}
					index++;
				}
				// If no pattern yields a usable match, nothing is sent for this URL.
				if (index > 0) {
					tracker.sendView(filteredUrl);
					return;
				}
			}
		}
	}
}
