/*
 * Static device helpers: bitmap to PNG bytes, silencing and restoring the ringer, the active
 * network's type, and the Android ID.
 */
package cn.gardario.wechatsime;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;

public class Util {

	/** The ringer mode kept while listening, or -1 when nothing is kept. */
	private static int savedRingerMode = -1;

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. Compressing must happen before
		// recycle, because recycle frees the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * true silences the ringer while listening and keeps what it was; false puts that back.
	 */
	public static void setSystemRingerStatus(Context context, boolean silent) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (silent) {
			// Only the first silencing keeps the mode: calls of true, true, false restore the mode
			// from before the first call, not silent.
			if (savedRingerMode == -1) {
				savedRingerMode = am.getRingerMode();
			}
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else if (savedRingerMode != -1) {
			// This is reached only when a mode was kept, so false with nothing kept does nothing.
			// The kept mode is static and shared by every caller.
			am.setRingerMode(savedRingerMode);
			savedRingerMode = -1;
		}
	}

	public static String getConNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns "none" when no network is active, and otherwise that network's type name.
		return info == null ? "none" : info.getTypeName();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
