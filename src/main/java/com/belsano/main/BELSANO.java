/*
 * Connects the game-facing BELSANOInterface to NB, YSDK login and recharge, TrackingIO and the
 * Unicorn support window, and sends every outcome to the game through one stored NBResult. The
 * init call goes through NB.initBefore, which selects either the YSDK path (initPFSDK) or the
 * Faceoff path (initFACEOFF). That choice is kept in sFaceoff and steers login, pay, logout and
 * lifecycle forwarding from then on. Login and payment each run in two stages: a platform step
 * yields an openid or a finished recharge, then loginFinish or paySuccess passes it on before the
 * game hears the result. All session state is static, and YSDK recharges that finished but were
 * never delivered are stored in SharedPreferences and replayed after the next login.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.reyun.sdk.TrackingIO;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Apart from the instance field price, all state is static, so every reference to this class sees
 * the same session, listener and dialog.
 */
public class BELSANO implements BELSANOInterface {
    private static final String TAG = "BELSANO";

    private static BELSANO sInstance = null;

    private static Dialog loginSelectDialog;
    private static Activity sContext;
    private static NBResult sGameNBResult;
    private static Boolean sFaceoff;
    private static int sQQLoginType;
    private static String sQQOpenKey;
    private static String sQQPf;
    private static String sQQPfKey;
    private static String sQQopenID;
    /**
     * Created lazily by delayCheckTencentCallback, then cancelled and set to null by
     * OnLoginNotify, so the 30 second timeout fires only when no login notice arrives in time.
     */
    private static Timer sTencentTimer;
    /**
     * True only after TrackingIO was initialised, which needs a non-empty ConstSDK.TKIO_APPKEY;
     * every TrackingIO call in this class is gated on it.
     */
    private static boolean isTrackingIO = false;
    /**
     * Amount computed in pay for the latest order; the recharge callback and the NBPAY_SUCCESS
     * branch read it, and the next pay call overwrites it.
     */
    private int price;

    /**
     * SharedPreferences key of the set of sdkOrderIds whose YSDK recharge ended but whose delivery
     * has not yet succeeded.
     */
    private final String SP_KEY="mOrderId";


