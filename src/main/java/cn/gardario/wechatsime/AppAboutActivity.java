/*
 * Shows the version name and closes on the top-left button or the back key, sliding out with a
 * fade.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AppAboutActivity extends Activity implements View.OnClickListener {
	
	Button btn;   
	TextView version_tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appabout);
		btn = (Button) this.findViewById(R.id.about_btn_leftTop);
		btn.setOnClickListener(this);
		
		version_tv = (TextView) findViewById(R.id.version_tv);
		// The label is the fixed prefix followed by whatever Constants.getAppVersionName returns
		// for this context.
		version_tv.setText("当前版本:" + Constants.getAppVersionName(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_btn_leftTop:
			finish();
			this.overridePendingTransition(R.anim.push_left_out,//再加透明渐变，有上一个界面渐变出去
					R.anim.my_alpha_action);// 此时使用这个自定义的透明渐变动画效果，指定到这个动画文件
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here lets the custom exit animation apply; the key event is still handed to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
		}  
		return super.onKeyDown(keyCode, event);
	}
}
