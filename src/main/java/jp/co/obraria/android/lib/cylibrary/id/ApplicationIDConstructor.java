/*
 * Lets a subclass supply the preferences name, preferences key, AES key and AES IV that
 * UserId.getAppId passes to the ID generator.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import com.weltenia.aid.WelteniaAIDConst;

/**
 * AID生成クラスに渡すパラメータのベースとなるクラスです<br/>
 * AID生成にカスタムが必要になる場合、必要に応じてこのクラスのサブクラスを実装の都度使い分けて構いません<br/>
 */
public abstract class ApplicationIDConstructor {
	private WelteniaAIDConst aidConst;
	public ApplicationIDConstructor() {
		aidConst = null;
	}
	/**
	 * The WelteniaAIDConst is built on the first call and then cached, so each abstract getter
	 * runs once per instance.
	 */
	WelteniaAIDConst getWelteniaAID() {
		if(aidConst == null) {
			aidConst = new WelteniaAIDConst();
			aidConst.AID = getPreferencesName();
			aidConst.AID_CHARA = getPreferencesKey();
			aidConst.AID_AES_KEY = getAIDAesKey();
			aidConst.AID_AES_IV = getAIDAesIv();
		}
		return aidConst;
	}
	protected abstract String getPreferencesName();
	protected abstract String getPreferencesKey();
	protected abstract String getAIDAesKey();
	protected abstract String getAIDAesIv();
}
