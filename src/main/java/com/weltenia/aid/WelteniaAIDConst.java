package com.weltenia.aid;

/**
 * AID生成に使うパラメータ
 * AID: Preferencesのファイル名, AID_CHARA: そのキー, AID_AES_KEY / AID_AES_IV: 保存値の暗号化に使うAESのキーとIV
 */
public class WelteniaAIDConst {
	public String AID;
	public String AID_CHARA;
	public String AID_AES_KEY;
	public String AID_AES_IV;

	public WelteniaAIDConst() {
	}
}
