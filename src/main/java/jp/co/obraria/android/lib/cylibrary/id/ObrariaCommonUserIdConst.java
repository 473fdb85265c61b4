/*
 * Fixed parameter set for the shared application ID: the constructor passes each of the four
 * static strings through Utils.c and stores the results in the inherited AID fields, so changes to
 * those statics affect only instances built afterwards.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import com.weltenia.aid.WelteniaAIDConst;
import com.weltenia.cybirdid.Utils;

/**
 * AID生成クラスに渡すパラメータクラスです<br>
 * 各値は Utils.c を通して復元してから設定します<br>
 */
class ObrariaCommonUserIdConst extends WelteniaAIDConst {
	public static String GCUID = "62vQG8<$5J";
	public static String GCUID_CHARA = "`2wQ20r.}G";
	public static String GCUID_AES_KEY = "M|l$<<Y388su4]XMwiV)i*<lsicT)lMi";
	public static String GCUID_AES_IV = "EXSCyvFsn@scO2t7";
	ObrariaCommonUserIdConst() {
		super();
		this.AID = Utils.c(GCUID);
		this.AID_CHARA = Utils.c(GCUID_CHARA);
		this.AID_AES_KEY = Utils.c(GCUID_AES_KEY);
		this.AID_AES_IV = Utils.c(GCUID_AES_IV);
	}
}
