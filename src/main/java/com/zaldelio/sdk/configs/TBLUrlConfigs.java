/*
 * Server addresses for the SDK. Account and tool endpoints are built from one HOST, while payment
 * and reporting use hosts of their own.
 */
package com.zaldelio.sdk.configs;

/**   
 * <b>简要描述：</br></b>     
 * <p>
 * 地址模块
 * </p>  
 */
public class TBLUrlConfigs {
	/**
	 * HOST ends in "/", so each path below is added without a leading slash. URL_NOTICE has no
	 * trailing slash, unlike the others.
	 */
	public static final String HOST = "https://login.gameportal.example/";
	public static final String URL_LOGIN = HOST + "user/login/";
	public static final String URL_REGISTER = HOST + "user/reg/";
	public static final String URL_REGISTER_QK = HOST + "user/qk_reg/";
	public static final String URL_CHECK_MUTK = HOST + "user/checkmutk/";
	public static final String URL_EDIT_PWD = HOST + "user/setpwd/";
	public static final String URL_FIND_PASS = HOST + "user/resetpwd/";
	public static final String URL_BIND = HOST + "user/bind/";
	public static final String URL_LOGOUT = HOST + "user/logout/";
	public static final String URL_SEND_CODE = HOST + "tools/sendcode/";
	public static final String URL_GET_LOGIN_CODE = HOST + "tools/getlogincode/";
	public static final String URL_NOTICE = HOST + "notice/g";
	
	/**
	 * 支付相关
	 */
	public static final String URL_PAY = "https://pay.gameportal.example/pay/";
	public static final String URL_PAY_CLOSE = "https://pay.gameportal.example/close/";
	public static final String URL_PAY_RECORD = "https://pay.gameportal.example/record/";
	
	/**
	 * The only address here that uses plain http.
	 */
	public static final String URL_REPORT_DATA = "http://tj.gameportal.example/";
}
