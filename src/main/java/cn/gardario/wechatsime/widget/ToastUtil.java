/*
 * Shows a toast whose view is a TextView of white text on a translucent dark background.
 */
package cn.gardario.wechatsime.widget;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * A toast with its own text view; isLong picks the long duration.
	 */
	public static void ToastByLayout(Context context, String text, boolean isLong) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(0xffffffff);
		tv.setBackgroundColor(0xcc333333);
		// These padding values are raw pixels, not density-independent units.
		tv.setPadding(24, 16, 24, 16);
		Toast toast = new Toast(context);
		toast.setView(tv);
		toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
}
