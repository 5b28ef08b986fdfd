/*
 * Drives BELSANO.pay on both branches. On the YSDK branch, a recharge answer from YSDKApi leads to
 * a charge and delivery through the server. On the Faceoff branch, a web cashier is shown in a
 * WebView dialog. The game receives 300 on delivery and 301 on failure, and an expired session
 * logs out with 400. Order ids not yet delivered wait in the "mOrderId" preference set until a
 * later login replays them.
 */
package com.belsano.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.belsano.helper.NBPayInfo;
import com.belsano.manifest.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayRet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends SdkTestBase {

	/**
	 * ret 0 with payState 0: the recharge ran and was paid.
	 */
	private static final PayRet PAID = new PayRet(0, 0, 0);

	/**
	 * Undelivered order ids, read from the "mOrderId" preference set; the set is empty when none
	 * were saved.
	 */
	private Set<String> pending() {
		return SharedPreferUtil.getSharedValue(activity, "mOrderId", new HashSet<String>());
	}

	/** Pays on the YSDK branch and waits for the game's answer. */
	private void payYsdk(String cpOrderId, int amount, PayRet answer, int code) {
		// Counting beforehand lets the wait detect a new result even if that code was already sent
		// earlier.
		int before = count(code);
		YSDKApi.nextPay = answer;
		BELSANO.getInstance().pay(new NBPayInfo(cpOrderId, amount, "钻石"));
		await(() -> count(code) > before);
	}

	@Test
	public void guardsAnswerWithAToastOnly() {
		launch(true);
		// Paying before login, or while a cashier is open, only shows a toast. codes() staying at
		// 100 and 200 shows no pay result is sent.
		BELSANO.getInstance().pay(new NBPayInfo("cp1", 600, "钻石"));
		assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());

		loginFaceoff("alice", "pw1");
		cashier("cp1");
		BELSANO.getInstance().pay(new NBPayInfo("cp2", 600, "钻石"));
		assertEquals("支付正在进行", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(100, 200), codes());
	}

	@Test
	public void ysdkPaidOrderIsRechargedAndDelivered() throws Exception {
		launch(false);
		loginQQ("qq-1");
		NBPayInfo order = new NBPayInfo("cp1", 650, "钻石");
		YSDKApi.nextPay = PAID;
		BELSANO.getInstance().pay(order);
		await(() -> count(300) == 1);

		// The order's sdkExtra holds the QQ pay key from loginQQ ("pay-" plus the open id) and the
		// fixed zone id.
		JSONObject extra = new JSONObject(order.getSdkExtra());
		assertEquals("pay-qq-1 " + ConstSDK.ZONE_ID, extra.getString("qq_openkey") + " " + extra.getString("qq_zoneid"));
		assertEquals("65", YSDKApi.lastRechargeValue); // 650 fen at PAY_RATE 10
		// The resource data passed to recharge starts with the PNG signature bytes.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(YSDKApi.lastRechargeResData, 4));
		assertEquals("cp1", result(300).getString("cpOrderId"));
		assertTrue(pending().isEmpty());
		assertFalse(NB.getInstance().isPaying());
	}

	@Test
	public void ysdkUnpaidFailsAndExpiredSessionLogsOut() {
		launch(false);
		loginQQ("qq-1");
		// A null answer makes YSDKApi reply unpaid (payState 1). The game gets 301, and nothing is
		// kept because nothing was charged.
		payYsdk("cp1", 600, null, 301);
		assertTrue(pending().isEmpty());

		// This failure flag is treated as an expired session: the SDK logs out (400) instead of
		// sending another 301.
		payYsdk("cp2", 600, new PayRet(1, 3100, 0), 400);
		assertEquals(1, count(301));
		assertFalse(NB.getInstance().isLogined());
	}

	@Test
	public void ysdkUndeliveredOrdersRetryOnceThenReplayAtTheNextLogin() throws Exception {
		launch(false);
		loginQQ("qq-1");
		// With the goods endpoint failing, each paid order is charged but never delivered.
		server.down = "/pf/qq/goods";
		for (int n = 1; n <= 2; n++) {
			final int order = n;
			YSDKApi.nextPay = PAID;
			BELSANO.getInstance().pay(new NBPayInfo("cp" + order, 600, "钻石"));
			await(() -> logs("BELSANO").stream().filter(line -> line.startsWith("扣款失败")).count() == 2 * order - 1);
			assertEquals(order - 1, count(301));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			await(() -> count(301) == order);
		}
		Set<String> undelivered = pending();
		assertEquals(2, undelivered.size());

		// Once the server works again, the next login replays both pending orders: two 300s, an
		// emptied set, and the server records each delivery.
		server.down = null;
		BELSANO.getInstance().logout();
		loginQQ("qq-1");
		await(() -> count(300) == 2);
		assertTrue(pending().isEmpty());
		for (String sdkOrderId : undelivered) {
			assertTrue(server.delivered(sdkOrderId));
		}
	}

	@Test
	public void refusedOrderFails() {
		launch(false);
		loginQQ("qq-1");
		// An amount of 0 makes order creation fail: a toast, a 301, and the paying flag is
		// cleared.
		payYsdk("cp1", 0, PAID, 301);
		assertEquals("订单创建失败，请稍候再试.", ShadowToast.getTextOfLatestToast());
		assertFalse(NB.getInstance().isPaying());
	}

	/** Pays on the Faceoff branch: the web cashier that NB shows. */
	private Dialog cashier(String cpOrderId) {
		BELSANO.getInstance().pay(new NBPayInfo(cpOrderId, 600, "钻石"));
		// The cashier dialog appears only after the order is created on another thread, hence the
		// wait.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nbpay_webview) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Lets the cashier page end on the address the NB stand-in sends it to. */
	private static void finishPage(Dialog cashier) throws Exception {
		WebView page = cashier.findViewById(R.id.nbpay_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// Sends the page's last URL to the local server named by the nb.server property and reads
		// the redirect target without following it. The page's WebViewClient must then intercept
		// that address.
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace("https://api.example",
				System.getProperty("nb.server"))).openConnection();
		conn.setInstanceFollowRedirects(false);
		String resultAddress = conn.getHeaderField("Location");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, resultAddress));
	}

	@Test
	public void faceoffCashierPaidReachesTheGameAs300() throws Exception {
		launch(true);
		loginFaceoff("alice", "pw1");
		Dialog cashier = cashier("cp1");
		String url = shadowOf((WebView) cashier.findViewById(R.id.nbpay_webview)).getLastLoadedUrl();
		// The order id sits between the last slash and the query string; marking it paid on the
		// server makes the result page report success.
		assertTrue(url.startsWith("https://api.example/pf/alipay-new/o"));
		server.paid(url.substring(url.lastIndexOf('/') + 1, url.indexOf('?')));
		finishPage(cashier);
		// The paid result closes the cashier, sends 300 with the game's order id and clears the
		// paying flag.
		assertFalse(cashier.isShowing());
		assertEquals("cp1", result(300).getString("cpOrderId"));
		assertFalse(NB.getInstance().isPaying());
	}

	@Test
	public void faceoffCashierUnpaidOrClosedTellsTheGameNothing() throws Exception {
		launch(true);
		loginFaceoff("alice", "pw1");
		Dialog unpaid = cashier("cp1");
		// An unpaid result and the close button both just close the dialog and clear the paying
		// flag, sending nothing to the game.
		finishPage(unpaid);
		assertFalse(unpaid.isShowing());
		Dialog closed = cashier("cp2");
		closed.findViewById(R.id.nbpay_webview_close).performClick();
		assertFalse(closed.isShowing());
		assertFalse(NB.getInstance().isPaying());
		assertEquals(Arrays.asList(100, 200), codes());
	}
}
