/*
 * Holds a process-wide mutable debug flag with its setter and getter, plus a preference file name,
 * key names, step values and format strings.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

public class Consts {

	private static boolean DEBUG = false;

	public static void setDebugMode(boolean mode) {
		DEBUG = mode;
	}

	public static boolean isDebugable() {
		return DEBUG;
	}

	final static String CY_IDENTIFY = "X-CY-IDENTIFY";

	public static String SP_FILE_NAME = "cy_in_app";
	static String INAPP_SET_STEP_BY_SHPRE = "-1";

	static String INAPP_LAST_TAPPED_TIMESTAMP = "in_app_last_buy_timestamp";
	static String INAPP_START_TIMESTAMP = "inapp_start_timestamp";

	static String INAPP_STEP_INDEX = "inapp_step_index";
	static String INAPP_STEP1 = "1";
	static String INAPP_STEP2 = "2";
	static String INAPP_STEP3 = "3";
	static String INAPP_STEP4 = "4";
	static String INAPP_STEP5 = "5";
	static String INAPP_STEP6 = "6";
	static String INAPP_STEP7 = "7";
	static String INAPP_STEP8 = "8";

	/**
	 * Takes two arguments in order, bid first and receipt second.
	 */
	static final String RESULT_PARAMS = "bid=%s&receipt=%s";

	/**
	 * Computed once at class initialization, after DEBUG has been set to false, so later
	 * setDebugMode calls never change it.
	 */
	static final String UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
}
