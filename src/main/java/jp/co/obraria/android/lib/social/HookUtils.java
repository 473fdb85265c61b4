/*
 * Interprets a URI handed to hookApplication: its query parameters are decoded into a map, and the
 * "func" parameter, compared ignoring case, picks one action. "point" logs the request and, once
 * the minors consent is agreed (asking first if needed), passes the whole map to the main
 * activity's handler. Other values open a mail composer or a browser, copy text, open push
 * settings, send logs, share through LINE or forward to MessageSender. A URI without "func", or
 * with an unknown value, leads to none of these actions. getParams keeps only parameters with a
 * non-empty value, so each containsKey check also guarantees a non-empty string.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.minors.MinorsDialogListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HookUtils {
	static void hookApplication(final FragmentActivity activity, final String uri) {
		DLog.d(Consts.TAG, "" + uri);

		final HashMap<String, String> data = getParams(uri);
		if (data.containsKey("func")) {
			final String func = data.get("func");

			TrackerWrapper.init(activity);
			// "point" uses the "inapp" parameter as its tracker label, while the other tracked
			// cases use fixed labels.
			if (func.equalsIgnoreCase("point")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						data.get("inapp"), 1L);
				ApplicationLogManager.addLog(activity, Consts.TAG_IAB, uri);
				MinorsDialogAccessor minorsDialog = MinorsDialogAccessor.getInstance(activity);
				// With consent already given, the message is sent at once; otherwise it is sent
				// only from the agree callback, after the consent is reported to the server.
				if (minorsDialog.isAgreed()) {
					sendMessage(activity, data);
				} else {
					minorsDialog.showMinorDialog(new MinorsDialogListener.OnAgreeListener() {
						@Override
						public void onAgree() {
							MinorsDialogAccessor minorsDialog = MinorsDialogAccessor.getInstance(activity);
							minorsDialog.sendToCYLauncherServer();
							sendMessage(activity, data);
						}
					});
				}
			} else if (func.equalsIgnoreCase("mail")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						Consts.GA_MAIL_LABEL, 1L);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Each address field goes in as a one-element array, the form the EMAIL, CC and
				// BCC extras take.
				if (data.containsKey("to"))
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.get("to").toString()});
				if (data.containsKey("cc"))
					intent.putExtra(Intent.EXTRA_CC, new String[]{data.get("cc").toString()});
				if (data.containsKey("bcc"))
					intent.putExtra(Intent.EXTRA_BCC, new String[]{data.get("bcc").toString()});
				if (data.containsKey("subject"))
					intent.putExtra(Intent.EXTRA_SUBJECT, data.get("subject").toString());
				if (data.containsKey("body"))
					intent.putExtra(Intent.EXTRA_TEXT, data.get("body").toString());
				activity.startActivity(intent);
			} else if (func.equalsIgnoreCase("browser")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						Consts.GA_BROWSER_LABEL, 1L);
				// Without a "url" parameter, the browser case only records the tracker event.
				if (data.containsKey("url")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(data.get("url").toString()));
					activity.startActivity(intent);
				}
			} else if (func.equalsIgnoreCase("copy")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						Consts.GA_COPY_LABEL, 1L);
				if (data.containsKey("text")) {
					ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(data.get("text").toString());
					Toast.makeText(activity, activity.getString(R.string.lib_social_copied_to_clipboard, data.get("text").toString()),
							Toast.LENGTH_SHORT).show();
				}
			} else if (func.equalsIgnoreCase("push")) {
				TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION,
						Consts.GA_PUSH_LABEL, 1L);
				NotificationUtilities.launchPerfActivity(activity);
			} else if (func.equalsIgnoreCase("getlogs")) {
				Utilities.sendAppLog(activity);
			} else if (func.equalsIgnoreCase("asyncInapp")) {
				Message msg = new Message();
				msg.obj = "asyncInapp";
			} else if (func.equalsIgnoreCase("line")) {
				if (PackageUtil.isInstalled(activity, Consts.LINE_PACKAGE_NAME)) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					try {
						intent.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(data.get("text").toString(), "utf8")));
					} catch (UnsupportedEncodingException e) {
						Consts.saveException(e);
					}
					if (checkImplicitIntent(activity, intent)) {
						activity.startActivity(intent);
					} else {
						Toast.makeText(activity, activity.getString(R.string.lib_social_line_Unusable_message), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, activity.getString(R.string.lib_social_line_not_installed_message), Toast.LENGTH_SHORT).show();
				}
			} else if (func.equalsIgnoreCase("tapjoy")) {
				// The parsed parameter map is passed unchanged to MessageSender's handlers under
				// the TAPJOY type.
				MessageSender.getInstance().notifyHandlers(activity, MessageSender.TAPJOY, data);
			}
		}
	}

	/**
	 * Decodes the query of a URI string; URI.create throws IllegalArgumentException on malformed
	 * input.
	 */
	private static HashMap<String, String> getParams(final String url) {
		List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
		HashMap<String, String> map = new HashMap<String, String>();
		for (int c = 0; c < params.size(); c++) {
			// Each pair prints as "name=value", and splitting at the first "=" keeps any later
			// ones in the value, so "a=b=c" gives key "a" and value "b=c". Pairs with no value or
			// an empty value are dropped, and a repeated name keeps its last value.
			String[] items = params.get(c).toString().split("=", 2);
			DLog.d(Consts.TAG, "" + params.get(c).toString());
			if (items.length == 2 && items[1].length() > 0) {
				map.put(items[0], items[1]);
				DLog.d(Consts.TAG, "" + params.get(c).toString());
			}
		}
		return map;
	}

	/**
	 * True when at least one activity can handle the intent, checked before startActivity so the
	 * call has a target.
	 */
	public static boolean checkImplicitIntent(Context context, Intent intent) {
		List<ResolveInfo> listResolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
		return listResolveInfo.size() > 0;
	}

	/**
	 * MainActivityのハンドラにメッセージを送る。
	 */
	private static void sendMessage(final FragmentActivity activity, final HashMap<String, String> data) {
		// The activity must be a MainActivity or the cast throws; the handler receives the full
		// parameter map as msg.obj.
		Message msg = new Message();
		msg.obj = data;
		MainActivity ma = (MainActivity) activity;
		ma.handler.sendMessage(msg);
	}
}
