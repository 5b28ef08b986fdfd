/*
 * Hosts a full-screen game view: onCreate sets window flags, creates and initialises the runtime
 * proxy, then initEngine builds a GameEngine pointed at a game URL that carries URL-encoded
 * platform info, and installs its view as the content. Lifecycle callbacks go to the engine once
 * isLoad is set, and to PoolSdkHelper. A touch-driven timer dims the screen after three idle
 * minutes. The update path shows a network-settings dialog when offline; its activity result
 * reruns the check, which either calls initEngine or finishes.
 */
package com.alvador.ro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.alvador.fengniao.sdk.framework.PoolSdkHelper;
import com.belsano.helper.NBUtils;
import com.belsano.main.BELSANO;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import layaair.autoupdateversion.AutoUpdateAPK;
import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.config.config;

public class MainActivity extends Activity {

	private IPlugin mPlugin = null;
	/**
	 * Created and initialised in onCreate before initEngine, because initEngine hands it to the
	 * engine through game_plugin_set_runtime_proxy.
	 */
	private IPluginRuntimeProxy mProxy = null;
	/**
	 * Set only at the end of initEngine; onPause, onResume and onDestroy check it so they never
	 * call into mPlugin before the engine exists.
	 */
	boolean isLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// requestFeature must run before any content is set; initEngine calls setContentView, so
		// this has to stay ahead of it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.mProxy = new RuntimeProxy(this);
		this.mProxy.Init();

		initEngine();

