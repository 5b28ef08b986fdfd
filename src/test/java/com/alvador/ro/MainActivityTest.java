/*
 * Robolectric tests that drive the activity through SdkTestBase. Each test calls launch, then
 * checks the window flags, the engine's URL and state, the codes the SDK reported, the JS sent to
 * the game, idle dimming, the update-check paths or lifecycle forwarding. launch(true) takes the
 * Faceoff login path; launch(false) takes the other branch, whose calls show up in the YSDKApi
 * log.
 */
package com.alvador.ro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alvador.fengniao.sdk.framework.PoolSdkHelper;
import com.belsano.main.SdkTestBase;

import java.net.URLEncoder;
import java.time.Duration;

import layaair.game.Market.GameEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends SdkTestBase {

	@Test
	public void startShowsTheEngineWithTheSdkStarted() throws Exception {
		launch(true);
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		int flags = window.getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		GameEngine engine = GameEngine.getInstance();
		assertTrue(engine.getRuntimeProxy() instanceof RuntimeProxy);
		// The URL embeds getPlatformInfo, URL-encoded, as ro_params, so the expected value is
		// built from the same call instead of a fixed string.
		assertEquals("https://cdn.example/channel/cm/index.html?native=1&versionType=2&ro_params="
				+ URLEncoder.encode(PoolSdkHelper.getPlatformInfo(activity), "utf-8") + "&appver=1.0&channelId=cm3015",
				engine.getOption("gameUrl"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(engine.game_plugin_get_view(), content.getChildAt(0));
		assertEquals("resumed", engine.getState());
		// the SDK was started with the proxy as the game's listener
		assertEquals(100, (int) codes().get(0));
	}

	@Test
	public void sdkResultsReachTheGameAsJs() throws Exception {
		launch(true);
		// The first JS line carries code 100 and the result map as JSON, in the form
		// RuntimeProxy.onResult builds.
		assertEquals("Hummingbird.SDKMgr.getInstance().onResult(100,{\"pfid\":\"3015\"});", logs("ConchJNI").get(0));
	}

	@Test
	public void initFailureReachesTheGame() {
		// With server.down set to "/", every game check fails, so gameCheck runs through all its
		// retries before reporting 101.
		server.down = "/";
		launch(true);
		assertEquals(101, (int) codes().get(0));
		// Each failed try writes one NB log line from gameCheck's onFailed, so three lines mean
		// three posts.
		assertEquals(3, logs("NB").size()); // GAME_CHECK_MAX_FAILED_NUM tries
	}

	@Test
	public void gameLoginGoesThroughTheProxyAndPauseIsToldToTheGame() {
		launch(true);
		controller.pause().resume();
		// Before any login, pausing tells the game nothing.
		assertFalse(logs("ConchJNI").contains("Hummingbird.WindowMgr.getInstance().onPause();"));

		GameEngine.getInstance().getRuntimeProxy().Login();
		assertTrue(GameEngine.getInstance().getRuntimeProxy().getHasCallLogin());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing()); // the Faceoff login
		controller.pause();
		// After Login, a pause reaches the game as WindowMgr onPause JS, and the matching onResume
		// JS appears only once the activity resumes.
		assertTrue(logs("ConchJNI").contains("Hummingbird.WindowMgr.getInstance().onPause();"));
		assertFalse(logs("ConchJNI").contains("Hummingbird.WindowMgr.getInstance().onResume();"));
		controller.resume();
		assertTrue(logs("ConchJNI").contains("Hummingbird.WindowMgr.getInstance().onResume();"));
	}

	@Test
	public void idleDimsAndTheNextTouchOnlyWakes() {
		launch(true);
		float bright = activity.getWindow().getAttributes().screenBrightness;
		// One ACTION_DOWN at (1,1) starts the idle timer, and three idle minutes on the main
		// looper let it fire.
		MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
		activity.dispatchTouchEvent(touch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// The dimmed brightness is 1/255, the value 1 on a 0 to 255 scale.
		assertEquals(1 / 255.0F, activity.getWindow().getAttributes().screenBrightness, 0.0001F);

		// The first touch after dimming returns false and sets the brightness back to the value
		// read before dimming divided by 255.
		assertFalse(activity.dispatchTouchEvent(touch));
		assertEquals(bright / 255.0F, activity.getWindow().getAttributes().screenBrightness, 0.0001F);

		// the touch re-armed the task; destroying the activity drops it
		controller.pause().stop().destroy();
		// After destroy, the re-armed task must not dim again, so the brightness stays where the
		// wake left it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(bright / 255.0F, activity.getWindow().getAttributes().screenBrightness, 0.0001F);
	}

	@Test
	public void updateCheckWithNetworkStartsTheEngineAgain() {
		launch(true);
		GameEngine first = GameEngine.getInstance();
		// With a network present, the update-check result replaces the engine with a new instance
		// in the inited state.
		activity.onActivityResult(MainActivity.AR_CHECK_UPDATE, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, GameEngine.getInstance());
		assertEquals("inited", GameEngine.getInstance().getState());
	}

	@Test
	public void updateCheckWithoutNetworkAsksForSettingsOrFinishes() {
		launch(true);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, the same result shows the connection-failed dialog instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.onActivityResult(MainActivity.AR_CHECK_UPDATE, 0, null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("连接失败，请检查网络或与开发商联系", shadowOf(dialog).getTitle());

		// The positive button opens wireless settings for a result; the negative one finishes the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesYsdkOnlyOnItsBranch() {
		launch(false);
		controller.pause().resume();
		// The request code is passed on as given and appears in the log as onActivityResult 7.
		activity.onActivityResult(7, 0, null);
		controller.pause().stop().restart().destroy();
		assertEquals("destroyed", GameEngine.getInstance().getState());
		// The exact list shows each lifecycle step forwarded once and in order, after onCreate and
		// handleIntent.
		assertEquals(java.util.Arrays.asList("onCreate", "handleIntent", "onPause", "onResume", "onActivityResult 7",
				"onPause", "onStop", "onRestart", "onDestroy"), logs("YSDKApi"));
	}
}
