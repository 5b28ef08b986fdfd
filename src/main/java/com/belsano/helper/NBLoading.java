/*
 * Lazily created singleton that owns one non-cancelable ProgressDialog for the activity set by
 * init. show and hide post their work to that activity's UI thread, so any thread may call them,
 * but init must run first.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog of the SDK, shown on the activity that NB was given.
 */
public class NBLoading {

	private static NBLoading sInstance;

	private Activity mActivity;
	private ProgressDialog mDialog;
	private String mLable = "";

	public static synchronized NBLoading getInstance() {
		if (sInstance == null) {
			sInstance = new NBLoading();
		}
		return sInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
		// Dropping the dialog makes the next show build one for the new activity instead of
		// reusing one tied to the old one.
		mDialog = null;
	}

	public NBLoading setLable(String lable) {
		mLable = lable;
		return this;
	}

	public void show() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog == null) {
					mDialog = new ProgressDialog(mActivity);
					mDialog.setCancelable(false);
				}
				mDialog.setMessage(mLable);
				mDialog.show();
			}
		});
	}

	public void hide() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		});
	}
}
