// Stand-in for Reyun TrackingIO (outside code, not served by any registry): logs each report under
// the tag "TrackingIO".
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

public class TrackingIO {

    private static final String TAG = "TrackingIO";

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        Log.i(TAG, "init " + appKey + " " + channelId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        Log.i(TAG, "login " + accountId);
    }

    public static void setPaymentStart(String orderId, String paymentType, String currency, float amount) {
        Log.i(TAG, "paymentStart " + orderId + " " + amount);
    }

    public static void setPayment(String orderId, String paymentType, String currency, float amount) {
        Log.i(TAG, "payment " + orderId + " " + amount);
    }

    public static void exitSdk() {
        Log.i(TAG, "exit");
    }
}
