/*
 * Holds package-private SDK settings: a splash switch with its 2000 ms delay, pf, zone and offer
 * values, a pay rate, a goods path and a key; the non-final ones can be reassigned within the
 * package.
 */
package com.belsano.main;

class ConstSDK {

    protected static final boolean EXIT_GAME = false;

    //是否显示闪屏
    protected static boolean SPLASH_SCREEN = true;

    protected static final int SPLASH_DELAY_TIME = 2000;

    //Pool字段
    protected static String PF_KEY_TO_BELSANO = "qq";

    protected static String ZONE_ID = "1";

    protected static String OFFER_ID = "";
    //汇率
    protected static int PAY_RATE = 10;
    //获取商品
    protected static final String API_GOODS_URL = "/pf/qq/goods";
    protected static String TKIO_APPKEY = "";

}
