package jp.co.obraria.appli.android.social.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HookUtils {

	/**
	 * The activity must be a MainActivity when func is point, since it is cast to reach the
	 * handler. func values compare case-insensitively, so func=Mail runs the mail branch.
	 */
	static void hookApplication(Activity activity, String request) {
		if (Consts.isDebugable()) {
			DLog.d(Consts.TAG, "" + request);
		}
		HashMap<String, String> data = getParams(request);

		if (data.containsKey("func")) {
			String func = data.get("func");

			// GA
			EasyTracker.getInstance().setContext(activity);
			Tracker tracker = EasyTracker.getTracker();

			if (func.equalsIgnoreCase("point")) {
				tracker.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY,
						Consts.GA_BUTTON_ACTION, data.get("inapp"), (long) 1);
				// Log
				ApplicationLogManager
						.addLog(activity, Consts.TAG_IAB, request);

				// The whole parameter map travels as the message object, so the handler reads
				// inapp and any other values from it.
				Message msg = new Message();
				msg.obj = data;
				((MainActivity) activity).handler.sendMessage(msg);
			} else if (func.equalsIgnoreCase("mail")) {
				tracker.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY,
						Consts.GA_BUTTON_ACTION, Consts.GA_MAIL_LABEL,
						(long) 1);

				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("text/plain");
				mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Each address field is sent as a one-element array, so a to value listing several
				// addresses stays one string.
				if (data.containsKey("to")) {
					mailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { data.get("to").toString() });
				}
				if (data.containsKey("cc")) {
					mailIntent.putExtra(Intent.EXTRA_CC,
							new String[] { data.get("cc").toString() });
				}
				if (data.containsKey("bcc")) {
					mailIntent.putExtra(Intent.EXTRA_BCC,
							new String[] { data.get("bcc").toString() });
				}
				if (data.containsKey("subject")) {
					mailIntent.putExtra(Intent.EXTRA_SUBJECT,
							data.get("subject").toString());
				}
				if (data.containsKey("body")) {
					mailIntent.putExtra(Intent.EXTRA_TEXT, data.get("body")
							.toString());
				}
				activity.startActivity(mailIntent);
			} else if (func.equalsIgnoreCase("browser")) {
				tracker.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY,
						Consts.GA_BUTTON_ACTION, Consts.GA_BROWSER_LABEL,
						(long) 1);
				// Without a url parameter the event is still sent, but no browser opens.
				if (data.containsKey("url")) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(data.get("url").toString())));
				}
			} else if (func.equalsIgnoreCase("copy")) {
				tracker.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY,
						Consts.GA_BUTTON_ACTION, Consts.GA_COPY_LABEL,
						(long) 1);
				if (data.containsKey("text")) {
					ClipboardManager clipBoardManager = (ClipboardManager) activity
							.getSystemService(Activity.CLIPBOARD_SERVICE);
					// android.text.ClipboardManager takes plain text through setText.
					clipBoardManager.setText(data.get("text").toString());
					// The copied text fills the lib_social_copied_to_clipboard format string shown
					// in the toast.
					String message = activity.getString(
							R.string.lib_social_copied_to_clipboard, data.get(
									"text").toString());

					Toast.makeText(activity, message,
							Toast.LENGTH_SHORT).show();
				}

			} else if (func.equalsIgnoreCase("push")) {
				tracker.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY,
						Consts.GA_BUTTON_ACTION, Consts.GA_PUSH_LABEL,
						(long) 1);
				NotificationUtilities.launchPerfActivity(activity);
			} else if (func.equalsIgnoreCase("getlogs")) {
				// getlogs sends no analytics event, only the stored application log.
				Utils.sendAppLog(activity);
			}
		}
	}

	/**
	 * Parses the request's query with URLEncodedUtils, decoding names and values as UTF-8. Pairs
	 * with an empty or missing value are dropped, and for a repeated name the last value wins. For
	 * example, "func=copy&text=&text=hi" gives {func=copy, text=hi}. A request that is not a valid
	 * URI makes URI.create throw IllegalArgumentException.
	 */
	private static HashMap<String, String> getParams(String request) {
		List<NameValuePair> data = URLEncodedUtils.parse(URI.create(request),
				"UTF-8");

		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < data.size(); i++) {
			// Limit 2 keeps any "=" inside the value, so "k=a=b" maps k to "a=b".
			String[] values = data.get(i).toString().split("=", 2);
			DLog.d(Consts.TAG, "" + data.get(i).toString());

			if (values.length == 2 && values[1].length() > 0) {
				map.put(values[0], values[1]);
				if (Consts.isDebugable()) {
					DLog.d(Consts.TAG, "" + data.get(i).toString());
				}
			}
		}

		return map;
	}
}
