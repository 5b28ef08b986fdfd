/*
 * Contract of the channel SDK facade. The game first gives a context and its NBResult through
 * registerListener or init, then drives account, payment and portal actions and forwards each
 * activity lifecycle event. Every action except isExitGame returns void, so outcomes can only come
 * back through that NBResult.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.Map;

/**
 * What the game calls on the channel SDK. Results come back to the game's NBResult.
 */
public interface BELSANOInterface {

	void registerListener(Context context, NBResult gameNBResult);

	void init(Context context, NBResult gameNBResult);

	void login();

	void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> extra);

	void pay(NBPayInfo payInfo);

	void logout();

	void switchAccount();

	void exit();

	void openForum();

	void openUserCenter();

	boolean isExitGame();

	void bindPhone();

	void onStart();

	void onRestart();

	void onPause();

	void onResume();

	void onStop();

	void onDestory();

	void finish();

	void onNewIntent(Intent intent);

	void onAttachedToWindow();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onConfigurationChanged(Configuration config);
}