    /**
     * The method is synchronized and also double-checks inside a class lock, so only one object is
     * ever created and returned.
     */
    public static synchronized BELSANO getInstance() {
        if (null == sInstance) {
            synchronized (BELSANO.class) {
                if (null == sInstance) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void registerListener(Context context, NBResult gameNBResult) {
        // The cast throws ClassCastException if context is not an Activity; the Activity is needed
        // later for dialogs, runOnUiThread, intents and YSDK calls.
        sContext = (Activity) context;
        sGameNBResult = gameNBResult;
    }


    @Override
    public void init(Context context, NBResult gameNBResult) {
        NBUtils.log(TAG, "初始化");

        // On a repeat call the new gameNBResult gets INIT_SUCCESS at once but is not stored, so
        // later results still go to the listener registered first.
        if (NB.getInstance().isInited()) {
            NBUtils.log(TAG, "!!!重复初始化!!!");
            Map<String, String> result = new HashMap<String, String>();
            result.put("pfid", NB.getInstance().getPFid());
            gameNBResult.onResult(NBResult.INIT_SUCCESS, result);
            return;
        }

        registerListener(context, gameNBResult);

        // INIT_START leads to the YSDK setup and INIT_STARTFACEOFF to the Faceoff setup. Any other
        // code reaches the game as INIT_FAILED, carrying NB's own result map.
        NB.getInstance().initBefore(sContext, new NBResult() {

            @Override
            public void onResult(int nbResultCode, Map<String, String> nbResultMap) {
                switch (nbResultCode) {
                    case NBResult.INIT_START: {
                        initPFSDK();
                        break;
                    }
                    case NBResult.INIT_STARTFACEOFF: {
                        initFACEOFF();
                        break;
                    }
                    default:
                        sGameNBResult.onResult(NBResult.INIT_FAILED, nbResultMap);
                        break;
                }
            }

        });
    }

    private void initPFSDK() {
        if (!ConstSDK.TKIO_APPKEY.isEmpty()) {
            isTrackingIO = true;
            TrackingIO.initWithKeyAndChannelId(sContext, ConstSDK.TKIO_APPKEY, NBUtils.getCHID(sContext));
        }
        // YSDK gets onCreate and the launching intent before the listeners are set. The
        // UserListener below receives every YSDK login result, including those started by
        // autoLogin and by the choice dialog.
        YSDKApi.onCreate(sContext);
        YSDKApi.handleIntent(sContext.getIntent());
        YSDKApi.setUserListener(new UserListener() {
            @Override
            public void OnLoginNotify(UserLoginRet ret) {
                NBUtils.log(TAG, "OnLoginNotify:" + ret.flag);
                //防止重复回调
                if(null != sTencentTimer) {
                    // Any notice, success or failure, stops the pending timeout; cancelling the
                    // timer drops every task queued on it, including ones from repeated button
                    // presses.
                    sTencentTimer.cancel();
                    sTencentTimer = null;
                }

				// Flags 1004, 1005, 2000 and 2001 each show a Toast and report LOGIN_FAILED. Flag
				// 0 is success. Any other flag shows the choice dialog again, but only while NB
				// reports no login.
				switch (ret.flag){
					// QQ 未安装
					case 1004:
                        Toast.makeText(sContext, "请安装手机QQ后重试登录", Toast.LENGTH_LONG).show();
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
						break;
					// QQ 版本过低
					case 1005:
                        Toast.makeText(sContext, "手机QQ版本过低，请升级到最新版本", Toast.LENGTH_LONG).show();
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
						break;
					// 微信未安装
					case 2000:
                        Toast.makeText(sContext, "请安装微信App后重试登录", Toast.LENGTH_LONG).show();
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
						break;
					// 微信版本过低
					case 2001:
                        Toast.makeText(sContext, "微信版本过低，请升级到最新版本", Toast.LENGTH_LONG).show();
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                        break;
                    // 登录成功
                    case 0:
                        NBUtils.log(TAG, "ysdk登录成功："+ret.flag+" ; sQQLoginType :"+ret.platform);

                        // A success for any platform other than ePlatform.QQ or ePlatform.WX does
                        // nothing, so the game gets no result and the timeout is already
                        // cancelled.
                        if (ret.platform == ePlatform.QQ.val() || ret.platform == ePlatform.WX.val()) {
                            if (loginSelectDialog != null && loginSelectDialog.isShowing()) {
                                loginSelectDialog.dismiss();
                            }
                            // The old id is read before the fields are overwritten. sQQopenID is
                            // null before the first login and empty after logout, so both count as
                            // changed. A notice with the same open_id only refreshes the tokens
                            // below and does not call loginFinish again.
                            boolean isChanged = !ret.open_id.equals(sQQopenID);
                            sQQLoginType = ret.platform;
                            // WX logins keep the access token and QQ logins the pay token; pay and
                            // paySuccess send this value as qq_openkey.
                            sQQOpenKey = (sQQLoginType == ePlatform.WX.val() ? ret.getAccessToken() : ret.getPayToken());
                            sQQPf = ret.pf;
                            sQQPfKey = ret.pf_key;
                            sQQopenID = ret.open_id;
                            if (isChanged) {
                                HashMap<String, String> pf_params = new HashMap<String, String>();
                                pf_params.put("openid", sQQopenID);
                                loginFinish(pf_params);
                            } else {
                                NBUtils.log(TAG, "OnLoginNotify:帐号刷新:" + sQQopenID);
                            }
                        }

                        break;

                    default:
                        NBUtils.log(TAG, "登录失败："+ret.flag);
                        if (!NB.getInstance().isLogined()) {
                            NBUtils.log(TAG, "当前处于未登录状态，需要引导重新授权!");
                            loginSelectDialogShow();
                        }
                        break;
				}
            }

            @Override
            public void OnRelationNotify(UserRelationRet userRelationRet) {
                NBUtils.log(TAG, "OnRelationNotify:" + userRelationRet.flag);
            }

            @Override
            public void OnWakeupNotify(WakeupRet wakeupRet) {
                NBUtils.log(TAG, "OnWakeupNotify:" + wakeupRet.flag);
            }
        });
        // Both hooks return null, so this class attaches no extra data or message to crash
        // reports.
        YSDKApi.setBuglyListener(new BuglyListener() {
            @Override
            public byte[] OnCrashExtDataNotify() {
                return null;
            }

            @Override
            public String OnCrashExtMessageNotify() {
                return null;
            }
        });

        // Marks the YSDK path. pay, paySuccess, logout and the lifecycle forwarding all test this
        // flag before touching YSDK.
        sFaceoff = false;
        initFinish();
    }

    private void initFACEOFF() {
        if (!ConstSDK.TKIO_APPKEY.isEmpty()) {
            isTrackingIO = true;
            TrackingIO.initWithKeyAndChannelId(sContext, ConstSDK.TKIO_APPKEY, NBUtils.getCHID(sContext));
        }
        // On the Faceoff path no YSDK setup is done, and sFaceoff being true makes every later
        // YSDK call here skip.
        sFaceoff = true;
        initFinish();
    }

    private void initFinish() {

        // Both init paths end here. Only INIT_SUCCESS sets up the support SDK and then gives the
        // game INIT_SUCCESS with the pfid; any other code becomes INIT_FAILED.
        NB.getInstance().initAfter(new NBResult() {

            @Override
            public void onResult(int nbResultCode, Map<String, String> nbResultMap) {
                switch (nbResultCode) {
                    case NBResult.INIT_SUCCESS: {
                        initKefu(sContext);

                        Map<String, String> initResult = new HashMap<String, String>();
                        initResult.put("pfid", NB.getInstance().getPFid());
                        sGameNBResult.onResult(NBResult.INIT_SUCCESS, initResult);

                        break;
                    }
                    default:
                        sGameNBResult.onResult(NBResult.INIT_FAILED, NBResult.DEFAULT_RESULT);
                        break;
                }
            }

        });
    }

    @Override
    public void login() {
        NBUtils.log(TAG, "登录");

        // An active session is returned again as LOGIN_SUCCESS with the current pfUid and token,
        // and no platform login starts.
        if (NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
            Map<String, String> loginResult = new HashMap<String, String>();
            loginResult.put("pfUid", NB.getInstance().getPFUid());
            loginResult.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(NBResult.LOGIN_SUCCESS, loginResult);
            return;
        }

        // Only LOGIN_START continues to the platform login; any other code ends the flow as
        // LOGIN_FAILED.
        NB.getInstance().loginBefore(new NBResult() {
            @Override
            public void onResult(int nbResultCode, Map<String, String> nbResultMap) {
                switch (nbResultCode) {
                    case NBResult.LOGIN_START: {
                        loginPF();
                        break;
                    }
                    default:
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    /**
     * Must run on the UI thread. The dialog is built once, sized to the full display width and
     * height from the metrics, and reused on every later call.
     */
    private void loginSelectDialogShow() {
        if (null == loginSelectDialog) {
            DisplayMetrics metric = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);

            loginSelectDialog = new Dialog(sContext, R.style.Dialog);
            loginSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
            loginSelectDialog.setContentView(R.layout.login_select);
            loginSelectDialog.setCancelable(true);
            loginSelectDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);

            // 绑定事件监听器
            ImageButton qqLogin = loginSelectDialog.findViewById(R.id.btn_qq_login);
            ImageButton wxLogin = loginSelectDialog.findViewById(R.id.btn_wx_login);


            // Each button dismisses the dialog, starts a YSDK login for its platform and arms the
            // 30 second timeout, which OnLoginNotify cancels when a result arrives.
            qqLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSelectDialog.dismiss();
                    YSDKApi.login(ePlatform.QQ);
                    delayCheckTencentCallback();
                }
            });

            wxLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSelectDialog.dismiss();
                    YSDKApi.login(ePlatform.WX);
                    delayCheckTencentCallback();
                }
            });
        }

        // The guard prevents a second show when the dialog is already up, since both loginPF and a
        // failed OnLoginNotify can request it.
        if (!loginSelectDialog.isShowing()) {
            loginSelectDialog.show();
        }
    }

