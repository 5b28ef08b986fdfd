package com.alvador.ro;

import android.app.Activity;

import com.belsano.helper.NBResult;
import com.belsano.main.BELSANO;

import java.util.Map;

import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.browser.ConchJNI;

import org.json.JSONObject;

/**
 * Joins the game engine and the channel SDK: starts the SDK, takes the game's login to it and
 * hands every SDK result to the game's JS.
 */
public class RuntimeProxy implements IPluginRuntimeProxy, NBResult {

	private final Activity mActivity;
	private boolean mHasCallLogin = false;

	public RuntimeProxy(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void Init() {
		BELSANO.getInstance().init(mActivity, this);
	}

	@Override
	public void Login() {
		mHasCallLogin = true;
		BELSANO.getInstance().login();
	}

	@Override
	public boolean getHasCallLogin() {
		return mHasCallLogin;
	}

	@Override
	public void onResult(int code, Map<String, String> result) {
		ConchJNI.RunJS("Hummingbird.SDKMgr.getInstance().onResult(" + code + "," + new JSONObject(result) + ");");
	}
}
