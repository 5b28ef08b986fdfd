package com.belsano.helper;

import org.json.JSONObject;

/**
 * The answer of an NB server request, delivered on the main thread.
 */
public interface NBHTTPResult {

	/** The server answered with code 0. */
	void onSuccess(JSONObject result);

	/** Any other answer; with no answer at all the result has no "code". */
	void onFailed(JSONObject result);
}
