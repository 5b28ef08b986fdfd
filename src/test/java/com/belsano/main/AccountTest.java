/*
 * Drives the SDK's account flows through the BELSANO singleton: init, Faceoff and YSDK sign-in,
 * logout, switch and exit, server and role reports, phone binding, browser pages and customer
 * service. Each test first calls launch, which resets static state and waits for the init result.
 * Assertions read the result codes and JSON maps handed to the game's JS through count, result and
 * codes. The listener field is a second channel: it records what a Java NBResult receives when
 * init is called again.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends SdkTestBase {

	/**
	 * Filled only by listener, as "code result" strings, in call order.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final NBResult listener = (code, result) -> heard.add(code + " " + result);

	@Test
	public void repeatInitAnswersTheNewListener() {
		launch(true);
		// launch has already delivered 100 to the JS. This second init answers the new listener
		// with the same pfid map, and count(100) staying 1 shows the JS is not told again.
		BELSANO.getInstance().init(activity, listener);
		assertEquals("[100 {pfid=3015}]", heard.toString());
		assertEquals(1, count(100));
	}

	@Test
	public void faceoffLoginSavesTheUserAndRemembersEachAccount() throws Exception {
		launch(true);
		// The capitalised name with a trailing space is saved as "alice", so the username is
		// trimmed and lower-cased before it is stored.
		loginFaceoff("Alice ", "pw1");
		JSONObject alice = result(200);
		assertEquals(NB.getInstance().getPFUid(), alice.getString("pfUid"));
		assertEquals(NB.getInstance().getNBToken(), alice.getString("pfToken"));
		assertEquals("alice", NB.getInstance().getLastUsername());
		assertEquals("pw1", NB.getInstance().getPassword("alice"));

		// Logging in while already logged in only shows a toast and repeats the same 200 map,
		// which makes count(200) 2. The await for 3 below depends on this.
		BELSANO.getInstance().login();
		assertEquals("帐号已登录", ShadowToast.getTextOfLatestToast());
		assertEquals(alice.toString(), result(200).toString());

		BELSANO.getInstance().logout();
		// After logout the dialog is pre-filled with the last username and that account's saved
		// password.
		Dialog dialog = faceoffDialog();
		assertEquals("alice", ((EditText) dialog.findViewById(R.id.faceoff_u)).getText().toString());
		assertEquals("pw1", ((EditText) dialog.findViewById(R.id.faceoff_p)).getText().toString());
		submitFaceoff(dialog, "bob", "pw2");
		await(() -> count(200) == 3);
		assertFalse(dialog.isShowing());
		// bob gets a new pfUid and becomes the last username, while alice's saved password is
		// kept, so each account is remembered on its own.
		assertFalse(alice.getString("pfUid").equals(result(200).getString("pfUid")));
		assertEquals("bob", NB.getInstance().getLastUsername());
		assertEquals("pw1", NB.getInstance().getPassword("alice"));
	}

	@Test
	public void faceoffWrongPasswordShowsTheServersMessageAndDropsAStaleSavedOne() {
		launch(true);
		loginFaceoff("alice", "pw1");
		BELSANO.getInstance().logout();
		// Saving a password that differs from both typed ones shows which typed value can clear
		// it.
		NB.getInstance().saveUserAndPwd("alice", "stale");

		Dialog dialog = faceoffDialog();
		submitFaceoff(dialog, "alice", "typo");
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected password that differs from the saved one leaves the saved one alone.
		assertEquals("stale", NB.getInstance().getPassword("alice"));

		ShadowToast.reset();
		submitFaceoff(dialog, "alice", "stale");
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// When the typed password equals the saved one and the server rejects it, the saved
		// password is cleared to "". The dialog stays open and no second 200 is sent.
		assertEquals("", NB.getInstance().getPassword("alice"));
		assertTrue(dialog.isShowing());
		assertEquals(1, count(200));
	}

	@Test
	public void faceoffLoginWithoutServerSays999() {
		launch(true);
		// With every request failing, the login toast carries code 999 and the game gets no 200.
		server.down = "/";
		submitFaceoff(faceoffDialog(), "alice", "pw1");
		await(() -> "登录失败，请稍候再试(999)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(200));
	}

	@Test
	public void faceoffForgotPasswordOpensTheFindPasswordPage() {
		launch(true);
		loginFaceoff("alice", "pw1");
		BELSANO.getInstance().logout();
		// The faceoff_e view starts an ACTION_VIEW intent for the find-password page, with the
		// last username in the query.
		faceoffDialog().findViewById(R.id.faceoff_e).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://api.example/passport/findpass?u=alice"));
		assertFalse(intent.getDataString().contains("pw1")); // the saved password stays off the URL
	}

	@Test
	public void ysdkLoginReports200OnceAndSameOpenIdOnlyRefreshes() throws Exception {
		// launch(false) selects the YSDK branch: login shows a QQ/WeChat choice dialog.
		launch(false);
		loginQQ("qq-1");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(NB.getInstance().getPFUid(), result(200).getString("pfUid"));

		// autoLogin replays the stored record with the same open id. count(200) staying 1 shows it
		// refreshes the session without reporting a new login.
		UserApi.getInstance().autoLogin();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, count(200));
	}

	@Test
	public void ysdkNotInstalledFailsAndOtherFailuresAskAgain() {
		launch(false);
		// No nextLogin is set, so the QQ and WeChat buttons get the "not installed" flags 1004 and
		// 2000. Each answer shows its own toast and sends one 201.
		BELSANO.getInstance().login();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.btn_qq_login).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("请安装手机QQ后重试登录", ShadowToast.getTextOfLatestToast());
		choice.findViewById(R.id.btn_wx_login).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("请安装微信App后重试登录", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(201));

		// Any other failure flag leaves the choice dialog open to try again and sends no further
		// 201.
		YSDKApi.nextLogin = new UserLoginRet(3000, 0, "", "", "");
		choice.findViewById(R.id.btn_qq_login).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(choice.isShowing());
		assertEquals(2, count(201));
	}

	@Test
	public void ysdkLoginWithoutAnswerFailsAfter30Seconds() throws Exception {
		launch(false);
		// With loginAnswers false, YSDKApi.login never calls back, so only the SDK's own timeout
		// can end the attempt.
		YSDKApi.loginAnswers = false;
		BELSANO.getInstance().login();
		long start = System.currentTimeMillis();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_qq_login).performClick();
		// Polls the real clock every 100 ms. The 201 must come no sooner than 30 s after the
		// click, and the test fails after 40 s.
		while (count(201) == 0) {
			assertTrue(System.currentTimeMillis() - start < 40000);
			Thread.sleep(100);
		}
		assertTrue(System.currentTimeMillis() - start >= 30000);
	}

	@Test
	public void serverAndRoleAreKeptAndReported() {
		launch(true);
		loginFaceoff("alice", "pw1");
		Map<String, String> role = new HashMap<String, String>();
		role.put("serverId", "s1");
		role.put("serverName", "一服");
		role.put("roleId", "r1");
		role.put("roleName", "Hero");
		role.put("roleLevel", "3");
		role.put("roleCreateTime", "1700000000");
		// ENTER_GAME sends the role to the server, which receives snake_case keys such as
		// role_name.
		BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, role);
		await(() -> server.serverRole() != null);
		assertEquals("Hero", server.serverRole().get("role_name"));

		Map<String, String> levelUp = new HashMap<String, String>();
		levelUp.put("roleLevel", "4");
		// LEVEL_UP carries only roleLevel, yet NB keeps the earlier server and role fields. The
		// report still names server s1, so the missing fields are filled from what was kept.
		BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.LEVEL_UP, levelUp);
		NB nb = NB.getInstance();
		assertEquals("s1 一服 r1 Hero 4 1700000000", nb.getServerId() + " " + nb.getServerName() + " " + nb.getRoleId()
				+ " " + nb.getRoleName() + " " + nb.getRoleLevel() + " " + nb.getRoleCreateTime());
		await(() -> "4".equals(server.serverRole().get("role_level")));
		assertEquals("LEVEL_UP s1", server.serverRole().get("type") + " " + server.serverRole().get("server_id"));
	}

	@Test
	public void logoutReportsTheEndedSessionThenSwitchLogsInAgainAndExit() throws Exception {
		launch(true);
		loginFaceoff("alice", "pw1");
		JSONObject session = result(200);
		BELSANO.getInstance().logout();
		// Logout sends 400 with the same map as the session's 200 and clears the logged-in flag.
		assertEquals(session.toString(), result(400).toString());
		assertFalse(NB.getInstance().isLogined());

		// switchAccount sends another 400 even when already logged out, then shows the Faceoff
		// dialog again.
		BELSANO.getInstance().switchAccount();
		assertEquals(2, count(400));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.faceoff_u) != null);

		// exit's result, 500, is the last code the game receives.
		BELSANO.getInstance().exit();
		assertEquals(500, (int) codes().get(codes().size() - 1));
	}

	@Test
	public void ysdkLogoutLogsOutOfYsdkSoTheSameOpenIdLogsInAgain() {
		launch(false);
		loginQQ("qq-1");
		BELSANO.getInstance().logout();
		// The SDK's logout also calls YSDKApi.logout, which clears the stored record (flag -1).
		// Signing in with the same open id then counts as a new login and sends a second 200.
		assertTrue(logs("YSDKApi").contains("logout"));
		assertEquals(-1, UserApi.getInstance().getLoginRecord().flag);
		loginQQ("qq-1");
		assertEquals(2, count(200));
	}

	@Test
	public void forumAndUserCenterOpenInTheBrowser() {
		launch(true);
		// Both pages open as view intents on the API base URL.
		BELSANO.getInstance().openForum();
		assertEquals("https://api.example/forum", shadowOf(activity).getNextStartedActivity().getDataString());
		BELSANO.getInstance().openUserCenter();
		assertEquals("https://api.example/user/center", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void bindPhoneShowsTheBindPageOnlyWhenLoggedIn() {
		launch(true);
		// Before login bindPhone does nothing visible to the game: no 307.
		BELSANO.getInstance().bindPhone();
		assertEquals(0, count(307));

		loginFaceoff("alice", "pw1");
		BELSANO.getInstance().bindPhone();
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.nbbindphone_webview);
		// After login the bind page loads with the uid and token in the query, and 307 is sent
		// once.
		assertEquals("https://api.example/bonusmission/index?uid=" + NB.getInstance().getPFUid() + "&token="
				+ NB.getInstance().getNBToken(), shadowOf(page).getLastLoadedUrl());
		assertEquals(1, count(307));
	}

	@Test
	public void bindMobileUsesTheIssuedCode() {
		launch(true);
		loginFaceoff("alice", "pw1");
		String uid = NB.getInstance().getPFUid();
		String token = NB.getInstance().getNBToken();
		// Before any binding, the check answers 407, and a three-digit number gets 404 from
		// getAuthCode.
		BELSANO.getInstance().bindMobileCheck(uid, token);
		BELSANO.getInstance().getAuthCode("123", uid);
		await(() -> count(407) == 1 && count(404) == 1);

		BELSANO.getInstance().getAuthCode("13800000000", uid);
		await(() -> count(405) == 1);
		// Picks a code sure to differ from the issued one: "1" if the issued code is "000000",
		// else "000000". This wrong code must yield 403.
		BELSANO.getInstance().bindMobile("13800000000", uid, "000000".equals(server.codeFor("13800000000")) ? "1" : "000000");
		await(() -> count(403) == 1);
		// The issued code yields 402, and the check that follows now answers 406 instead of 407.
		BELSANO.getInstance().bindMobile("13800000000", uid, server.codeFor("13800000000"));
		await(() -> count(402) == 1);
		BELSANO.getInstance().bindMobileCheck(uid, token);
		await(() -> count(406) == 1);
	}

	@Test
	public void customerServiceStartsWithTheKeyAndOpensFromANotifyOrTheGame() {
		launch(true);
		// The customer service key is built from the pfid 3015 returned by init.
		assertEquals("kefu-3015", Unicorn.appKey);

		// An intent carrying the Unicorn notify extra opens the service, and the extra is then
		// removed from the activity's intent.
		controller.newIntent(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "x"));
		assertTrue(Unicorn.openedSource != null);
		assertFalse(activity.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN"));

		loginFaceoff("alice", "pw1");
		// The product card sent to service staff carries title RO1.0, an empty game_id and the
		// logged-in uid.
		BELSANO.getInstance().QiYuonClick();
		assertEquals("RO1.0|game_id:|uid:" + NB.getInstance().getPFUid(), Unicorn.openedSource.productDetail.title + "|"
				+ Unicorn.openedSource.productDetail.desc + "|" + Unicorn.openedSource.productDetail.note);
	}
}
