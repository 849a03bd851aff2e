/*
 * Shows the phone registration page, which follows the same steps as the email page. A phone
 * number is validated, then a verification code is requested while a one-second Timer drives a
 * 60-second countdown on the code button through the Handler. Submitting checks the number, code
 * and both passwords, sends MD5-hashed passwords in a signed map, and hands the reply to
 * handleRegisterResponse. A successful reply is saved as the local user before login, and a failed
 * save is reported and pops the page. The Mail button opens email registration, and onPause clears
 * the form and resets the countdown.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.Tools;
import com.zaldelio.sdk.utils.VolleyUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 手机注册
 * 
 */
public class TBLRigisterPhoneFragment extends TBLBaseFragment implements View.OnClickListener {

	private TextView tblWrongTips;//错误提示
	private TextView tblRegisterPhoneBackBtn; // 返回按钮
	private TextView tblRegisterPhoneTitleTv; // 标题栏
	private TextView tblRegisterPhoneMailBtn; // 邮箱注册
	private EditText tblRegisterPhoneAccountEt; // 手机号
	
	private EditText tblRegisterPhoneVerificationEt; // 验证码
	private TextView tblRegisterPhoneVerificationBtn; // 获取验证码
	
	private EditText tblRegisterPhoneNewPassEt; // 新密码
	private EditText tblRegisterPhoneConfrimPassEt; // 确认密码
	private TextView tblRegisterPhoneNextBtn; // 确认按钮
	
