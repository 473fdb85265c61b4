package com.weltenia.schedulednotification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * スケジュール通知のタップで起動する中間アクティビティ
 *
 */
public class WelteniaNotificationIntermediateActivity extends Activity {
    /** アラーム設定時のタイトルを受け取るためのキー名 */
    public static String EXTRA_ALARM_DESC = WelteniaNotificationIntermediateActivity.class.getName() + ".key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // パラメータの取得
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String alarmDesc = "";
        if (extras != null) {
            // Stays an empty string when there are no extras, but becomes null if extras exist
            // without this key.
            alarmDesc = extras.getString(EXTRA_ALARM_DESC);
        }

        Utils.d("WelteniaNotificationIntermediateActivity onCreated. alarmDesc = " + alarmDesc);

        // 起動するアクティビティを取得する
        Uri uri = Uri.parse("app://" + getPackageName() + "/");
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        startIntent.addCategory(Intent.CATEGORY_DEFAULT);
        startIntent.setData(uri);
        PackageManager pm = getPackageManager();

        List<ResolveInfo> appSchemes = pm.queryIntentActivities(startIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appSchemes.size() > 0) {
            // appSchemeに対応するアクティビティを起動
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.d("find activity and ready to start");
            startActivity(startIntent);
        } else {
            // 対応するアクティビティが無いのでエラーログを出力
            Utils.e("failed to find activity with default and view category. Did you forget to add category in AndroidManifest.xml?");
        }
        finish();
    }
}
