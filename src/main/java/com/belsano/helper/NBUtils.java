/*
 * Static helpers that read facts about the app and the device for the SDK: the channel id from
 * manifest meta-data, the version name, the app label and ANDROID_ID, plus debug logging and
 * hiding the soft keyboard. getCHID, getVersion and getDeviceUDID return an empty string where the
 * lookup fails or finds nothing.
 */
package com.belsano.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class NBUtils {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** The channel id from the application meta-data NB_CHID, "" when there is none. */
	public static String getCHID(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("NB_CHID") != null) {
				// String.valueOf turns a numeric meta-data value, which the manifest parser stores
				// as an Integer, into text; e.g. 3015 becomes "3015".
				return String.valueOf(info.metaData.get("NB_CHID"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getDeviceUDID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static void hiddenKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
