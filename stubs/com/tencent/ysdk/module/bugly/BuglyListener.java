// Stand-in for Tencent YSDK (outside code, not served by any registry): crash report extras.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {

    byte[] OnCrashExtDataNotify();

    String OnCrashExtMessageNotify();
}
