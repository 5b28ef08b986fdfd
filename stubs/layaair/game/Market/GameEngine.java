// Stand-in for the LayaAir game engine (outside code, not served by any registry). It keeps what
// the host gives it and shows a plain view in place of the game.
package layaair.game.Market;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {

	private static GameEngine sInstance;

	private final Context mContext;
	private final Map<String, String> mOptions = new HashMap<String, String>();
	private IPluginRuntimeProxy mProxy;
	private TextView mView;
	private String mState = "created";

	public GameEngine(Context context) {
		mContext = context;
		sInstance = this;
	}

	public static GameEngine getInstance() {
		return sInstance;
	}

	public IPluginRuntimeProxy getRuntimeProxy() {
		return mProxy;
	}

	public String getOption(String key) {
		return mOptions.get(key);
	}

	/** created, inited, paused, resumed or destroyed. */
	public String getState() {
		return mState;
	}

	@Override
	public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
		mProxy = proxy;
	}

	@Override
	public void game_plugin_set_option(String key, String value) {
		mOptions.put(key, value);
	}

	@Override
	public void game_plugin_init(int threadMode) {
		mView = new TextView(mContext);
		mView.setBackgroundColor(Color.BLACK);
		mView.setTextColor(Color.WHITE);
		mView.setGravity(Gravity.CENTER);
		mView.setText(mOptions.get("gameUrl"));
		mState = "inited";
	}

	@Override
	public Object game_plugin_get_view() {
		return mView;
	}

	@Override
	public void game_plugin_onPause() {
		mState = "paused";
	}

	@Override
	public void game_plugin_onResume() {
		mState = "resumed";
	}

	@Override
	public void game_plugin_onDestory() {
		mState = "destroyed";
	}
}
