/*
 * Constants shared across the SDK. They cover the debug flag, the platform and version values sent
 * with every request, numbered interaction ids paired with component names and action names, and
 * numeric error codes with a shared message prefix.
 */
package com.zaldelio.sdk.configs;

/**   
 * <b>简要描述：</br></b>     
 * <p>
 *各种数据常量值定义
 * </p>  
 */
public class TBLConstants {
	/**
	 * Compile-time constant, so branches that test it are fixed when the code is built.
	 */
	public static final boolean IS_DEBUG = false;
	/********************************基础设置start********************************/
	/**
	 * 设备平台类型
	 */
	public static final String DEVICE_TYPE_ANDROID="1";
	/**
	 * 基础sdk版本
	 */
	public static final String SDK_VER="1.0.4";
	
	/**
	 * Negative, so it stays apart from the 101–123 interaction ids and the 10000–10009 error
	 * codes.
	 */
	public static final int MUST_VCODE_CODE = -8;
	
	/********************************基础设置end********************************/
	/**********************************交互id start*********************************/
	public static final int CODE_SDK_INIT = 101;
	public static final int CODE_LOGIN = 102;
	public static final int CODE_LOGIN_CHANGE = 103;
	public static final int CODE_LOGIN_QUICK = 104;
	public static final int CODE_LOGOUT = 105;
	public static final int CODE_REG_PHONE = 106;
	public static final int CODE_REG_PHONE_CAPTCHA = 108;
	public static final int CODE_PWD_PHONE_CAPTCHA = 109;
	public static final int CODE_REG_MAIL = 110;
	public static final int CODE_PWD_RESET_PHONE = 111;
	public static final int CODE_PWD_RESET_MAIL = 112;
	public static final int CODE_PWD_SET = 113;
	public static final int CODE_PAY = 114;
	public static final int CODE_PAY_HISORY = 115;
	public static final int CODE_PAY_ALI = 116;
	public static final int CODE_PAY_YEE = 117;
	public static final int CODE_PAY_19 = 118;
	public static final int CODE_BIND_PHONE = 119;
	public static final int CODE_BIND_MAIL = 120;
	public static final int CODE_REG_MAIL_CAPTCHA = 121;
	public static final int CODE_CHECK_MUTK = 122;
	public static final int CODE_NOTICE = 123;
	
	/**
	 * Component names are lowercase with underscores. Each one matches the CODE_ id with the same
	 * suffix above.
	 */
	public static final String COMPONENT_SDK_INIT = "sdk";
	public static final String COMPONENT_LOGIN = "login";
	public static final String COMPONENT_LOGIN_CHANGE = "login_change";
	public static final String COMPONENT_LOGIN_QUICK = "login_quick";
	public static final String COMPONENT_LOGOUT = "logout";
	public static final String COMPONENT_REG_PHONE = "reg_phone";
	public static final String COMPONENT_REG_PHONE_CAPTCHA = "reg_phone_captcha";
	public static final String COMPONENT_PWD_PHONE_CAPTCHA = "pwd_phone_captcha";
	public static final String COMPONENT_REG_MAIL = "reg_mail";
	public static final String COMPONENT_PWD_RESET_PHONE = "pwd_reset_phone";
	public static final String COMPONENT_PWD_RESET_MAIL = "pwd_reset_mail";
	public static final String COMPONENT_PWD_SET = "pwd_set";
	public static final String COMPONENT_PAY = "pay";
	public static final String COMPONENT_PAY_HISORY = "pay_history";
	public static final String COMPONENT_PAY_ALI = "pay_ali";
	public static final String COMPONENT_PAY_YEE = "pay_yee";
	public static final String COMPONENT_PAY_19 = "pay_19";
	public static final String COMPONENT_BIND_PHONE = "bind_phone";
	public static final String COMPONENT_BIND_MAIL = "bind_mail";
	public static final String COMPONENT_REG_MAIL_CAPTCHA = "reg_mail_captcha";
	public static final String COMPONENT_CHECK_MUTK = "check_mutk";
	public static final String COMPONENT_NOTICE = "notice";
	
	/**
	 * Action names: view, click and error.
	 */
	public static final String ACTION_VIEW = "view";
	public static final String ACTION_CLICK = "click";
	public static final String ACTION_ERROR = "error";
	/**********************************交互id end***********************************/
	/*************************************错误码start*******************************/
	public static final String ERROR_CODE_MSG ="系统错误:";
	public static final int ERROR_CODE_CANCEL = 10000;
	public static final int ERROR_CODE_CHECK = 10001;
	public static final int ERROR_CODE_LOGINQK = 10002;
	public static final int ERROR_CODE_LOGIN = 10003;
	public static final int ERROR_CODE_EDITPASS = 10004;
	public static final int ERROR_CODE_FIND_MAIL = 10005;
	public static final int ERROR_CODE_FIND_PHONE = 10006;
	public static final int ERROR_CODE_REG_MAIL = 10007;
	public static final int ERROR_CODE_REG_PHONE = 10008;
	public static final int ERROR_CODE_WRONG_UID = 10009;
	
}
