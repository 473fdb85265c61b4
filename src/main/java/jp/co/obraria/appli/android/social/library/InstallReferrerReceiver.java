/*
 * Forwards each broadcast it receives to two receivers in turn, first Google Analytics'
 * CampaignTrackingReceiver and then CARReceiver, each with the same context and intent.
 */
package jp.co.obraria.appli.android.social.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import jp.co.CAReward_Receiver.CARReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CampaignTrackingReceiver campaignReceiver = new CampaignTrackingReceiver();
		campaignReceiver.onReceive(context, intent);

		CARReceiver carReceiver = new CARReceiver();
		carReceiver.onReceive(context, intent);
	}

}
