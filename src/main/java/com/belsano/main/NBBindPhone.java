/*
 * Opens a dialog with a WebView on the NB phone-binding page for the given uid and token, then
 * reports NB_BIND_PHONE right after showing it. Nothing here reports whether the binding itself
 * succeeded.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBResult;
import com.belsano.manifest.R;

/**
 * The NB page where a logged-in player binds a phone number.
 */
class NBBindPhone {

	private final Activity mActivity;

	protected NBBindPhone(Activity activity) {
		mActivity = activity;
	}

	protected void start(String uid, String token, NBResult callback) {
		Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.nbbindphone_webview);
		WebView webView = dialog.findViewById(R.id.nbbindphone_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps navigation inside the WebView instead of handing links to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_WEB + "?uid=" + uid + "&token=" + token);
		dialog.show();
		callback.onResult(NBResult.NB_BIND_PHONE, NBResult.DEFAULT_RESULT);
	}
}
