// Stand-in for the LayaAir engine's script bridge (outside code, not served by any registry):
// there is no JS runtime here, so each script is logged under the tag "ConchJNI".
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {

	public static void RunJS(String script) {
		Log.i("ConchJNI", script);
	}
}
