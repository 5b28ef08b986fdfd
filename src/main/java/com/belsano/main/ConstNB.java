/*
 * Holds package-private settings for the SDK's network layer: an API host and an event host, each
 * with paths that callers append, timing values in milliseconds, a thread pool size and a check
 * failure limit. Callers build URLs by plain concatenation; Faceoff, for example, joins API_HOST,
 * "/passport" and API_USER_LOGIN to get the path /passport/user/login. DEBUG, GAME_ID, GAME_KEY
 * and LANDSCAPE_GAME are not final, so code in the package can assign them at runtime.
 */
package com.belsano.main;

class ConstNB {

    protected static final String VERSION = "3.7.7";

    //内部测试模式，会有很多日志输出
    protected static boolean DEBUG = false;

    //游戏ID/KEY
    protected static String GAME_ID = "";
    /**
     * Empty until assigned; Faceoff puts GAME_ID into the password page's g parameter.
     */
    protected static String GAME_KEY = "";

    //横版游戏
    protected static boolean LANDSCAPE_GAME = false;

    protected static final String API_HOST = "https://api.example";

    protected static final String API_USER_LOGIN = "/user/login";

    protected static final String API_GAME_CHECK = "/game/check";

    protected static final String API_REAL_AUTH = "/user/real-auth";

    protected static final String API_BIND_PHONE_WEB = "/bonusmission/index";
    protected static final String API_BIND_PHONE_NO_VIEW = "/bonusmission/bind-mobile";
    protected static final String API_BIND_PHONE_GET_CODE = "/bonusmission/get-auth-code";
    protected static final String API_BIND_PHONE_CHECK = "/bonusmission/check";
    //微信支付
    protected static final String API_PAY_WEIXIN_ORDER = "/pf/weixin/order-info";
    //支付宝支付
    protected static final String API_PAY_ALIPAY_WEB = "/pf/alipay-new/";
    //标准计费支付
    protected static final String API_PAY_ORDER = "/pay/order";


    protected static final String EVENT_HOST = "https://stat.example";

    protected static final String EVENT_USER_LOGIN_URI = "/belsano/user-login";

    protected static final String EVENT_SERVER_ROLE_URI = "/belsano/server-role";

    protected static final String EVENT_GAME_ONLINE_URI	= "/belsano/game-online";

    protected static final String EVENT_DEVICE_START_URI = "/belsano/device-start";

    protected static final String EVENT_USER_LOGOUT_URI	= "/belsano/user-logout";

    /**
     * 120000 ms is two minutes.
     */
    protected static final long GAME_ONLINE_INTERVEL = 120000L;

    protected static final int GAME_ONLINE_DELAY = 2000;

    /**
     * 15000 ms for connecting and 30000 ms for reading, that is 15 and 30 seconds.
     */
    protected static final int HTTP_CONNECT_TIMEOUT = 15000;

    protected static final int HTTP_READ_TIMEOUT = 30000;

    protected static final int HTTP_THREAD_POOL_SIZE = 10;

    protected static final int GAME_CHECK_MAX_FAILED_NUM = 3;

    protected static final boolean HTTP_DEBUG = false;
    
}