    private void loginPF() {
        NBUtils.log(TAG, "loginPF");
        // The Faceoff result keys pfUid and pfToken are renamed to openid and token, the keys
        // loginFinish passes on.
        if (sFaceoff) {
            Faceoff.getInstance().start(sContext, new NBResult() {

                @Override
                public void onResult(int nbResultCode, Map<String, String> nbResultMap) {
                    switch (nbResultCode) {
                        case NBResult.LOGIN_SUCCESS: {
                            Map<String, String> pf_params = new HashMap<String, String>();
                            pf_params.put("openid", nbResultMap.get("pfUid"));
                            pf_params.put("token", nbResultMap.get("pfToken"));
                            loginFinish(pf_params);
                            break;
                        }
                        default:
                            sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                            break;
                    }
                }

            });
        } else {
            // A stored record with flag 0 triggers autoLogin, whose result arrives in
            // OnLoginNotify; any other flag logs the YSDK session out. The choice dialog is shown
            // in both cases, and a successful notice dismisses it.
            UserLoginRet ret = UserApi.getInstance().getLoginRecord();
            if (ret.flag == 0) {
                NBUtils.log(TAG, "AutoLogin");
                UserApi.getInstance().autoLogin();
            } else {
                NBUtils.log(TAG, "NormalLogin");
                YSDKApi.logout();
            }

            sContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginSelectDialogShow();
                }
            });
        }

    }

    /**
     * A daemon timer, so it does not keep the process alive. A new timer is created after
     * OnLoginNotify has cancelled and cleared the old one.
     */
    private void delayCheckTencentCallback() {
        if (null == sTencentTimer) {
            sTencentTimer = new Timer(true);
        }

        sTencentTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                NBUtils.log(TAG, "登录超时失败");
                sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
            }
        }, 30 * 1000);
    }

    private void loginFinish(Map<String, String> pf_params) {
        // The spinner stays up until loginAfter answers and is hidden on every result code.
        NBLoading.getInstance().setLable("登录验证中...").show();
        NB.getInstance().loginAfter(pf_params, new NBResult() {
            @Override
            public void onResult(int nbResultCode,
                                 Map<String, String> nbResultMap) {
                NBLoading.getInstance().hide();

                switch (nbResultCode) {
                    case NBResult.LOGIN_SUCCESS: {
                        // NB's map uses the keys uid and token. They are renamed to pfUid and
                        // pfToken, the keys the game reads from login results.
                        String pfUid = nbResultMap.get("uid");
                        Map<String, String> loginResult = new HashMap<String, String>();
                        loginResult.put("pfUid", pfUid);
                        loginResult.put("pfToken", nbResultMap.get("token"));
                        sGameNBResult.onResult(NBResult.LOGIN_SUCCESS, loginResult);

                        // Only the YSDK path replays pending orders. For each stored sdkOrderId,
                        // the cpOrderId and price saved at recharge time are read back; missing
                        // entries give "" and 0. Delivery runs without a spinner and starts at
                        // reqCount 1, so each order again gets up to two attempts.
                        if (!sFaceoff) {
                            Set<String> orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, new HashSet<String>());
                            NBUtils.log(TAG,"orderSets4:"+orderSets.toString());

                            if (!orderSets.isEmpty()){
                                for(String orderId:orderSets){
                                    HashMap<String, String> gamePayResult = new HashMap<>();
                                    String cpOrderId = SharedPreferUtil.getSharedValue(sContext, orderId,"");
                                    int price =SharedPreferUtil.getSharedValue(sContext,cpOrderId,0);
                                    gamePayResult.put("cpOrderId", cpOrderId);
                                    paySuccess(gamePayResult, orderId, false, 1,price);
                                }
                                
                            }
                        }
              
                        if (isTrackingIO) {
                            TrackingIO.setLoginSuccessBusiness(sQQopenID);
                        }
                        break;
                    }
                    default:
                        sGameNBResult.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> extra) {
        // extra must not be null, because it is logged before it is forwarded.
        NBUtils.log(TAG, "submitServerAndRole:" + submitType + "," + extra.toString());

        NB.getInstance().submitServerAndRole(submitType, extra);

        NB.getInstance().getServerId();
        NB.getInstance().getServerName();
        NB.getInstance().getRoleId();
        NB.getInstance().getRoleName();
        NB.getInstance().getRoleLevel();
        NB.getInstance().getRoleCreateTime();

        switch (submitType) {
            default:
                break;
        }
    }

    @Override
    public void pay(final NBPayInfo payInfo) {
        NBUtils.log(TAG, "支付:" + payInfo.toString());


        // Both refusals only show a Toast and return; the game gets no PAY_FAILED for them.
        if (!NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }

        if (NB.getInstance().isPaying()) {
            Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }

        // On the YSDK path, the session fields and the configured offer and zone ids go to NB as a
        // JSON string in sdkExtra. If building the JSON throws, the order is still created without
        // it.
        if (!sFaceoff) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("qq_login_type", "" + sQQLoginType);
            params.put("qq_openkey", sQQOpenKey);
            params.put("qq_offerid", ConstSDK.OFFER_ID);
            params.put("qq_pf", sQQPf);
            params.put("qq_pfkey", sQQPfKey);
            params.put("qq_zoneid", ConstSDK.ZONE_ID);
            try {
                JSONObject sdkExtra = new JSONObject(params);
                payInfo.setSdkExtra(sdkExtra.toString());
            } catch (Exception e) {
            }
        }

        NBLoading.getInstance().setLable("创建订单中...").show();
        NB.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int nbResultCode, final Map<String, String> nbResultMap) {

                // These values are read for every result code but only the success branches use
                // them; they may be null when the order failed.
                final String sdkOrderId = nbResultMap.get("sdkOrderId");
                final String sdkOrderAmount = nbResultMap.get("sdkOrderAmount");
                final String cpOrderId = payInfo.getCpOrderId();

                final Map<String, String> gamePayResult = new HashMap<String, String>();
                gamePayResult.put("cpOrderId", cpOrderId);

                switch (nbResultCode) {
                    case NBResult.PAY_ORDER_SUCCESS: {
                        // On the Faceoff path, PAY_ORDER_SUCCESS ends here with nothing sent to
                        // the game.
                        if (!sFaceoff) {
                            // The rate is applied before dividing by 100. For example, "650"
                            // gives 65 at PAY_RATE 10. A null or non-numeric amount throws
                            // NumberFormatException.
                            price = Integer.parseInt(sdkOrderAmount) * ConstSDK.PAY_RATE / 100;
                            // The pay drawable is encoded as a PNG at quality 100 and handed to
                            // recharge as appResData.
                            Bitmap bmp = BitmapFactory.decodeResource(sContext.getResources(), R.drawable.pay);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] appResData = baos.toByteArray();
                            YSDKApi.recharge(ConstSDK.ZONE_ID, price + "", false, appResData, sdkOrderId, new PayListener() {
                                @Override
                                public void OnPayNotify(PayRet ret) {
                                    if (ret.ret == 0) {
                                        switch (ret.payState) {
                                            // ret 0 with payState 0 means the recharge ended. The
                                            // order is saved before delivery starts, so if
                                            // delivery fails or the app stops it stays in the set
                                            // for replay after the next login. Three entries are
                                            // written: the set under SP_KEY, sdkOrderId to
                                            // cpOrderId, and cpOrderId to price.
                                            case 0: {
                                                NBUtils.log(TAG, "应用宝预扣费已结束");

                                                Set<String> orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, new HashSet<String>());
                                                orderSets.add(sdkOrderId);
                                                SharedPreferUtil.saveSharedValue(sContext, SP_KEY, orderSets);
                                                SharedPreferUtil.saveSharedValue(sContext, sdkOrderId, cpOrderId);
                                                SharedPreferUtil.saveSharedValue(sContext,cpOrderId,price);

                                                paySuccess(gamePayResult, sdkOrderId, true, 1,price);
                                                break;
                                            }
                                            default: {
                                                NBUtils.log(TAG, "支付失败1:" + gamePayResult.get("cpOrderId"));
                                                sGameNBResult.onResult(NBResult.PAY_FAILED, gamePayResult);
                                                break;
                                            }
                                        }
                                    } else {
                                        // Flag 3100 logs out, which itself reports LOGOUT_SUCCESS;
                                        // the game gets no PAY_FAILED for this order.
                                        switch (ret.flag) {
                                            case 3100:
                                                NBUtils.log(TAG, "支付失败:登录态过期，需要重新登录");
                                                logout();
                                                break;
                                            default:
                                                NBUtils.log(TAG, "支付失败2:" + gamePayResult.get("cpOrderId"));
                                                sGameNBResult.onResult(NBResult.PAY_FAILED, gamePayResult);
                                                break;
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    }
                    case NBResult.PAY_ORDER_FAILED: {
                        Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT).show();
                        sGameNBResult.onResult(NBResult.PAY_FAILED, gamePayResult);
                        break;
                    }
                    // No result is sent to the game for these two codes.
                    case NBResult.NBPAY_FAILED:
                    case NBResult.NBPAY_CANCEL:
                        break;
                    // Success reported directly by NB. It is forwarded as 300 and, when enabled,
                    // recorded in TrackingIO with this order's price.
                    case NBResult.NBPAY_SUCCESS: {
                        NBUtils.log(TAG, "支付成功:" + gamePayResult.get("cpOrderId"));
                        sGameNBResult.onResult(NBResult.PAY_SUCCESS, gamePayResult);
                        if (isTrackingIO) {
                            // The same rate formula as the order branch converts sdkOrderAmount
                            // before TrackingIO records the payment.
                            price = Integer.parseInt(sdkOrderAmount) * ConstSDK.PAY_RATE / 100;
                            TrackingIO.setPaymentStart(sdkOrderId, "NBPay", "CNY", price);
                            TrackingIO.setPayment(sdkOrderId, "NBPay", "CNY", price);
                        }
                        break;
                    }
                    default:
                        sGameNBResult.onResult(NBResult.PAY_FAILED, gamePayResult);
                        break;
                }
            }

        });
    }

    /**
     * Asks the goods endpoint to deliver sdkOrderId using the current session fields. reqCount
     * counts attempts: a failure at 1 retries once after 10 seconds with reqCount 2 and no
     * spinner, and a failure at 2 reports PAY_FAILED. The price parameter shadows the field, so
     * each replayed order reports its own stored amount.
     */
    private void paySuccess(final Map<String, String> gamePayResult, final String sdkOrderId, final boolean isPrompt, final int reqCount,final int price) {

        NBUtils.log(TAG, "开始发货:" + gamePayResult.toString() + "," + sdkOrderId + "," + isPrompt + "," + reqCount+","+price);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sdk_order_id", sdkOrderId);
        params.put("qq_login_type", "" + sQQLoginType);
        params.put("qq_openkey", sQQOpenKey);
        params.put("qq_offerid", ConstSDK.OFFER_ID);
        params.put("qq_pf", sQQPf);
        params.put("qq_pfkey", sQQPfKey);
        params.put("qq_zoneid", ConstSDK.ZONE_ID);
        params.put("qq_openid", sQQopenID);

        if (isPrompt) {
            NBLoading.getInstance().setLable("发货准备中，请勿退出游戏...").show();
        }

        NBHTTP.getInstance().post("https://sdk.example/pf/qq/goods", NBHTTP.getCommonReqParams(params),new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBUtils.log(TAG, "扣款成功:" + sdkOrderId + "," + result.toString());

                // This is the only place an order leaves the pending set; removal happens before
                // the game hears PAY_SUCCESS.
                NBLoading.getInstance().hide();
                Set<String> orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, new HashSet<String>());
                orderSets.remove(sdkOrderId);
                SharedPreferUtil.saveSharedValue(sContext, SP_KEY,orderSets);

                NBUtils.log(TAG,"gamePayResult:"+gamePayResult.toString());
                sGameNBResult.onResult(NBResult.PAY_SUCCESS, gamePayResult);
                if (isTrackingIO) {
                    TrackingIO.setPaymentStart(sdkOrderId, "NBPay", "CNY", price);
                    TrackingIO.setPayment(sdkOrderId, "NBPay", "CNY", price);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "扣款失败:" + result.toString());

                NBLoading.getInstance().hide();

                if (reqCount >= 2) {
                    sGameNBResult.onResult(NBResult.PAY_FAILED, gamePayResult);
                } else {
                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // run on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            paySuccess(gamePayResult, sdkOrderId, false, reqCount + 1,price);
                        }
                    }, 10 * 1000);
                }
            }
        });
    }

    @Override
    public void logout() {
        NBUtils.log(TAG, "注销帐号");

        // The map is filled before NB.logout so that it carries the pfUid and token of the session
        // being ended.
        Map<String, String> logoutResult = new HashMap<String, String>();
        logoutResult.put("pfUid", NB.getInstance().getPFUid());
        logoutResult.put("pfToken", NB.getInstance().getNBToken());

        NB.getInstance().logout();

        if (!sFaceoff) {
            // Clearing openid to "" means the next YSDK success counts as a changed account and
            // reaches loginFinish.
            sQQLoginType = ePlatform.None.val();
            sQQOpenKey = "";
            sQQPf = "";
            sQQPfKey = "";
            sQQopenID = "";
            YSDKApi.logout();
        }

        sGameNBResult.onResult(NBResult.LOGOUT_SUCCESS, logoutResult);
    }

    @Override
    public void switchAccount() {
        NBUtils.log(TAG, "切换帐号");
        // logout sends LOGOUT_SUCCESS to the game before login starts the new flow.
        logout();
        login();
    }

    @Override
    public void exit() {
        NBUtils.log(TAG, "退出游戏");
        NB.getInstance().exit();
        if (isTrackingIO) {
            TrackingIO.exitSdk();
        }
        // EXIT_SUCCESS is reported right after the NB and TrackingIO exit calls, without waiting
        // for any callback.
        sGameNBResult.onResult(NBResult.EXIT_SUCCESS, NBResult.DEFAULT_RESULT);
    }

    @Override
    public void openForum() {
        NBUtils.log(TAG, "打开论坛");
        NB.getInstance().openForum();
    }

    @Override
    public void openUserCenter() {
        NBUtils.log(TAG, "进入用户中心");
        NB.getInstance().openUserCenter();
    }

    @Override
    public boolean isExitGame() {
        // Always false.
        return false;
    }

    @Override
    public void bindPhone() {

        // When no account is logged in nothing happens and the game gets no result.
        if (NB.getInstance().isLogined()) {
            sContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    NBBindPhone bindPhone = new NBBindPhone(sContext);
                    bindPhone.start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);
                }
            });
        }
    }

    public void getAuthCode(String mobile, String uid) {
        // This and the next two methods forward straight to NB, with the stored game listener
        // receiving the results.
        NB.getInstance().getAuthCode(mobile, uid, sGameNBResult);
    }

    public void bindMobile(String mobile, String uid, String code) {
        NB.getInstance().bindMobile(mobile, uid, code, sGameNBResult);
    }

    public void bindMobileCheck(String uid, String token) {
        NB.getInstance().bindMobileCheck(uid, token, sGameNBResult);
    }

    @Override
    public void onStart() {
        NB.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        NB.getInstance().onRestart();

        // YSDK hooks run only on the YSDK path and after NB reports init; the null test keeps
        // sFaceoff from being unboxed before init has picked a path. The same test guards the
        // other lifecycle methods below.
        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onRestart(sContext);
        }

        Log.e(TAG, "YSDKApi.onRestart");
    }

    @Override
    public void onPause() {
        NB.getInstance().onPause();

        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onPause(sContext);
        }

        Log.e(TAG, "YSDKApi.onPause");
    }

    @Override
    public void onResume() {
        NB.getInstance().onResume();

        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onResume(sContext);
        }

        Log.e(TAG, "YSDKApi.onResume");
    }

    @Override
    public void onStop() {
        NB.getInstance().onStop();

        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onStop(sContext);
        }

        Log.e(TAG, "YSDKApi.onStop");
    }

    @Override
    public void onDestory() {
        NB.getInstance().onDestory();

        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onDestroy(sContext);
        }

        Log.e(TAG, "YSDKApi.onDestroy");
    }

    @Override
    public void finish() {
        NB.getInstance().finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        NB.getInstance().onNewIntent(intent);

        // The Activity's intent is replaced first so that parseIntent inspects the new one.
        sContext.setIntent(intent);
        parseIntent();

        if(null != sFaceoff && !sFaceoff) {
            // YSDK receives the original intent even if parseIntent has already swapped the
            // Activity's intent for an empty one.
            YSDKApi.handleIntent(intent);
        }

        Log.e(TAG, "YSDKApi.handleIntent");
    }

    @Override
    public void onAttachedToWindow() {
        NB.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NB.getInstance().onActivityResult(requestCode, resultCode, data);

        if(null != sFaceoff && !sFaceoff && NB.getInstance().isInited()) {
            YSDKApi.onActivityResult(requestCode, resultCode, data);
        }

        Log.e(TAG, "YSDKApi.onActivityResult");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        NB.getInstance().onConfigurationChanged(config);
    }

    // 注册未读消息数量观察者
    private void addUnreadCountChangeListener(boolean register) {
        Unicorn.addUnreadCountChangeListener(new UnreadCountChangeListener() {

            @Override
            public void onUnreadCountChange(int count) {

            }
        }, register);
    }

    private void initKefu(Context context) {
        String appkey=NB.getInstance().getKefuAppkey();
        // With no support app key from NB, the support SDK is never initialised and the calls
        // below are skipped.
        if (appkey==null || appkey.equals(""))return;
        // Both image-loader hooks return no image.
        Unicorn.init(context, appkey, options(), new UnicornImageLoader() {
            @Override
            public Bitmap loadImageSync(String uri, int width, int height) {
                return null;
            }

            @Override
            public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
            }
        });
        // Runs after Unicorn.init so that an app opened from a support notification goes straight
        // to the service window.
        parseIntent();
        addUnreadCountChangeListener(true);
    }

    /**
     * 解析intent，如果是打开客服消息页面，则执行相应动作
     */
    private void parseIntent() {

        // 检查是否客服的Notification
        if (sContext.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
            // Opens the service window with no source url, title or product detail.
            consultService(sContext, null, null, null);
            // Replacing the intent with an empty one stops a later parseIntent call from opening
            // the window again for the same notification.
            sContext.setIntent(new Intent());
        }
    }

    private static void consultService(Context context, String sourceUrl,
                                       String sourceTitle, ProductDetail detail) {
        ConsultSource source = new ConsultSource(sourceUrl, sourceTitle, null);
        source.productDetail = detail;
        Unicorn.openServiceActivity(context, "返回", source);
    }

    private YSFOptions options() {
        YSFOptions options = new YSFOptions();
        // Only the status bar notification config is set; every other option keeps its default.
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        return options;
    }


    /**
     * Tags the consultation with the app name and version, the game id and the current pfUid so
     * support can identify the player.
     */
    protected void QiYuonClick() {
        ConsultSource source = new ConsultSource("", "", "");
        source.title = "";// 提交咨询入口的页面标题
        source.uri = "";// 提交咨询入口的页面地址

        ProductDetail.Builder prodBuilder = new ProductDetail.Builder();

        prodBuilder.setTitle(NBUtils.getAppName(sContext) + NBUtils.getVersion(sContext));
        prodBuilder.setDesc("game_id:" + ConstNB.GAME_ID);
        prodBuilder.setNote("uid:" + NB.getInstance().getPFUid());

        source.productDetail = prodBuilder.build();
        // If the service is unavailable, the method returns without opening the window or telling
        // the user.
        if (!Unicorn.isServiceAvailable())
            return;
        Unicorn.openServiceActivity(sContext, "返回", source
        );
    }

}
