/*
 * Starts generation of a round id through Generator, describing the app by locale, platform and
 * content codes cut from the package name. It receives the result as the LsidHandler callback,
 * which only forwards completion to the stored listener. The guard is set after the first start
 * and never cleared, so an instance starts generation once and later calls return true while doing
 * nothing.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.Generator;
import jp.co.obraria.android.ls.round.id.LsidHandler;

public class LsRoundHandler implements LsidHandler {

	public interface LsGenerateListener {
		void onFinishGenerate();
	}

	private boolean duplicateGuard = false;
	private LsGenerateListener mListener;
	
	public LsRoundHandler() {
	}

	/**
	 * Returns true in both branches, and a second call does not replace the listener stored by the
	 * first.
	 */
	public boolean generateLsRoundId(Context context, LsGenerateListener listener) {
		if(this.duplicateGuard) {
			// already running
			return true;
		}
		this.mListener = listener;
		Generator.generate(context, 
				new Encoder(Consts.getSecretKeyForLsRound()), 
				new Content(getLocaleCode(context), 
						getPlatformCode(context), 
						getContentCode(context)), 
						this);
		this.duplicateGuard = true;
		return true;
	}
	
	@Override
	public void onStartGenerateIdentify(Context context) {
		// do nothing
	}

	@Override
	public void onEndGenerateIdentify(int result) {
		// just call listener
		if(this.mListener != null) {this.mListener.onFinishGenerate();}
	}
	
	private String getContentCode(Context context) {
		// split treats ".test" as a regex, so its dot matches any character, and the part before
		// the first match is kept. For a.b.foo.en the last three characters are ".en", so the code
		// is taken from the three characters before them, which gives foo. The code ooq is then
		// mapped to oqs.
		String packageName = context.getPackageName().split(".test")[0];
		String contentCode = packageName.substring(packageName.length() - 3, packageName.length());
		if(contentCode.equals(".en")) {
			// English application
			contentCode = packageName.substring(packageName.length() - 6, packageName.length() - 3);
		}
		if(contentCode.equals("ooq")) {
			return "oqs";
		} else {
			return contentCode;
		}
	}
	
	private String getLocaleCode(Context context) {
		String packageName = context.getPackageName().split(".test")[0];
		String localeCode = packageName.substring(packageName.length() - 3, packageName.length());
		// Only a package ending in ".en" maps to us; every other package maps to jp.
		if(localeCode.equals(".en")) {
			// English
			return "us";
		} else {
			return "jp";
		}
	}
	
	/**
	 * The last six characters must be exactly amazon to get amz; all other packages get gl.
	 */
	private String getPlatformCode(Context context) {
		String packageName = context.getPackageName().split(".test")[0];
		String marketCode = packageName.substring(packageName.length() - 6, packageName.length());
		if(marketCode.equals("amazon")) {
			// Amazon
			return "amz";
		} else {
			return "gl";
		}
	}

}
