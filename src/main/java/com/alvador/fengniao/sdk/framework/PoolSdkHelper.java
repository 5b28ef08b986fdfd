/*
 * Static bridge between the activity and the channel SDK. Each lifecycle callback is passed
 * unchanged to whatever BELSANO.getInstance() returns at that moment. getPlatformInfo gathers the
 * channel id, device id and version name into a JSON string for the game. The helper keeps no
 * state of its own.
 */
package com.alvador.fengniao.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.belsano.helper.NBUtils;
import com.belsano.main.BELSANO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the activity's lifecycle to the channel SDK and tells the game the platform facts.
 */
public class PoolSdkHelper {

	/** The channel id, device id and app version as a small JSON. */
	public static String getPlatformInfo(Context context) {
		JSONObject info = new JSONObject();
		// If a put throws, the keys put before it are still returned and the later ones are
		// missing.
		try {
			info.put("channelId", NBUtils.getCHID(context));
			info.put("deviceId", NBUtils.getDeviceUDID(context));
			info.put("appVersion", NBUtils.getVersion(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info.toString();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		BELSANO.getInstance().onActivityResult(requestCode, resultCode, intent);
	}

	public static void onStart() {
		BELSANO.getInstance().onStart();
	}

	public static void onRestart() {
		BELSANO.getInstance().onRestart();
	}

	public static void onStop() {
		BELSANO.getInstance().onStop();
	}

	public static void onPause() {
		BELSANO.getInstance().onPause();
	}

	public static void onResume() {
		BELSANO.getInstance().onResume();
	}

	public static void onDestroy() {
		// The SDK side names this method onDestory, so the activity's onDestroy maps onto it.
		BELSANO.getInstance().onDestory();
	}

	public static void onNewIntent(Intent intent) {
		BELSANO.getInstance().onNewIntent(intent);
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		BELSANO.getInstance().onConfigurationChanged(newConfig);
	}
}