	/**
	 * Countdown value shared by the timer thread and the Handler. Each tick sends the current
	 * value and then decrements it.
	 */
	private int count = 60;
	/**
	 * Runs on the thread that created it, so the button text can be changed from timer ticks. A
	 * message of 0 ends the countdown: it re-enables the button, cancels the timer and restores
	 * count to 60.
	 */
	Handler handler = new Handler()  
    {  
		@Override  
        public void handleMessage(Message msg)
		{  
			if (msg.what == 0) {
				tblRegisterPhoneVerificationBtn.setEnabled(true);
				tblRegisterPhoneVerificationBtn.setText("获取验证码");
				timer.cancel();
				count = 60;
			} else {
				// Example: after three ticks the button has shown 60, 59 and 58, with "58秒" now
				// showing.
				tblRegisterPhoneVerificationBtn.setText(msg.what + "秒");
			}
        };
    };
    /**
     * Null until the first accepted code request; each request replaces it with a new Timer.
     */
    private Timer timer;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout found by resource name, then binds the views before returning the
		// root.
		View rootView = inflater.inflate(getLayoutId("fragment_tbl_register_phone"), container, false);
		initView(rootView);
		initData();
		return rootView;
	}

	/**
	 * 初始化数据
	 */
	
	private void initData() {
		
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(View rootView) {
		tblWrongTips = getViewbyId(rootView, "tbl_register_wrong_tips");
		tblRegisterPhoneBackBtn = getViewbyId(rootView, "tbl_register_phone_back");
		tblRegisterPhoneMailBtn = getViewbyId(rootView, "tbl_register_phone_email");
		tblRegisterPhoneAccountEt = getViewbyId(rootView, "tbl_register_phone_account");
		tblRegisterPhoneVerificationEt = getViewbyId(rootView, "tbl_register_phone_verification");
		tblRegisterPhoneVerificationBtn = getViewbyId(rootView, "tbl_register_phone_verification_btn");
		tblRegisterPhoneNewPassEt = getViewbyId(rootView, "tbl_register_phone_new_pass");
		tblRegisterPhoneConfrimPassEt = getViewbyId(rootView, "tbl_register_phone_confirm_pass");
		tblRegisterPhoneNextBtn = getViewbyId(rootView, "tbl_register_phone_next");
		
		tblRegisterPhoneBackBtn.setOnClickListener(this);
		tblRegisterPhoneMailBtn.setOnClickListener(this);
		tblRegisterPhoneNextBtn.setOnClickListener(this);
		tblRegisterPhoneVerificationBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {	
		// Every tap clears the error line first, whichever button was pressed.
		tblWrongTips.setText("");
		
		if (view == tblRegisterPhoneBackBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblRegisterPhoneMailBtn) {
			if (pageChangeListener != null) {
				// Unlike the back button, this asks the listener for the email registration page.
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_RIGSTER_MAIL, null);
			}
		} else if (view == tblRegisterPhoneNextBtn) {
			handleNextBtnClick();
		} else if (view == tblRegisterPhoneVerificationBtn) {
			handleGetVerification();
		}
	}

	/**
	 * 发送验证码
	 */
	private void handleGetVerification() {
		// The error line is made visible here because the validation below may write into it.
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		
		String phone = tblRegisterPhoneAccountEt.getText().toString();
		// The number is checked before anything else changes. On an error message the button stays
		// enabled and no timer starts.
		String errorTips = Tools.getVcodeAllowable(Tools.TYPE_PHONE, phone);
		if (!TextUtils.isEmpty(errorTips)) {//是否可发送验证码
			tblWrongTips.setText(errorTips);
			return;
		}
		
		// The button is disabled so it cannot be tapped again until the Handler receives zero.
		tblRegisterPhoneVerificationBtn.setEnabled(false);
		timer = new Timer();
		// The first tick fires immediately and the rest follow every 1000 ms. Sixty-one ticks,
		// carrying 60 down to 0, reach the reset branch.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(count --);
			}
		}, 0, 1000);
		
		
		// The send and the countdown run in parallel. A code other than 1 shows the server message
		// and posts 0, which re-enables the button at once; every response code is reported.
		Tools.sendVcode(getActivity(), "phone", phone, "reg", supplierId,supplierKey,new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TBLResponseModel model = JsonUtils.json2ResponseModel(response);
				if (model.code != 1) {
					tblWrongTips.setText(model.msg);
					handler.sendEmptyMessage(0);
				}
				ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE_CAPTCHA, TBLConstants.COMPONENT_REG_PHONE_CAPTCHA, TBLConstants.ACTION_CLICK, model.code);
			}
		});
	}
	
	/**
	 * 手机注册
	 */
	private void handleNextBtnClick() {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		
		String phone = tblRegisterPhoneAccountEt.getText().toString();
		String vcode = tblRegisterPhoneVerificationEt.getText().toString();
		String newPass = tblRegisterPhoneNewPassEt.getText().toString();
		String confrimPass = tblRegisterPhoneConfrimPassEt.getText().toString();
		
		// Returns a message for the first rule the inputs break, or empty when registration may be
		// sent.
		String errorTips = Tools.submitAllowable(Tools.TYPE_PHONE, phone, vcode, newPass, confrimPass);// 是否可发送手机注册请求
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		params.put("vcode", vcode);
		params.put("pp", phone);
		// pp holds the phone number, and both password fields are MD5-hashed before being sent.
		params.put("pwd", MD5.encode(newPass));
		params.put("repwd", MD5.encode(confrimPass));
		
		// Adds the shared request fields from the game id, the supplier id and this page's frm and
		// fdata.
		params.setBaseParams(getActivity(), params, gId, supplierId, transgerParams.frm,transgerParams.fdata);
		handleRegister(params);
	}
	
	/**
	 * 手机注册请求
	 */
	private void handleRegister(TBLParamsMap<String, String> params) {
		params.put("stype", "reg");//stype请求类型

		// Signing comes after stype is set, so the request type is part of the map given to
		// setSign.
		params.setSign(params, supplierKey);
		
		showLoading();
		
		// The loading indicator is hidden first in both callbacks, whether the request succeeds or
		// fails.
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://login.example/user/reg/", 
				params, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						
						handleRegisterResponse(response);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						tblWrongTips.setText("注册失败,稍后再试");
					}
				});
	}
	
	/**
	 * 处理手机注册响应
	 */
	private void handleRegisterResponse(JSONObject response) {
		
		// Code 1 carries the new user in data. Any other code only shows the server message.
		TBLResponseModel model = JsonUtils.json2ResponseModel(response);
		if (model.code == 1) {
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			// The user must be saved locally before login. If the save fails, the page is popped
			// after an error report.
			boolean saveUser = UserDBManager.getInstance(getActivity()).saveOrUpdateUser(user);
			if (saveUser) {
				loginStartGame(model.code,user.uid, user.access_token,"");
			} else {
				ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE, TBLConstants.COMPONENT_REG_PHONE, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_REG_PHONE);
				if (pageChangeListener != null) {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
				}
			}
		} else {
			tblWrongTips.setText(model.msg);
		}
		
		// Reports the click together with the server's code for every parsed response, successful
		// or not.
		ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE, TBLConstants.COMPONENT_REG_PHONE, TBLConstants.ACTION_CLICK, model.code);
	}
	
	@Override
	public void onDestroy() {
		// Clears pending ticks and stops the timer when the fragment is destroyed, so no further
		// ticks update the button.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Every field is cleared so a later visit starts with an empty form.
		tblWrongTips.setText("");
		tblRegisterPhoneAccountEt.setText("");
		tblRegisterPhoneVerificationEt.setText("");
		tblRegisterPhoneNewPassEt.setText("");
		tblRegisterPhoneConfrimPassEt.setText("");
		
		if (timer != null) {
			timer.cancel();
			// 立即复位验证码按钮和倒计时
			handler.removeCallbacksAndMessages(null);
			// Runs the zero branch synchronously after dropping queued ticks. The button is usable
			// again and count is back at 60 straight away.
			handler.dispatchMessage(handler.obtainMessage(0));
		}
	}
}
