/*
 * Routes each launch without showing a layout: the first run opens the guide screen, later runs
 * open the main menu, and this activity finishes either way.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MainGuideActivity extends Activity {

	private Intent intent;
	private SharedPreferences spn;

	public static final String FIRST_START = "first";
	public static final String PREFS_NAME = "prefs";
	private boolean first;

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 实例化微信
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
		firstStart();
	}

	private void firstStart() {
		intent = new Intent();
		spn = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The flag defaults to true when the prefs file has no entry, so a fresh install goes to
		// the guide.
		first = spn.getBoolean(FIRST_START, true);
		SharedPreferences.Editor editor = spn.edit();
		if (first) {
			intent.setClass(MainGuideActivity.this, GuideActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			// Cleared and written at once by commit before finishing, so the next launch takes the
			// else branch.
			editor.putBoolean(FIRST_START, false);
			// 将首次运行标识改为false，说明已经不再是第一次使用了
			editor.commit();
			finish();
		} else {
			intent.setClass(MainGuideActivity.this, AppMainNewActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			finish();
		}
	}
}
