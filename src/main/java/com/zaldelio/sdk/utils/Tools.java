/*
 * Static helpers for account forms. They cover regex checks for email and mobile numbers, a
 * password length rule, and validators that return the first user-facing error message or null.
 * There is also a dialer launcher, a screen-size helper and a signed POST asking the server to
 * send a verification code.
 */
package com.zaldelio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.assistants.TBLParamsMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 功能描述:工具类
 */

public class Tools {
	public final static int TYPE_PHONE = 0;
	public final static int TYPE_MAIL = 1;
	/**
	 * 功能描述:验证邮箱
	 * @param email
	 * @return
	 */
	public static boolean checkEmail(String email) {   
		boolean flag = false;
		try {    
			String check = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";    
			Pattern regex = Pattern.compile(check);    
			Matcher matcher = regex.matcher(email);    
			flag = matcher.matches();   
		} catch (Exception e) {    
			flag = false;  
		}   
		return flag; 
	}
	/**
	 * 功能描述:验证手机号码
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles){   
        boolean flag = false; 
        try{  
        	// Exactly 11 digits starting with 1, e.g. 12345678901 matches and a 10-digit number
        	// does not.
        	Pattern p = Pattern.compile("^1[0-9]{10}$");  
        	Matcher m = p.matcher(mobiles);  
        	flag = m.matches();  
        }catch(Exception e){  
        	flag = false;  
        }  
        return flag;  
	}
	/**
	 * 功能描述:打开拨号界面
	 * @param context
	 * @param phoneNumber
	 */
	public static void callPhone(Context context, String phoneNumber){ 
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +  
        		phoneNumber));
        // NEW_TASK lets a non-Activity context, such as the application context, start the dialer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * 功能描述:获取验证码
	 * @param context
	 * @param type 0、手机号 1、邮箱
	 * @param pp 手机号或者邮箱
	 * @param stype 1、找回密码 2、注册
	 * @param listener
	 */
	public static void sendVcode(final Context context, String type, 
			String pp, String stype, String supplierId, String supplierKey, 
			Response.Listener<JSONObject> listener) {
		TBLParamsMap<String,String> params = new TBLParamsMap<String, String>();
		params.put("type", type);
		params.put("pp", pp);
		params.put("device_id", DeviceUtils.getId(context));
		params.put("supplier_id", supplierId);
		params.put("stype", stype);
		// Signing happens after all five fields are in the map, using the key the caller supplies.
		params.setSign(params, supplierKey);
		String url = "http://login.gamesdk.example/tools/sendcode/";
		// Success goes straight to the caller's listener; a network failure only shows a toast,
		// and the caller is not told.
		VolleyUtils.getInstance(context).getJsonDatas(url, params, listener, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, "发送验证码失败，稍后再试", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
	/**
	 * 功能描述:密码长度验证
	 * @param pwd
	 */
	public static boolean checkPwdLen(String pwd){
		// Returns true when the length is out of range, e.g. 5 or 19 characters give true and 6
		// through 18 give false; a null password throws.
		int length = pwd.length();
		if(length < 6 || length >18){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 功能描述:密码长度错误提示
	 * @return
	 */
	public static String pwdLenWrongTips(){
		return "密码长度为6-18";
	}
	/**
	 * 功能描述:获取屏幕宽高中较小的值
	 * @param activity
	 * @return
	 */
    public static int getHight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		// Smaller of width and height, e.g. 1080 for a 1080x1920 display, so the result does not
		// depend on orientation.
		return (w_screen < h_screen ? w_screen : h_screen);
	}
    /**
     * 功能描述:获取验证码的合法性（之前）
     * @param type
     * @param account
     * @return
     */
    public static String getVcodeAllowable(int type, String account) {
		// Returns null when the account passes; an unknown type also returns null because no case
		// matches.
		String tips = null;
		switch (type) {
		case TYPE_PHONE:
			if (TextUtils.isEmpty(account)) {
				tips = "请输入手机号";
			} else if (!Tools.isMobileNO(account)) {
				tips = "手机号格式不正确";
			}
			break;
		case TYPE_MAIL:
			if (TextUtils.isEmpty(account)) {
				tips = "请输入邮箱";
			} else if (!Tools.checkEmail(account)) {
				tips = "邮箱格式不正确";
			}
			break;
		}
		return tips;
	}
    /**
     * 功能描述:提交的合法性
     * @param type
     * @param account
     * @param vcode
     * @param pass
     * @param rePass
     * @return
     */
	public static String submitAllowable(int type, String account, String vcode,
			String pass, String rePass) {
		String tips = null;
		// The account is checked first, and an unknown type returns null at once without checking
		// the other fields.
		switch (type) {
		case TYPE_PHONE:
			if (TextUtils.isEmpty(account)) {
				tips = "请输入手机号";
			} else if (!Tools.isMobileNO(account)) {
				tips = "手机号格式不正确";
			}
			break;
		case TYPE_MAIL:
			if (TextUtils.isEmpty(account)) {
				tips = "请输入邮箱";
			} else if (!Tools.checkEmail(account)) {
				tips = "邮箱格式不正确";
			}
			break;
		default:
			return null;
		}
		// The remaining fields are checked in form order (code, password, its length,
		// confirmation, equality), and only the first failure's message is returned.
		if (tips == null) {
			if (TextUtils.isEmpty(vcode)) {
				tips = "请输入验证码";
			} else if (TextUtils.isEmpty(pass)) {
				tips = "请输入密码";
			} else if (Tools.checkPwdLen(pass)) {
				tips = Tools.pwdLenWrongTips();
			} else if (TextUtils.isEmpty(rePass)) {
				tips = "请输入确认密码";
			} else if (!pass.equals(rePass)) {
				tips = "两次密码不一致";
			}
		}
		return tips;
	}

}
