// Stand-in for the Qiyu customer service SDK (outside code, not served by any registry). There is
// no service here: it keeps the app key it was initialised with and the last consultation opened.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

public class Unicorn {

    public static String appKey;
    public static ConsultSource openedSource;

    public static boolean init(Context context, String key, YSFOptions options, UnicornImageLoader loader) {
        appKey = key;
        return true;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
    }

    public static boolean isServiceAvailable() {
        return appKey != null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Log.i("Unicorn", "openServiceActivity " + title);
        openedSource = source;
    }
}
