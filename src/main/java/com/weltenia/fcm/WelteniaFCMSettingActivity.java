/*
 * Builds a settings screen in code: three checkboxes, each bound to one boolean in the lib_fcm
 * preferences and saved the moment it is toggled.
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Push通知の設定画面: 通知する / 音を鳴らす / バイブレーション の切り替え
 * 各チェックボックスは Preferences "lib_fcm" のキーをタグに持つ。
 */
public class WelteniaFCMSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Notifications default to off, matching the store before the agreement dialog is
		// answered; sound and vibration default to on.
		layout.addView(createCheckBox(WelteniaFCMUtilities.PREF_KEY_PERMISSION, false,
				"lib_fcm_setting_notification", "Notifications"));
		layout.addView(createCheckBox(WelteniaFCMUtilities.PREF_KEY_PLAY_SOUND, true,
				"lib_fcm_setting_sound", "Sound"));
		layout.addView(createCheckBox(WelteniaFCMUtilities.PREF_KEY_VIBRATE, true,
				"lib_fcm_setting_vibration", "Vibration"));
		setContentView(layout);
	}

	/**
	 * The key is both the preference read for the initial state and the one written on change;
	 * labels come from string resources with English fallbacks.
	 */
	private CheckBox createCheckBox(final String key, boolean defaultValue, String labelName, String fallback) {
		final SharedPreferences sp = WelteniaFCMUtilities.prefs(this);
		CheckBox box = new CheckBox(this);
		box.setTag(key);
		box.setText(WelteniaFCMUtilities.getText(this, labelName, fallback));
		box.setChecked(sp.getBoolean(key, defaultValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the value is stored before the listener returns.
				sp.edit().putBoolean(key, isChecked).commit();
			}
		});
		return box;
	}
}
