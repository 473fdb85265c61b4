package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.client.utils.URLEncodedUtils;

public class CyWebViewClient extends WebViewClient {
    /**
     * Cast from the Activity passed in, so constructing with any other Activity type throws
     * ClassCastException.
     */
    private MainActivity mActivity;

    /**
     * Static, so the last failed URL is shared by all instances of this client, while mHasError
     * belongs to each instance.
     */
    private static String mFailedUrl;

    private boolean mHasError;

    public CyWebViewClient(Activity activity) {
        this.mActivity = (MainActivity) activity;
        // Gives TrackerWrapper its context, which the Firebase calls made during onPageFinished
        // tracking rely on.
        TrackerWrapper.init(mActivity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DLog.d(Consts.TAG, "URL::" + url);

        if (url.equals("track://")) {
            DLog.d(Consts.TAG, "++++++++TUTORIAL FINISHED++++++++");
            MessageSender.getInstance().notifyHandlers(mActivity, MessageSender.URL_TRACK, null);
            return true;
        } else if (url.startsWith("application://")) {
            ApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
            HookUtils.hookApplication(mActivity, url);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            try {
                mActivity.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                Consts.saveException(e);
            }
            return true;
        } else if (url.startsWith("market://")) {
            // Unlike the mailto: branch, this branch has no ActivityNotFoundException handler.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        // Matches logout=1 anywhere in the URL, e.g. inside xlogout=10 as well, and clears the
        // cache including disk files before loading continues.
        if (url.indexOf("logout=1") > -1) {
            view.clearCache(true);
        }

        // The parse result is discarded; the call only probes whether the URL and its query can be
        // parsed. On IllegalArgumentException the url= part is re-encoded and loaded instead.
        try {
            URLEncodedUtils.parse(
                    URI.create(url)
                    , "UTF-8");
        } catch (IllegalArgumentException e) {
            Consts.saveException(e);
            view.loadUrl(encodeUrl(url));
            return true;
        }

        // With headers present, the load is restarted here through loadUrl so the headers are
        // sent. Returning false lets the WebView load the URL itself, without them.
        Map <String, String> extraheaders = Consts.getExtraHeaders();
        if(extraheaders != null && extraheaders.size() > 0 ){
            DLog.d(Consts.TAG,"CyWebViewClient : add custom headers = " + extraheaders);
            view.loadUrl(url,extraheaders);
            return true;
        }
        return false;
    }

    /**
     * Percent-encodes everything after the first url=, but only when that tail contains '='. For
     * example, a?url=b?c=d becomes a?url=b%3Fc%3Dd, while a?url=b is unchanged. Null, empty or
     * url=-less input is returned as it is, and on an encoding failure the original URL is kept.
     */
    public String encodeUrl(String url) {
        if (url == null || url.length() == 0)
            return url;
        int idx = url.indexOf("url=");
        if (idx == -1)
            return url;
        String target = url.substring(idx + 4);
        if (target.indexOf("=") == -1) {
            return url;
        }
        try {
            target = URLEncoder.encode(target, "utf-8");
            url = url.substring(0, idx + 4) + target;
        } catch (UnsupportedEncodingException e) {
            Consts.saveException(e);
        }
        return url;
    }

    /**
     * toolbar=on takes precedence and gives false. Otherwise toolbar=off, /tutorial or /try/
     * anywhere in the URL gives true. For example, /tutorial?toolbar=on gives false.
     */
    private boolean checkButtonStatus(String url) {
        int offidx = url.indexOf("toolbar=on");

        if (offidx > -1) {
            return false;
        }

        offidx = url.indexOf("toolbar=off");
        if (offidx > -1) {
            return true;
        }

        offidx = url.indexOf("/tutorial");
        if (offidx > -1) {
            return true;
        }

        offidx = url.indexOf("/try/");
        if (offidx > -1) {
            return true;
        }

        return false;
    }

    /**
     * lib_social_04 is toggled only when Consts.canHelpButtonBeOff is set; the other three always
     * follow enable.
     */
    private void setEnabled(boolean enable) {
        mActivity.findViewById(R.id.lib_social_01).setEnabled(enable);
        mActivity.findViewById(R.id.lib_social_02).setEnabled(enable);
        mActivity.findViewById(R.id.lib_social_03).setEnabled(enable);
        if (Consts.canHelpButtonBeOff) {
            mActivity.findViewById(R.id.lib_social_04).setEnabled(enable);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        // When the URL that just failed restarts, mHasError stays set and the stored URL is
        // cleared, so a later start of it resets the flag. Any other URL starts with no error.
        if (url.equals(mFailedUrl)) {
            mFailedUrl = null;
        } else {
            mHasError = false;
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // Runs for every finished load, including ones that reported an error.
        trackURLIfNeeded(url);

        mActivity.setReloadLayoutVisibility(mHasError);
        // Posted to the UI thread. The script reads uuid from localStorage and passes it to
        // android.setUserId in the page.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Consts.isUseBillingV2()) {
                    // uuid for new purchase handling
                    view.loadUrl("javascript:android.setUserId(window.localStorage.getItem('uuid'));");
                }
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Storing the URL lets onPageStarted recognise a restart of the same URL.
        mFailedUrl = failingUrl;
        mHasError = true;
    }

    private String removeHost(String urlString) {
        int index = urlString.indexOf(".jp/");

        if (index > -1) {
            index +=4;
            return urlString.substring(index);
        } else {
            return urlString;
        }
    }

    /**
     * Returns the distinct query keys in sorted order; duplicates collapse, and a parameter with
     * no '=' still counts as a key. For example, b=2&a=1&b=3 gives {a, b}, and =x adds an empty
     * key.
     */
    public TreeSet<String>  getQuerySet(String q){
        String[] params = q.split("&");

        TreeSet<String> querySet = new TreeSet<String>();
        for (String param : params)
        {
            String[] strings = param.split("=");

            if (strings.length > 0) {
                querySet.add(strings[0]);
            }
        }

        return querySet;

    }

    // rebuilds the URL with its query parameters sorted by key
    private String sortParameters(String url){
        Uri uri = Uri.parse(url);

        String q = uri.getQuery();

        if(q == null || q.length() == 0) {
            return url;
        }

        TreeSet<String> querySet = getQuerySet(q);

        // This happens for a query made only of '&' characters, which splits into no parameters.
        if (querySet.size() == 0) {
            return url;
        }

        // Rebuilds the URL from the encoded path and drops any scheme, host and fragment. Each key
        // keeps only its first value as decoded by getQueryParameter, so p?b=2&a=1&b=3 becomes
        // p?a=1&b=2.
        url = uri.getEncodedPath() + "?";

        int count = 0;
        for (String key : querySet) {
            if (count != 0) {
                url += "&";
            }
            url = url + key + "=" + uri.getQueryParameter(key);

            count ++;
        }

        return url;

    }
    private void trackURLIfNeeded(String url) {
        String finalUrl = removeHost(url);

        // no URL pattern set, send normal event.
        if (Consts.urlPatternToSendList.size() == 0) {
            TrackerWrapper.sendEvent(Consts.GA_NORMAL_URL_CATEGORY,
                    Consts.GA_NORMAL_URL_ACTION,
                    finalUrl,
                    1);
            return;
        }


        // Patterns are tried in list order, and only the first one that yields a usable match is
        // used.
        for (Pattern pattern : Consts.urlPatternToSendList) {
            Matcher matcher = pattern.matcher(finalUrl);
            int count = 0;

            // The first match becomes the path; the second is appended after '?' and later ones
            // after '&'. For example, matches shop, id=3 and p=1 give shop?id=3&p=1. If the first
            // match contains '=', this pattern is treated as not matching.
            while (matcher.find()) {
                String group = matcher.group();
                if (count == 0) {
                    if (group.contains("=")) {
                        break;
                    }
                    finalUrl = group;
                } else if (count == 1) {
                    finalUrl += "?" + group;
                } else {
                    finalUrl = finalUrl + "&" + group;
                }
                count ++;
            }

            if (count > 0) {
                finalUrl = sortParameters(finalUrl);
                if (finalUrl != null) {

                    // Trims a trailing separator, e.g. an empty second match leaves shop?, which
                    // becomes shop.
                    if (finalUrl.endsWith("?") || finalUrl.endsWith("&")) {
                        finalUrl = finalUrl.substring(0, finalUrl.length() -1);
                    }
                    DLog.d(Consts.TAG, "ga will track url: "+finalUrl);
                    // A matched URL is sent as a view, not as an event; when no pattern matches,
                    // nothing is sent at all.
                    TrackerWrapper.sendView(finalUrl);
                }
                break;
            }
        }
    }
}
