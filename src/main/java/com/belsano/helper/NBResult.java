/*
 * Defines the status codes passed to onResult, grouped by hundreds: 1xx init, 2xx login, 3xx pay
 * and order, 4xx logout and phone binding, 500 exit.
 */
package com.belsano.helper;

import java.util.HashMap;
import java.util.Map;

public interface NBResult {

	int SUCCESS = 0;
	int FAILED = 1;

	int INIT_SUCCESS			= 100;
	int INIT_FAILED				= 101;
	int INIT_START				= 102;
	int INIT_STARTFACEOFF		= 103;

	int LOGIN_SUCCESS			= 200;
	int LOGIN_FAILED			= 201;
	int LOGIN_START				= 202;
	
	int PAY_SUCCESS				= 300;
	int PAY_FAILED				= 301;
	int PAY_ORDER_SUCCESS		= 302; //订单创建成功
	int PAY_ORDER_FAILED		= 303; //订单创建失败
	int NBPAY_SUCCESS			= 304;
	int NBPAY_FAILED			= 305; //签名错误或未知错误
	int NBPAY_CANCEL			= 306; //取消了支付

	/**
	 * Sits in the 3xx pay range although it concerns phone binding.
	 */
	int NB_BIND_PHONE			= 307; //显示绑定手机号页面
	
	int LOGOUT_SUCCESS			= 400;
	int LOGOUT_FAILED			= 401;
	
	int EXIT_SUCCESS			= 500; //退出

	int NB_BIND_PHONE_SUCCESS = 402; //成功
	int NB_BIND_PHONE_FAILED	= 403; //手机号已绑定或其他错误

	int NB_BIND_PHONE_GET_CODE_FAILED = 404; //获取验证码-失败
	int NB_BIND_PHONE_GET_CODE_SUCCESS = 405;//获取验证码-成功

	int NB_BIND_PHONE_CHECK_SUCCESS = 406;//手机验证码正确 && 密码年龄验证等等
	int NB_BIND_PHONE_CHECK_FAILED = 407;//手机验证码不正确 || 密码年龄验证等其他错误

	/**
	 * As an interface field it is static and final: one map shared by every user, with a fixed
	 * reference whose contents can still change.
	 */
	Map<String,String> DEFAULT_RESULT = new HashMap<String,String>();

	/**
	 * Takes one of the codes plus string data; Faceoff sends LOGIN_SUCCESS with pfUid and pfToken.
	 */
	void onResult(int code, Map<String,String> result);
}
