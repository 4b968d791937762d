/*
 * Shows the guide layout. A click on its btn view starts the main screen with a slide-in
 * transition and then finishes this screen, so back from the main screen does not come here again.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The first-run guide; its button leads on to the main screen.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		findViewById(R.id.btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, AppMainNewActivity.class));
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.my_alpha_action);
		finish();
	}
}
