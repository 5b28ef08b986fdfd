// Stand-in for Tencent YSDK (outside code, not served by any registry). There is no QQ or WeChat
// here: sign-in answers "not installed" (1004 QQ, 2000 WeChat) and recharge answers unpaid, unless
// a test's own call sets the next answer (nextLogin, nextPay; loginAnswers false: no answer at all).
// What the SDK is given is logged under the tag "YSDKApi" or kept in the fields below.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YSDKApi {

    private static final String TAG = "YSDKApi";

    public static UserLoginRet nextLogin;
    public static boolean loginAnswers = true;
    public static PayRet nextPay;

    public static UserLoginRet loginRecord;
    public static String lastRechargeValue;
    public static byte[] lastRechargeResData;
    private static UserListener sUserListener;

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void handleIntent(Intent intent) {
        Log.i(TAG, "handleIntent");
    }

    public static void setUserListener(UserListener listener) {
        sUserListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
    }

    public static void login(ePlatform platform) {
        Log.i(TAG, "login " + platform);
        if (!loginAnswers) {
            return;
        }
        UserLoginRet ret = nextLogin;
        nextLogin = null;
        if (ret == null) {
            ret = new UserLoginRet(platform == ePlatform.QQ ? 1004 : 2000, platform.val(), "", "", "");
        }
        notifyLogin(ret);
    }

    /** Answers a sign-in later on the main thread, as the SDK does when its login screen returns. */
    public static void notifyLogin(final UserLoginRet ret) {
        if (ret.flag == 0) {
            loginRecord = ret;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sUserListener.OnLoginNotify(ret);
            }
        });
    }

    public static void logout() {
        Log.i(TAG, "logout");
        loginRecord = null;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
                                String ysdkExt, PayListener listener) {
        Log.i(TAG, "recharge " + saveValue + " " + ysdkExt);
        lastRechargeValue = saveValue;
        lastRechargeResData = appResData;
        PayRet ret = nextPay;
        nextPay = null;
        listener.OnPayNotify(ret != null ? ret : new PayRet(0, 0, 1));
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
    }
}
