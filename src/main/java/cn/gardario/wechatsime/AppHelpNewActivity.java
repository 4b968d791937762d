/*
 * Shows the help layout. The screen closes from either the top-left button or the back key, and
 * both paths finish with the same slide-out and fade transition.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class AppHelpNewActivity extends Activity implements View.OnClickListener {

	Button btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apphelp);
		btn = (Button) this.findViewById(R.id.helpnew_btn_leftTop);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.helpnew_btn_leftTop) {
			finish();
			this.overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
		}
	}

	/**
	 * Back finishes the screen here with the custom transition, and every key, back included,
	 * still goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
		}
		return super.onKeyDown(keyCode, event);
	}
}
