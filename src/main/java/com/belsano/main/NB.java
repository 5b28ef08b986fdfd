/*
 * Singleton that talks to the NB account server for the BELSANO layer and holds the session that
 * server grants. initBefore stores the activity and runs the game check, whose answer fills the
 * portal URLs and the Faceoff flag. initAfter then sets the ready flag that loginBefore checks.
 * loginAfter stores the uid and token, which pay, the cashier URL and submitServerAndRole reuse
 * until logout clears them. Every request goes through NBHTTP, so each response callback runs on
 * the main thread before it reaches the caller's NBResult.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The NB account server's side of the SDK: game check, account session, server and role,
 * orders and the web cashier, phone binding, and the saved Faceoff users.
 */
class NB {

	private static final String TAG = "NB";

	/**
	 * The last username is one entry, and each password is stored under SP_PASSWORD followed by
	 * the username, e.g. nb_password_player1.
	 */
	private static final String SP_LAST_USERNAME = "nb_last_username";
	private static final String SP_PASSWORD = "nb_password_";

	private static NB sInstance;

	private Activity mActivity;
	/**
	 * Set only by initAfter; until then loginBefore answers LOGIN_FAILED.
	 */
	private boolean mInited = false;
	/**
	 * Taken from the game check's faceoff field; it picks the Faceoff start code and decides
	 * whether pay opens the web cashier.
	 */
	private boolean mFaceoff = false;
	/**
	 * True from the start of pay until the order fails, or, on Faceoff, until the cashier closes;
	 * without Faceoff it clears as soon as the order is created.
	 */
	private boolean mPaying = false;
	private String mPFid = "";
	private String mKefuAppkey = "";
	private String mForumUrl = "";
	private String mUserCenterUrl = "";
	/**
	 * Empty means logged out: isLogined tests only this uid, and logout empties it together with
	 * the token.
	 */
	private String mPFUid = "";
	private String mNBToken = "";
	/**
	 * The last server and role the game submitted; pay sends the server id and role id with each
	 * order.
	 */
	private String mServerId = "";
	private String mServerName = "";
	private String mRoleId = "";
	private String mRoleName = "";
	private String mRoleLevel = "";
	private String mRoleCreateTime = "";

	private NB() {

	}

	protected static synchronized NB getInstance() {
		if (sInstance == null) {
			sInstance = new NB();
		}
		return sInstance;
	}

	/**
	 * Asks the game check, up to GAME_CHECK_MAX_FAILED_NUM times: 102 for YSDK, 103 for Faceoff,
	 * 101 when every try failed.
	 */
	protected void initBefore(Activity activity, NBResult callback) {
		mActivity = activity;
		NBLoading.getInstance().init(activity);
		// Tries count from 1, so the check is posted at most GAME_CHECK_MAX_FAILED_NUM times in
		// total.
		gameCheck(callback, 1);
	}

