/*
 * Shows the email registration page. The user enters an address, asks for a verification code,
 * then submits the code with a password and its confirmation. A tap on the code button starts a
 * one-second Timer whose ticks post the remaining seconds to the Handler; the Handler relabels the
 * button on the main thread and re-enables it at zero, and a failed send posts zero early.
 * Submitting validates the four fields, builds a parameter map with MD5-hashed passwords, signs it
 * and posts it, and on success saves the returned user and logs in. onPause and onDestroy stop the
 * countdown, and onPause also clears the form.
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

public class TBLRigisterMailFragment extends TBLBaseFragment implements View.OnClickListener {

	private TextView tblWrongTips;//错误提示
	private TextView tblRegisterMailBackBtn; // 返回按钮
	private TextView tblRegisterMailPhoneBtn; // 手机注册
	private EditText tblRegisterMailAccountEt; // 邮箱账号
	
	private EditText tblRegisterMailVerificationEt; // 验证码
	private TextView tblRegisterMailVerificationBtn; // 获取验证码
	
	private EditText tblRegisterMailNewPassEt; // 新密码
	private EditText tblRegisterMailConfrimPassEt; // 确认密码
	private TextView tblRegisterMailNextBtn; // 确认按钮
	
	/**
	 * Seconds left in the countdown. The timer thread reads and decrements it, and the Handler
	 * sets it back to 60 when it receives zero.
	 */
	private int count = 60;
	/**
	 * Takes countdown ticks from the Timer thread so the button is changed on the Handler's
	 * thread; msg.what carries the seconds left. Zero restores the button and cancels the timer.
	 * The timer already exists by then, because zero is only sent after a timer has been created.
	 */
	Handler handler = new Handler()  
    {  
		@Override  
        public void handleMessage(Message msg)
		{  
			if (msg.what == 0) {
				tblRegisterMailVerificationBtn.setEnabled(true);
				tblRegisterMailVerificationBtn.setText("获取验证码");
				timer.cancel();
				count = 60;
			} else {
				// Example: the first tick is sent at once and carries 60, so the button shows
				// "60秒"; sixty seconds later a tick carries 0 and the reset branch runs.
				tblRegisterMailVerificationBtn.setText(msg.what + "秒");
			}
        };
    };

    /**
     * A new Timer is created for each accepted code request. It is null until the first request,
     * which is why onPause and onDestroy check it.
     */
    private Timer timer;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is looked up by name, and its views and listeners are wired before the view
		// is returned.
		View rootView = inflater.inflate(getLayoutId("fragment_tbl_register_mail"), container, false);
		initView(rootView);
		initData();
		return rootView;
	}

	/**
	 * 初始化视图
	 */
	private void initView(View rootView) {
		tblWrongTips = getViewbyId(rootView, "tbl_register_mail_wrong_tips");
		tblRegisterMailBackBtn = getViewbyId(rootView, "tbl_register_mail_back");
		tblRegisterMailPhoneBtn = getViewbyId(rootView, "tbl_register_mail_phone");
		tblRegisterMailAccountEt = getViewbyId(rootView, "tbl_register_mail_account");
		tblRegisterMailNewPassEt = getViewbyId(rootView, "tbl_register_mail_new_pass");
		tblRegisterMailConfrimPassEt = getViewbyId(rootView, "tbl_register_mail_confirm_pass");
		tblRegisterMailNextBtn = getViewbyId(rootView, "tbl_register_mail_next");
		tblRegisterMailVerificationEt = getViewbyId(rootView, "tbl_register_mail_verification");
		tblRegisterMailVerificationBtn = getViewbyId(rootView, "tbl_register_mail_verification_btn");
		
		tblRegisterMailBackBtn.setOnClickListener(this);
		tblRegisterMailPhoneBtn.setOnClickListener(this);
		tblRegisterMailNextBtn.setOnClickListener(this);
		tblRegisterMailVerificationBtn.setOnClickListener(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		
		
	}

	@Override
	public void onClick(View view) {
		// The back button and the phone-register link both pop this page. The other two buttons
		// start the submit flow and the code-request flow.
		if (view == tblRegisterMailBackBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblRegisterMailPhoneBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblRegisterMailNextBtn) {
			handleMailNextBtnClick();
		} else if (view == tblRegisterMailVerificationBtn) {//发送验证码
			// "reg" is passed as the request type, which marks the code as one for registration.
			handleGetVerification("reg");
		}
	}

	/**
	 * 发送验证码
	 */
	private void handleGetVerification(String stype) {
		// Clears any earlier error before validating, so an old message is never shown beside a
		// new attempt.
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		
		String email = tblRegisterMailAccountEt.getText().toString();
		// getVcodeAllowable returns an error text for a bad address, and an empty string when the
		// code may be sent.
		String errorTips = Tools.getVcodeAllowable(Tools.TYPE_MAIL, email);// 是否可发送验证码
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		
		// The button is disabled before the request so repeated taps cannot start a second timer
		// while one is running.
		tblRegisterMailVerificationBtn.setEnabled(false);
		timer = new Timer();
		// A delay of 0 and a period of 1000 ms make the first tick arrive at once, then one per
		// second. count-- sends the value before it is decremented.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(count --);
			}
		}, 0, 1000);
		
		// Only the success listener is passed. A code other than 1 shows the server message and
		// posts zero, which ends the countdown early so the user can retry. The result code is
		// reported in either case.
		Tools.sendVcode(getActivity(), "mail", email, stype,supplierId, supplierKey,new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TBLResponseModel model = JsonUtils.json2ResponseModel(response);
				if (model.code != 1) {
					tblWrongTips.setText(model.msg);
					handler.sendEmptyMessage(0);
				}
				ReportTool.report(getActivity(), TBLConstants.CODE_REG_MAIL_CAPTCHA, TBLConstants.COMPONENT_REG_MAIL_CAPTCHA, TBLConstants.ACTION_CLICK, model.code);
			}
		});
	}
	
	/**
	 * 邮箱注册
	 */
	private void handleMailNextBtnClick() {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		
		String mail = tblRegisterMailAccountEt.getText().toString();
		String vcode = tblRegisterMailVerificationEt.getText().toString();
		String newPass = tblRegisterMailNewPassEt.getText().toString();
		String confrimPass = tblRegisterMailConfrimPassEt.getText().toString();
		
		// submitAllowable checks all four raw inputs together, including both passwords, and
		// returns empty when the request may go out.
		String errorTips = Tools.submitAllowable(Tools.TYPE_MAIL, mail, vcode, newPass, confrimPass);// 是否可发送邮箱注册请求
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		// Both passwords are sent as MD5 hashes, not as typed; pp carries the email address.
		params.put("vcode", vcode);
		params.put("pp", mail);
		params.put("pwd", MD5.encode(newPass));
		params.put("repwd", MD5.encode(confrimPass));
		
		// setBaseParams receives the game id, the supplier id, and the frm and fdata values passed
		// to this page.
		params.setBaseParams(getActivity(), params, gId, supplierId, transgerParams.frm, transgerParams.fdata);
		handleRegister(params);
	}
	
	/**
	 * 邮箱注册请求
	 */
	private void handleRegister(TBLParamsMap<String, String> params) {//params 注册参数
		// stype is added before setSign is called, so it is among the parameters handed over for
		// signing with supplierKey.
		params.put("stype", "reg");//stype请求类型

		params.setSign(params, supplierKey);
		
		// The loading indicator is hidden in both the success listener and the error listener.
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://login.example/user/reg/", 
				params, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						
						TBLResponseModel model = JsonUtils.json2ResponseModel(response);
						// Code 1 means the account was created and logged in. The user parsed from
						// data is stored locally before login continues.
						if (model.code == 1) {//注册，登录成功。
							TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
							boolean saveUser = UserDBManager.getInstance(getActivity()).saveOrUpdateUser(user);
							if (saveUser) {		
								loginStartGame( model.code,user.uid, user.access_token,"");
							} else {
								// If the local save fails, the error is reported and the page
								// switches to the login page instead of logging in.
								ReportTool.report(getActivity(), TBLConstants.CODE_REG_MAIL, TBLConstants.COMPONENT_REG_MAIL, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_REG_MAIL);
								if (pageChangeListener != null) {
									pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_LOGIN, null);
								}
							}
						} else {
							tblWrongTips.setText(model.msg);
						}
						
						// Every parsed response is reported with its code. Network failures reach
						// only the error listener and are not reported.
						ReportTool.report(getActivity(), TBLConstants.CODE_REG_MAIL, TBLConstants.COMPONENT_REG_MAIL, TBLConstants.ACTION_CLICK, model.code);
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
	
	@Override
	public void onDestroy() {
		// Drops queued ticks and stops the timer, so no message reaches the views after the
		// fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Clears the form so the page shows empty fields when it returns.
		tblWrongTips.setText("");
		tblRegisterMailAccountEt.setText("");
		tblRegisterMailVerificationEt.setText("");
		tblRegisterMailNewPassEt.setText("");
		tblRegisterMailConfrimPassEt.setText("");
		
		if (timer != null) {
			timer.cancel();
			// 立即复位验证码按钮和倒计时
			handler.removeCallbacksAndMessages(null);
			// dispatchMessage runs the zero branch at once on this thread, after queued ticks are
			// removed. The button is re-enabled and count is reset to 60 before the page is left.
			handler.dispatchMessage(handler.obtainMessage(0));
		}
	}
}