		lightHandler = new Handler(Looper.getMainLooper());
		// Read once from the window's current screenBrightness and reused by every startSleepTask
		// call to restore brightness.
		maxLight = getLightness();
	}

	public void initEngine() {
		String roParams = "";
		try {
			// If encoding throws, roParams stays empty and the URL is still built with an empty
			// ro_params value.
			roParams = URLEncoder.encode(PoolSdkHelper.getPlatformInfo(this), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		this.mPlugin = new GameEngine(this);
		this.mPlugin.game_plugin_set_runtime_proxy(this.mProxy);
		this.mPlugin.game_plugin_set_option("localize", "false");
		this.mPlugin.game_plugin_set_option("gameUrl",
				"https://cdn.example/channel/cm/index.html?native=1&versionType=2&ro_params="
						+ roParams + "&appver=" + NBUtils.getVersion(this) + "&channelId=cm3015");
		this.mPlugin.game_plugin_init(3);

		// Called from onCreate on the UI thread, runOnUiThread runs this at once; from another
		// thread it is queued, so isLoad may be set before the view is attached.
		runOnUiThread(new Runnable() {
			public void run() {

				View view = (View) mPlugin.game_plugin_get_view();
				setContentView(view);
			}
		});

		isLoad = true;
	}

	/**
	 * 取当前渠道号
	 * 
	 * @param context
	 * @return
	 */
	private String getCid(Context context) {
		String mCid = NBUtils.getCHID(context);
		// Keeps the first three characters, so "1234" gives "123"; for "12" substring throws, the
		// empty catch leaves it whole and "12" is returned; an empty id becomes "01".
		if (!mCid.equals("")) {
			try {
				mCid = mCid.substring(0, 3);
			} catch (Exception e) {
			}
		} else {
			mCid = "01";
		}
		return mCid;
	}
	
	//检查网络
	public boolean isOpenNetwork(Context context) {
		boolean open = true;
		// With the config's network check off, the method reports true without asking the system.
		if(config.GetInstance().m_bCheckNetwork){
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if (connManager.getActiveNetworkInfo() == null
					|| !connManager.getActiveNetworkInfo().isAvailable()
					|| !connManager.getActiveNetworkInfo().isConnected()) {
				open = false;
			}
			
		}
		
		return open;
	}
	
	public void settingNetwork(final Context context, final int p_nType) {
		AlertDialog.Builder pBuilder = new AlertDialog.Builder(context);
		pBuilder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?");
		// 设置确定按钮button的显示内容和监听
		pBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface p_pDialog, int which) {
				// The request code p_nType comes back in onActivityResult; with AR_CHECK_UPDATE
				// the update check reruns, so the dialog returns until a network is found or the
				// user picks 否.
				try {
					Intent intent;
					// Above API 10 the wireless settings action is used; older versions open the
					// settings app's WirelessSettings screen by explicit component.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						intent = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					} else {
						intent = new Intent();
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						intent.setComponent(comp);
						intent.setAction(Intent.ACTION_VIEW);
					}
					((Activity) context).startActivityForResult(intent, p_nType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 设置取消按钮button的显示内容和监听
		pBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining closes the dialog and finishes this activity, which through the finish
				// override also calls BELSANO finish.
				dialog.cancel();
				((Activity) context).finish();
			}
		});

		AlertDialog alertdlg = pBuilder.create();
		alertdlg.setCanceledOnTouchOutside(false);
		alertdlg.show();
	}
	
	
	public void checkApkUpdate(final Context context, final ValueCallback<Integer> callback) {
	    if(isOpenNetwork(context))
	    {
		    // The property defaults to "0", meaning no own update handling, and the callback then
		    // gets 1 at once; any other value leaves the result to AutoUpdateAPK, whose integer is
		    // passed through.
		    if(!"0".equals(config.GetInstance().getProperty("IsHandleUpdateAPK", "0"))){
				Log.e("0","==============Java流程 checkApkUpdate");
		    	new AutoUpdateAPK(context, new ValueCallback<Integer>(){
		    		@Override
					public void onReceiveValue(Integer integer) {
		    			Log.e("",">>>>>>>>>>>>>>>>>>");
		    			callback.onReceiveValue(integer);
					}
				});
			}
		    else{
				Log.e("0","==============Java流程 checkApkUpdate 不许要自己管理update");
				callback.onReceiveValue(1);
		    }
	    }else{
	    	settingNetwork(context, AR_CHECK_UPDATE);
	    }
	}
	
	public void checkApkUpdate(final Context context) {
		// Loads config.ini from the classpath into the config singleton first, since the overload
		// reads IsHandleUpdateAPK and m_bCheckNetwork from it.
		InputStream inputStream = getClass().getResourceAsStream("/assets/config.ini");
		config.GetInstance().init(inputStream);
		checkApkUpdate(context, new ValueCallback<Integer>(){
    		@Override
			public void onReceiveValue(Integer integer) {
				// 1 means go on and start the engine; any other value finishes the activity.
				if(integer == 1){
					initEngine();
				}else{
					finish();
				}
			}
		});
	}
	
	
	//------------------------------------------------
	

	private float currentLight;
	private Handler lightHandler;
	private float maxLight;
	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes without a touch before dimming.
	 */
	private long delayTime = 3 * 60 * 1000L;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// currentLight is 1.0 only after sleepWindowTask has dimmed the screen; such a touch
		// restores brightness, restarts the timer and returns false without dispatching, so the
		// waking touch is consumed, while other touches pass through.
		if (this.currentLight == 1.0F) {
			startSleepTask();
			return false;
		}

		startSleepTask();
		return super.dispatchTouchEvent(ev);
	}

	private float getLightness() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		return layoutParams.screenBrightness;
	}

	private void setLightness(int light) {
		this.currentLight = light;
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Maps a 0–255 level onto the window's 0–1 brightness: 1 gives 1/255 ≈ 0.004, the dimmed
		// level; a negative level gives a negative value, which Android treats as the user's
		// preferred brightness.
		layoutParams.screenBrightness = (light / 255.0F);
		getWindow().setAttributes(layoutParams);
	}

	private void startSleepTask() {
		// Restores the brightness captured in onCreate, truncated to an int, then replaces any
		// pending dim with a new one delayTime from now.
		setLightness((int) this.maxLight);
		stopSleepTask();
		this.lightHandler.postDelayed(this.sleepWindowTask, this.delayTime);
	}

	private void stopSleepTask() {
		this.lightHandler.removeCallbacks(this.sleepWindowTask);
	}

	Runnable sleepWindowTask = new Runnable() {
		public void run() {
			setLightness(1);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the settings screen opened by settingNetwork reloads the config and
		// reruns the update check; every result still goes on to PoolSdkHelper.
		if (requestCode == AR_CHECK_UPDATE) {
			checkApkUpdate(this);
		}
		PoolSdkHelper.onActivityResult(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PoolSdkHelper.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PoolSdkHelper.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PoolSdkHelper.onStop();
	}

	boolean isExit = false;
	boolean hasPause = false;
	@Override
	protected void onPause() {
		super.onPause();
		if(this.isLoad)
		{
			this.mPlugin.game_plugin_onPause();
		}
		PoolSdkHelper.onPause();
		// The script is paused only when the runtime proxy reports a login call; hasPause records
		// this so onResume sends one matching resume.
		if(GameEngine.getInstance().getRuntimeProxy().getHasCallLogin()){
			hasPause = true;
			ConchJNI.RunJS("Hummingbird.WindowMgr.getInstance().onPause();");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.isLoad) {
			this.mPlugin.game_plugin_onResume();
		}
		PoolSdkHelper.onResume();
		if (hasPause) {
			ConchJNI.RunJS("Hummingbird.WindowMgr.getInstance().onResume();");
			hasPause = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.isLoad) {
			this.mPlugin.game_plugin_onDestory();
		}
		PoolSdkHelper.onDestroy();
		// Removes a pending dim so sleepWindowTask does not run after the activity is destroyed.
		stopSleepTask();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PoolSdkHelper.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PoolSdkHelper.onConfigurationChanged(newConfig);
	}

	/**
	 * Request code passed to settingNetwork by the update check and matched in onActivityResult.
	 */
	public static final int AR_CHECK_UPDATE = 1;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		BELSANO.getInstance().onAttachedToWindow();
	}

	@Override
	public void finish() {
		// Every finish path, including the dialog's 否 and an update result other than 1, also
		// calls BELSANO finish.
		super.finish();
		BELSANO.getInstance().finish();
	}

}
