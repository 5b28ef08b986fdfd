/*
 * Singleton that runs each post on a fixed thread pool, sends the params as a UTF-8 form body and
 * parses the reply as JSON. getCommonReqParams adds the game id, SDK version and a time stamp in
 * seconds to a copy of the caller's params. Any exception in the request or the parsing becomes an
 * empty JSONObject, so the callback still runs and the failure shows as a missing code.
 */
package com.belsano.main;

import android.os.Handler;
import android.os.Looper;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts form requests to the NB servers off the UI thread and answers on the main looper.
 * The setting nb.server (a system property such as http://127.0.0.1:8080) sends every request
 * there instead of the scheme and host in the URL.
 */
class NBHTTP {

	private static final String TAG = "NBHTTP";

	private static NBHTTP sInstance;

	/**
	 * The pool size caps how many requests run at once; further ones wait in the pool's queue.
	 */
	private final ExecutorService mPool = Executors.newFixedThreadPool(ConstNB.HTTP_THREAD_POOL_SIZE);

	protected static synchronized NBHTTP getInstance() {
		if (sInstance == null) {
			sInstance = new NBHTTP();
		}
		return sInstance;
	}

	protected static Map<String, String> getCommonReqParams(Map<String, String> params) {
		Map<String, String> reqParams = new HashMap<String, String>(params);
		reqParams.put("game_id", ConstNB.GAME_ID);
		reqParams.put("sdk_version", ConstNB.VERSION);
		// Seconds since the epoch, e.g. 12345678 ms becomes "12345"; caller keys with these three
		// names are overwritten.
		reqParams.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		return reqParams;
	}

	protected void post(final String url, final Map<String, String> params, final NBHTTPResult callback) {
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					// A non-JSON body also throws here and ends in the same empty answer as a
					// network error.
					answer = new JSONObject(request(url, params));
				} catch (Exception e) {
					NBUtils.log(TAG, "请求失败:" + url + "," + e);
					answer = new JSONObject();
				}
				final JSONObject result = answer;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Success needs an explicit code of 0; the empty answer left by a failed
						// request has no code and goes to onFailed.
						if (result.has("code") && result.optInt("code") == 0) {
							callback.onSuccess(result);
						} else {
							callback.onFailed(result);
						}
					}
				});
			}
		});
	}

	private String request(String url, Map<String, String> params) throws Exception {
		URL target = new URL(url);
		String server = System.getProperty("nb.server");
		if (server != null && !server.isEmpty()) {
			target = new URL(server + target.getFile());
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as empty, e.g. a=null becomes a=.
			String value = param.getValue() == null ? "" : param.getValue();
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		try {
			conn.setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT);
			conn.setReadTimeout(ConstNB.HTTP_READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws on an HTTP error status, so such replies take the exception
			// path in post.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			// disconnect runs even when writing or reading throws.
			conn.disconnect();
		}
	}
}
