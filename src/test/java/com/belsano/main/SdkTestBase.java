package com.belsano.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.alvador.ro.MainActivity;
import com.belsano.helper.NBLoading;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import layaair.game.Market.GameEngine;
import layaair.game.config.config;
import nbserver.NBServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts from a clean SDK (the static state of the SDK and the stand-ins as it was at
 * first load) and a new NB server stand-in, and launches MainActivity as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	private static final Class<?>[] STATEFUL = {BELSANO.class, NB.class, Faceoff.class, NBLoading.class,
			GameEngine.class, config.class, YSDKApi.class, UserApi.class, Unicorn.class};
	private static final String RESULT_JS = "Hummingbird.SDKMgr.getInstance().onResult(";
	private static Map<Field, Object> sInitial;

	protected NBServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void cleanStart() throws Exception {
		if (sInitial == null) {
			sInitial = new HashMap<Field, Object>();
			for (Class<?> c : STATEFUL) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						sInitial.put(f, f.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : sInitial.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		server = NBServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Launches the app and waits for the SDK's init result. */
	protected void launch(boolean faceoff) {
		server.faceoff = faceoff;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		await(() -> !codes().isEmpty());
	}

	/** Logs in through the Faceoff dialog and waits for the game's 200. */
	protected void loginFaceoff(String username, String password) {
		submitFaceoff(faceoffDialog(), username, password);
		await(() -> count(200) > 0 && !NB.getInstance().getLastUsername().isEmpty());
	}

	/** The game's login() on the Faceoff branch: the dialog it shows. */
	protected static Dialog faceoffDialog() {
		BELSANO.getInstance().login();
		return ShadowDialog.getLatestDialog();
	}

	/** Fills in the Faceoff dialog and presses 立即登录. */
	protected static void submitFaceoff(Dialog dialog, String username, String password) {
		((EditText) dialog.findViewById(R.id.faceoff_u)).setText(username);
		((EditText) dialog.findViewById(R.id.faceoff_p)).setText(password);
		dialog.findViewById(R.id.faceoff_l).performClick();
	}

	/** The game's login() on the YSDK branch, answered by a QQ sign-in with this open id. */
	protected static void loginQQ(String openId) {
		int before = count(200);
		YSDKApi.nextLogin = new UserLoginRet(0, ePlatform.QQ.val(), openId, "access-" + openId, "pay-" + openId);
		BELSANO.getInstance().login();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_qq_login).performClick();
		await(() -> count(200) > before);
	}

	protected static int count(int code) {
		return Collections.frequency(codes(), code);
	}

	/** Runs the main looper until the condition holds (the NB stand-in answers on other threads). */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The messages logged under a tag. */
	protected static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The result codes the game's JS was handed, in order. */
	protected static List<Integer> codes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (String js : logs("ConchJNI")) {
			if (js.startsWith(RESULT_JS)) {
				codes.add(Integer.valueOf(js.substring(RESULT_JS.length(), js.indexOf(','))));
			}
		}
		return codes;
	}

	/** The map of the last result with this code that the game's JS was handed. */
	protected static JSONObject result(int code) throws Exception {
		String prefix = RESULT_JS + code + ",";
		String last = null;
		for (String js : logs("ConchJNI")) {
			if (js.startsWith(prefix)) {
				last = js;
			}
		}
		return new JSONObject(last.substring(prefix.length(), last.length() - 2));
	}
}
