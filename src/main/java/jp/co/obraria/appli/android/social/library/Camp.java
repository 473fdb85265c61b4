/*
 * Sends conversion events through CampCvTracking on a new background thread per call, so the
 * caller never waits on the send. A price can be attached, and debug logging is switched by a
 * static flag. Both track overloads end in the three-argument form.
 */
package jp.co.obraria.appli.android.social.library;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.cyberagent.camp.tracking.CampCvTracking;

public class Camp 
{
	
	private static boolean isLogEnable = false;
	
	
	
	/**
	 * CampのCV_ID
	 */
	public static int CVID_FIRSTRUN = 4;
	public static int CVID_LAUNCHAPP = 5;
	public static int CVID_STARTGAME = 6;
	public static int CVID_BILLINGCOMP = 7;
	
	
	/**
	 * CV_IDのみのトラッキング
	 * インストールしてアプリが立ち上がった場合は　CVID = "4" 
	 * アプリが立ち上がった場合は　												CVID = "5" 
	 * インストールせずアプリが立ち上がったが既にアプリが初回起動済みの場合は　	CVID = "5" 
	 * ゲームを始める→プレイヤーを決めた場合は			CVID = "6" 
	 * アイテム購入をした場合場合は			CVID = "7" 
	 * @param context 
	 * @param cvid - CV_ID
	 */	
	public static void track(final Context context, final int cvid)
	{
		// -1 marks "no price", steering the worker thread to the send without options.
		track(context, cvid, -1);
	}
	
	/**
	 * CV_IDと商品価格 with 支払いタイプのトラッキング
	 * アイテム購入をした場合のみ使用。
	 * アイテム以外を購入した場合はトラッキングしない
	 * アプリ内で選択できる支払いタイプが一つの場合も、CV_ID とアイテム価格はつけて送ること。支払いタイプのみ省略
	 * @param context 
	 * @param cvid - CV_ID
	 * @param price - 商品価格
	 */
	public static void track(final Context context, final int cvid, final int price)
	{
		Thread campThread = new Thread()
		{
			@Override
			public void run()
			{
				// Any exception from the tracking or logging calls is caught and discarded, so the
				// caller is never told whether a send worked.
				try {
					// Zero counts as a price: track(ctx, 7, 120) sends option prc=120, and only
					// negative prices skip the option.
					if( price > -1 ) {
                        Map<String, String> options = new LinkedHashMap<String, String>();
                        options.put("prc", String.valueOf(price));
						CampCvTracking.sendConversionWithOptions(context, cvid, options);
						if( isLogEnable ) {
							Log.d("Camp.track", "in-app Billing");
							Log.d("Camp.track", "cvid: " + cvid);
							Log.d("Camp.track", "price: " + price);
						}
					} 
					else {
						CampCvTracking.sendConversion(context, cvid);
						if( isLogEnable ) {
							Log.d("Camp.track", "tracking");
							Log.d("Camp.track", "cvid: " + cvid);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		
		campThread.start();
	}
	
	
	/**
	 * CampからのLOG出力設定
	 * @param bool
	 */
	public static void logEnable(boolean bool)
	{
		isLogEnable = bool;
	}

}
