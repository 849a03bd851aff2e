/*
 * A second set of account addresses on its own HOST. The paths mirror TBLUrlConfigs, but send-code
 * and login-code sit under user/ instead of tools/.
 */
package com.zaldelio.sdk.configs;

/**   
 * <b>简要描述：</br></b>     
 * <p>
 * 地址模块
 * </p>  
 */
public class UrlConfigs {
	public static final String HOST = "http://i.accounthub.example/";
	
	public static final String URL_LOGIN = HOST + "user/login/";
	public static final String URL_REGISTER = HOST + "user/reg/";
	public static final String URL_REGISTER_QK = HOST + "user/qk_reg/";
	/**
	 * Resolves to the same path as URL_LOGIN, not to a checkmutk path.
	 */
	public static final String URL_CHECK_MUTK = HOST + "user/login/";
	public static final String URL_EDIT_PWD = HOST + "user/setpwd/";
	public static final String URL_FIND_PASS = HOST + "user/resetpwd/";
	public static final String URL_BIND = HOST + "user/bind/";
	public static final String URL_LOGOUT = HOST + "user/logout/";
	public static final String URL_SEND_CODE = HOST + "user/sendcode/";
	public static final String URL_GET_LOGIN_CODE = HOST + "user/getlogincode/";
	
}
