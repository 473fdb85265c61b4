/*
 * Exposes one method to WebView JavaScript. startYouTube builds an explicit intent for
 * YouTubeActivity carrying the video ID and skipflag false, then starts it for a result with
 * request code 0.
 */
package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * YouTubeに関するJavaScriptのブリッジクラス
 *
 */
public class JSBridgeYouTube {

	/** タグ */
	static final String TAG = "YoutubeBridge";

	/** コンテキスト */
    private Context mContext ;
	private MainActivity mActivity;

    public JSBridgeYouTube(Context context, WebView webView) {

    	mContext = context;
    	// The context must be a MainActivity, or this cast throws ClassCastException. The webView
    	// argument is not kept.
    	mActivity = (MainActivity)context;
    }

    /**
     * YouTube再生画面を起動する
     *
     * @param youtubeId 再生する動画のID
     */
    @JavascriptInterface
    public void startYouTube(String youtubeId){

        // 再生画面の呼び出し準備
    	Intent intent = new Intent();
    	intent.setClassName(
    			mActivity.getPackageName(),
    			"jp.co.obraria.android.lib.social.youtube.YouTubeActivity"
    			);
    	// With skipflag false, YouTubeActivity's tap handler does nothing for videos started here.
    	intent.putExtra("skipflag", false);
    	intent.putExtra("id", youtubeId);

        ((Activity)mContext).startActivityForResult(intent, 0);
    }

}
