/*
 * Static helpers kept over one private preferences file: a once-a-day update timer, cached lists
 * of contact and app names, the auto-send flag and plain integers. Each save...Array method reads
 * the live names from the system, stores them joined by newlines and returns them, while the
 * matching load method only reads the stored copy, so it yields an empty list until a save has
 * run. indexAllString marks emoticon names from the str table in text.
 */
package cn.gardario.wechatsime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constants {

	private static final String TAG = "wechatsime";
	private static final String SP_NAME = "wechatsime_settings";
	private static final String UPDATE_TIME = "update_time";
	private static final String CONTACTS_NAMES = "contacts_names";
	private static final String APP_NAMES = "app_names";
	private static final String AUTO_SEND = "auto_send";
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * WeChat's emoticon names; the one-character names are left out so that ordinary words stay
	 * as they are.
	 */
	public static final String[] str = { "微笑", "撇嘴", "发呆", "得意", "流泪", "害羞", "闭嘴",
			"大哭", "尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "冷汗", "抓狂", "偷笑", "可爱",
			"白眼", "傲慢", "饥饿", "惊恐", "流汗", "憨笑", "大兵", "奋斗", "咒骂", "疑问", "折磨",
			"骷髅", "敲打", "再见", "擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼",
			"哈欠", "鄙视", "委屈", "快哭了", "阴险", "亲亲", "可怜", "菜刀", "西瓜", "啤酒", "篮球",
			"乒乓", "咖啡", "猪头", "玫瑰", "凋谢", "示爱", "爱心", "心碎", "蛋糕", "闪电", "炸弹",
			"足球", "瓢虫", "便便", "月亮", "太阳", "礼物", "拥抱", "握手", "胜利", "抱拳", "勾引",
			"拳头", "差劲", "爱你" };

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The caller's tag is joined to the message with no separator: iLog("FileUpload", "/asr 200")
	 * logs "FileUpload/asr 200" under the fixed tag.
	 */
	public static void iLog(String tag, String msg) {
		Log.i(TAG, tag + msg);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The versionCode of the named package, or 0 when it is not installed.
	 */
	public static int getAppVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * True when the last update check is a day old or there was none; the time is then stored.
	 */
	public static boolean setUpDateTimer(Context context) {
		long now = System.currentTimeMillis();
		long last = sp(context).getLong(UPDATE_TIME, 0);
		// last == 0 covers the first run, and exactly one day later (now = last + ONE_DAY) already
		// counts. If the clock was set back, now - last is negative, so nothing is due until a day
		// past the stored time.
		if (last == 0 || now - last >= ONE_DAY) {
			sp(context).edit().putLong(UPDATE_TIME, now).commit();
			return true;
		}
		return false;
	}

	public static List<String> loadContactsNamesArray(Context context) {
		return loadList(context, CONTACTS_NAMES);
	}

	public static List<String> saveContactsNamesArray(Context context) {
		List<String> names = new ArrayList<String>();
		// Only the display-name column is requested, so column 0 is that name. A null cursor
		// leaves the list empty, and that empty list still overwrites the stored copy.
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// Null or empty names are dropped, and duplicate names are kept.
				if (!TextUtils.isEmpty(name)) {
					names.add(name);
				}
			}
			cursor.close();
		}
		saveList(context, CONTACTS_NAMES, names);
		return names;
	}

	public static List<String> loadAppNamesArray(Context context) {
		return loadList(context, APP_NAMES);
	}

	public static List<String> saveAppNamesArray(Context context) {
		PackageManager pm = context.getPackageManager();
		List<String> names = new ArrayList<String>();
		// Flag 0 lists every installed application, system ones included, in the package manager's
		// order.
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			names.add(info.loadLabel(pm).toString());
		}
		saveList(context, APP_NAMES, names);
		return names;
	}

	private static List<String> loadList(Context context, String key) {
		String joined = sp(context).getString(key, "");
		// This check is needed because splitting an empty string yields one empty element, which
		// would turn "nothing stored" into a list holding "".
		if (joined.length() == 0) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(joined.split("\n")));
	}

	private static void saveList(Context context, String key, List<String> names) {
		sp(context).edit().putString(key, TextUtils.join("\n", names)).commit();
	}

	/**
	 * The stored "on" or "off", or "emp" when it was never set.
	 */
	public static String loadAutoSendFlag(Context context) {
		return sp(context).getString(AUTO_SEND, "emp");
	}

	public static void saveAutoSendFlag(Context context, String flag) {
		sp(context).edit().putString(AUTO_SEND, flag).commit();
	}

	public static int getIntFromSP(Context context, String key) {
		return sp(context).getInt(key, 0);
	}

	public static void setIntToSP(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}

	/**
	 * Returns the text with each of the names that it holds, from position from on and from
	 * names[first] on, marked as a WeChat emoticon code ("/" before it). The longest name wins
	 * where several start at one place, and a name already marked stays as it is.
	 */
	public static String indexAllString(String text, String[] names, int from, int first) {
		// Text before from is copied unchanged, and from must lie between 0 and text.length() or
		// substring throws.
		StringBuilder out = new StringBuilder(text.substring(0, from));
		int i = from;
		while (i < text.length()) {
			String hit = null;
			for (int n = first; n < names.length; n++) {
				// Only a strictly longer match replaces the current hit. With names {"ab", "abc"}
				// and text "xabcd", both names match at position 1, "abc" wins, and the result is
				// "x/abcd".
				if (text.startsWith(names[n], i)
						&& (hit == null || names[n].length() > hit.length())) {
					hit = names[n];
				}
			}
			if (hit == null) {
				out.append(text.charAt(i++));
				continue;
			}
			// The slash check reads the original text, including a character just before from. So
			// "/微笑" stays as it is, while "你好微笑" becomes "你好/微笑".
			if (i == 0 || text.charAt(i - 1) != '/') {
				out.append('/');
			}
			out.append(hit);
			i += hit.length();
		}
		return out.toString();
	}
}