	/**
	 * Posts one game check and, on failure, calls itself with tries + 1 from inside the callback,
	 * so retries run one after another. Each retry builds fresh common params and therefore a
	 * fresh time stamp.
	 */
	private void gameCheck(final NBResult callback, final int tries) {
		NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, NBHTTP.getCommonReqParams(new HashMap<String, String>()), new NBHTTPResult() {

			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// A code-0 answer without a data object is handled as a failed try, so it also
				// counts toward the retry limit.
				if (data == null) {
					onFailed(result);
					return;
				}
				mPFid = data.optString("pfid");
				mKefuAppkey = data.optString("kefu_appkey");
				mForumUrl = data.optString("forum_url");
				mUserCenterUrl = data.optString("user_center_url");
				mFaceoff = data.optBoolean("faceoff");
				// The platform fields are stored before the callback, so code that reacts to the
				// start code already sees them.
				callback.onResult(mFaceoff ? NBResult.INIT_STARTFACEOFF : NBResult.INIT_START, NBResult.DEFAULT_RESULT);
			}

			@Override
			public void onFailed(JSONObject result) {
				NBUtils.log(TAG, "game check failed(" + tries + "):" + result);
				// E.g. with a limit of 3, tries 1 and 2 post again and try 3 reports INIT_FAILED.
				if (tries < ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
					gameCheck(callback, tries + 1);
				} else {
					callback.onResult(NBResult.INIT_FAILED, NBResult.DEFAULT_RESULT);
				}
			}
		});
	}

	/**
	 * Sets the ready flag that loginBefore checks, then reports INIT_SUCCESS; nothing here looks
	 * at the game check result.
	 */
	protected void initAfter(NBResult callback) {
		mInited = true;
		callback.onResult(NBResult.INIT_SUCCESS, NBResult.DEFAULT_RESULT);
	}

	protected boolean isInited() {
		return mInited;
	}

	protected String getPFid() {
		return mPFid;
	}

	/**
	 * Being logged in means an NB uid is held; the token is not checked.
	 */
	protected boolean isLogined() {
		return !mPFUid.isEmpty();
	}

	protected String getPFUid() {
		return mPFUid;
	}

	protected String getNBToken() {
		return mNBToken;
	}

	protected String getKefuAppkey() {
		return mKefuAppkey;
	}

	protected void loginBefore(NBResult callback) {
		// Answers synchronously: LOGIN_START lets the platform login go ahead, and LOGIN_FAILED
		// comes back if initAfter has not run yet.
		callback.onResult(mInited ? NBResult.LOGIN_START : NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
	}

	/** Turns the platform's openid (and Faceoff's token) into an NB session: 200 with uid and token. */
	protected void loginAfter(Map<String, String> pfParams, final NBResult callback) {
		// getCommonReqParams copies pfParams before adding its keys, so the caller's map is left
		// unchanged.
		NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_USER_LOGIN, NBHTTP.getCommonReqParams(pfParams), new NBHTTPResult() {

			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				if (data == null) {
					onFailed(result);
					return;
				}
				mPFUid = data.optString("uid");
				mNBToken = data.optString("token");
				// The game receives the same uid and token that later requests send.
				Map<String, String> loginResult = new HashMap<String, String>();
				loginResult.put("uid", mPFUid);
				loginResult.put("token", mNBToken);
				callback.onResult(NBResult.LOGIN_SUCCESS, loginResult);
			}

			@Override
			public void onFailed(JSONObject result) {
				// A failed login leaves any earlier uid and token in place.
				callback.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
			}
		});
	}

	protected void logout() {
		// Only the local session is cleared: no request is sent, and the stored server and role
		// are kept.
		mPFUid = "";
		mNBToken = "";
	}

	protected void exit() {
		NBUtils.log(TAG, "exit");
	}

	/** Keeps the server and role the game names (a key it leaves out keeps its value) and reports them. */
	protected void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> extra) {
		// E.g. a LEVEL_UP whose extra holds only roleLevel=12 keeps the stored server and role ids
		// and sends them again with the new level.
		mServerId = pick(extra, "serverId", mServerId);
		mServerName = pick(extra, "serverName", mServerName);
		mRoleId = pick(extra, "roleId", mRoleId);
		mRoleName = pick(extra, "roleName", mRoleName);
		mRoleLevel = pick(extra, "roleLevel", mRoleLevel);
		mRoleCreateTime = pick(extra, "roleCreateTime", mRoleCreateTime);

		Map<String, String> params = new HashMap<String, String>();
		params.put("type", submitType.name());
		params.put("uid", mPFUid);
		params.put("server_id", mServerId);
		params.put("server_name", mServerName);
		params.put("role_id", mRoleId);
		params.put("role_name", mRoleName);
		params.put("role_level", mRoleLevel);
		params.put("role_create_time", mRoleCreateTime);
		// This goes to EVENT_HOST rather than API_HOST; a failure is only logged, and the game is
		// told nothing either way.
		NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_SERVER_ROLE_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {

			@Override
			public void onSuccess(JSONObject result) {
			}

			@Override
			public void onFailed(JSONObject result) {
				NBUtils.log(TAG, "submitServerAndRole failed:" + result);
			}
		});
	}

	/**
	 * Only a missing or null value keeps the old one, and an empty string replaces it; extra
	 * itself must not be null.
	 */
	private static String pick(Map<String, String> extra, String key, String old) {
		String value = extra.get(key);
		return value == null ? old : value;
	}

	protected String getServerId() {
		return mServerId;
	}

	protected String getServerName() {
		return mServerName;
	}

	protected String getRoleId() {
		return mRoleId;
	}

	protected String getRoleName() {
		return mRoleName;
	}

	protected String getRoleLevel() {
		return mRoleLevel;
	}

	protected String getRoleCreateTime() {
		return mRoleCreateTime;
	}

	protected boolean isPaying() {
		return mPaying;
	}

	/**
	 * Creates the order: 302 with sdkOrderId and sdkOrderAmount, or 303. On Faceoff the web cashier
	 * then gives 304 (paid), 305 (failed) or 306 (closed), and the order is in progress until then.
	 */
	protected void pay(NBPayInfo payInfo, final NBResult callback) {
		// Set before the request, so isPaying is already true while the order is being created.
		mPaying = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mPFUid);
		params.put("token", mNBToken);
		params.put("cp_order_id", payInfo.getCpOrderId());
		// The integer amount from NBPayInfo is sent as text, e.g. 600 becomes "600".
		params.put("amount", String.valueOf(payInfo.getAmount()));
		params.put("goods_name", payInfo.getGoodsName());
		params.put("sdk_extra", payInfo.getSdkExtra());
		params.put("server_id", mServerId);
		params.put("role_id", mRoleId);
		NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_PAY_ORDER, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {

			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// Handled like a failed order, which hides the loading dialog, clears mPaying and
				// reports PAY_ORDER_FAILED.
				if (data == null) {
					onFailed(result);
					return;
				}
				NBLoading.getInstance().hide();
				Map<String, String> order = new HashMap<String, String>();
				order.put("sdkOrderId", data.optString("sdk_order_id"));
				order.put("sdkOrderAmount", data.optString("amount"));
				// Without Faceoff the payment is over once the order exists; with Faceoff, mPaying
				// stays true until closeCashier runs.
				mPaying = mFaceoff;
				// The game hears PAY_ORDER_SUCCESS before the cashier opens, and on Faceoff it
				// later gets a second result carrying the same order map.
				callback.onResult(NBResult.PAY_ORDER_SUCCESS, order);
				if (mFaceoff) {
					showCashier(order, callback);
				}
			}

			@Override
			public void onFailed(JSONObject result) {
				NBLoading.getInstance().hide();
				mPaying = false;
				callback.onResult(NBResult.PAY_ORDER_FAILED, NBResult.DEFAULT_RESULT);
			}
		});
	}

	/**
	 * The dialog is non-cancelable, so back does not dismiss it. The only ways out are the result
	 * page and the close button, and both go through closeCashier.
	 */
	private void showCashier(final Map<String, String> order, final NBResult callback) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.nbpay_webview);
		WebView webView = dialog.findViewById(R.id.nbpay_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The cashier ends on its result address, whose status 1 means paid.
				if (!url.contains(ConstNB.API_PAY_ALIPAY_WEB + "result")) {
					// Any other page loads inside the WebView as usual.
					return false;
				}
				// A missing status or any value other than 1, e.g. status=0, is reported as
				// NBPAY_FAILED.
				boolean paid = "1".equals(Uri.parse(url).getQueryParameter("status"));
				closeCashier(dialog, paid ? NBResult.NBPAY_SUCCESS : NBResult.NBPAY_FAILED, order, callback);
				// Returning true stops the WebView from loading the result page itself.
				return true;
			}
		});
		dialog.findViewById(R.id.nbpay_webview_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeCashier(dialog, NBResult.NBPAY_CANCEL, order, callback);
			}
		});
		// The order id is appended to the cashier path, and the session uid and token go in the
		// query.
		webView.loadUrl(ConstNB.API_HOST + ConstNB.API_PAY_ALIPAY_WEB + order.get("sdkOrderId")
				+ "?uid=" + mPFUid + "&token=" + mNBToken);
		dialog.show();
	}

	private void closeCashier(Dialog dialog, int code, Map<String, String> order, NBResult callback) {
		dialog.dismiss();
		// The in-progress flag is cleared before the game is told, so a new pay started from the
		// callback sees isPaying false.
		mPaying = false;
		callback.onResult(code, order);
	}

	protected void openForum() {
		openBrowser(mForumUrl);
	}

	protected void openUserCenter() {
		openBrowser(mUserCenterUrl);
	}

	private void openBrowser(String url) {
		try {
			// An ActivityNotFoundException, e.g. when no app handles the URL, or any other
			// exception is only logged.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			NBUtils.log(TAG, "openBrowser:" + e);
		}
	}

	protected void getAuthCode(String mobile, String uid, NBResult callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("uid", uid);
		// The uid comes from the caller, not from the stored session.
		postForResult(ConstNB.API_BIND_PHONE_GET_CODE, params, NBResult.NB_BIND_PHONE_GET_CODE_SUCCESS,
				NBResult.NB_BIND_PHONE_GET_CODE_FAILED, callback);
	}

	protected void bindMobile(String mobile, String uid, String code, NBResult callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("uid", uid);
		params.put("code", code);
		postForResult(ConstNB.API_BIND_PHONE_NO_VIEW, params, NBResult.NB_BIND_PHONE_SUCCESS,
				NBResult.NB_BIND_PHONE_FAILED, callback);
	}

	protected void bindMobileCheck(String uid, String token, NBResult callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("token", token);
		postForResult(ConstNB.API_BIND_PHONE_CHECK, params, NBResult.NB_BIND_PHONE_CHECK_SUCCESS,
				NBResult.NB_BIND_PHONE_CHECK_FAILED, callback);
	}

	/** Posts to API_HOST + uri and answers successCode or failedCode with the server's msg. */
	private void postForResult(String uri, Map<String, String> params, final int successCode, final int failedCode,
			final NBResult callback) {
		// The uri is relative to API_HOST, e.g. API_BIND_PHONE_CHECK.
		NBHTTP.getInstance().post(ConstNB.API_HOST + uri, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {

			@Override
			public void onSuccess(JSONObject result) {
				answer(successCode, result);
			}

			@Override
			public void onFailed(JSONObject result) {
				answer(failedCode, result);
			}

			// Both outcomes pass the game only the server's msg; a request that got no answer
			// yields an empty msg.
			private void answer(int code, JSONObject result) {
				Map<String, String> answer = new HashMap<String, String>();
				answer.put("msg", result.optString("msg"));
				callback.onResult(code, answer);
			}
		});
	}

	protected String getLastUsername() {
		// Reads go through the activity given to initBefore, so these preference calls need
		// initBefore to have run.
		return SharedPreferUtil.getSharedValue(mActivity, SP_LAST_USERNAME, "");
	}

	protected String getPassword(String username) {
		return SharedPreferUtil.getSharedValue(mActivity, SP_PASSWORD + username, "");
	}

	protected void saveUserAndPwd(String username, String password) {
		SharedPreferUtil.saveSharedValue(mActivity, SP_LAST_USERNAME, username);
		// Saving also makes this user the last one, so getLastUsername returns the most recent
		// save.
		SharedPreferUtil.saveSharedValue(mActivity, SP_PASSWORD + username, password);
	}

	protected void clearPassword(String username) {
		// The password entry is emptied rather than removed, so getPassword then returns "" just
		// as for an unknown user.
		SharedPreferUtil.saveSharedValue(mActivity, SP_PASSWORD + username, "");
	}

	// Activity lifecycle as BELSANO forwards it: NB keeps no state that depends on it.

	protected void onStart() {
	}

	protected void onRestart() {
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onStop() {
	}

	protected void onDestory() {
	}

	protected void finish() {
	}

	protected void onNewIntent(Intent intent) {
	}

	protected void onAttachedToWindow() {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onConfigurationChanged(Configuration config) {
	}
}
