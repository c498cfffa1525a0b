/*
 * Shows the app's version name and a two-choice message-tip setting, stored per user in the app's
 * preferences under "msg_tip_" plus the user id, false when unset. onCreate reads the saved value
 * to pick which check mark shows and which choice takes focus; onClick writes the chosen value and
 * swaps the check marks.
 */
package com.talrilin.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.talrilin.MainApp;
import com.talrilin.R;
import com.talrilin.utils.Utils;

public class SettingActivity extends Activity implements View.OnClickListener {
	AQuery aq;
	MainApp mainApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		aq = new AQuery(this);
		mainApp = (MainApp) getApplication();
		// The version name of this package, read with flags 0, is shown after a "v", so "1.2"
		// appears as "v1.2".
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pi.versionName;
		aq.id(R.id.activity_setting_tip_lay_false).clicked(this);
		aq.id(R.id.activity_setting_version).text("v" + version);
		aq.id(R.id.activity_setting_tip_lay_true).clicked(this);
		// The user id in the key gives each account on the device its own setting.
		boolean msg_tip = mainApp.getPreferences().getBoolean("msg_tip_" + Utils.getUserId(mainApp), false);
		if (msg_tip) {
			aq.id(R.id.activity_setting_tip_lay_true).getView().requestFocus();
			aq.id(R.id.activity_setting_tip_img_false).invisible();
			aq.id(R.id.activity_setting_tip_img_true).visible();
		} else {
			aq.id(R.id.activity_setting_tip_lay_false).getView().requestFocus();
			aq.id(R.id.activity_setting_tip_img_false).visible();
			aq.id(R.id.activity_setting_tip_img_true).invisible();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_setting_tip_lay_true:
			aq.id(R.id.activity_setting_tip_img_true).visible();
			aq.id(R.id.activity_setting_tip_img_false).invisible();
			// commit() writes synchronously, so the value is saved before the next read of this
			// key.
			mainApp.getPreferences().edit().putBoolean("msg_tip_" + Utils.getUserId(mainApp), true).commit();
			break;
		case R.id.activity_setting_tip_lay_false:
			aq.id(R.id.activity_setting_tip_img_true).invisible();
			aq.id(R.id.activity_setting_tip_img_false).visible();
			mainApp.getPreferences().edit().putBoolean("msg_tip_" + Utils.getUserId(mainApp), false).commit();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
