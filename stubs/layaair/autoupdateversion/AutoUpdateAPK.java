// Stand-in for the LayaAir engine's APK updater (outside code, not served by any registry): there
// is never an update, so it answers 1 (go on).
package layaair.autoupdateversion;

import android.content.Context;
import android.webkit.ValueCallback;

public class AutoUpdateAPK {

	public AutoUpdateAPK(Context context, ValueCallback<Integer> callback) {
		callback.onReceiveValue(1);
	}
}
