/*
 * Screen that links a phone number to the current account: it sends a verification code, counts
 * down sixty seconds on the code button, and submits phone, code and two hashed passwords to the
 * bind endpoint. onCreateView wires the views, then initPayView reads the launching intent to
 * decide whether this is pay mode. A Timer thread feeds the countdown to the main-thread handler,
 * which shares count and timer with handleGetVerification, onPause and onDestroy. Submitting runs
 * handleNextBtnClick, then handleBindAccount, then handleBindAccountResponse; on success, pay mode
 * opens the payment screen and otherwise the user is logged in.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.content.Intent;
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
import com.zaldelio.sdk.TBLUserCenter;
import com.zaldelio.sdk.activitys.TBLPaymentActivity;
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
 * @ClassName: TBLBindPhoneFragment
 * @Description: 手机关联
 */
public class TBLBindPhoneFragment extends TBLBaseFragment implements
		View.OnClickListener {
	private TextView tblWrongTips;
	private TextView tblBindPhoneBackBtn;
	private TextView tblBindPhoneTitleTv;
	private TextView tblBindPhoneMailBtn;
	private EditText tblBindPhoneAccountEt;
	private EditText tblBindPhoneVerificationEt;
	private TextView tblBindPhoneVerificationBtn;
	private EditText tblBindPhoneNewPassEt;
	private EditText tblBindPhoneConfrimPassEt;
	private TextView tblBindPhoneNextBtn;
	/**
	 * Seconds left on the code button; each timer tick posts it and then decrements it, and the
	 * handler's 0 branch puts it back to 60.
	 */
	private int count = 60;
	private Timer timer;
	/**
	 * True when the launching intent carries a non-empty pay bind account; it switches the back
	 * button and the success path to the payment flow.
	 */
	private boolean isPay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ReportTool.report(getActivity(), TBLConstants.CODE_BIND_PHONE, TBLConstants.COMPONENT_BIND_PHONE, TBLConstants.ACTION_VIEW);
		View rootView = inflater.inflate(
				getLayoutId("fragment_tbl_register_phone"), container, false);
		initView(rootView);
		initData();
		// Runs after initView because it writes to tblWrongTips.
		initPayView();
		return rootView;
	}

	private void initData() {

	}

	private void initView(View rootView) {
		tblWrongTips = getViewbyId(rootView,
				"tbl_register_wrong_tips");
		tblBindPhoneBackBtn = getViewbyId(rootView,
				"tbl_register_phone_back");
		tblBindPhoneTitleTv = getViewbyId(rootView,
				"tbl_register_phone_title");
		tblBindPhoneMailBtn = getViewbyId(rootView,
				"tbl_register_phone_email");
		tblBindPhoneAccountEt = getViewbyId(rootView,
				"tbl_register_phone_account");
		tblBindPhoneVerificationEt = getViewbyId(rootView,
				"tbl_register_phone_verification");
		tblBindPhoneVerificationBtn = getViewbyId(rootView,
				"tbl_register_phone_verification_btn");
		tblBindPhoneNewPassEt = getViewbyId(rootView,
				"tbl_register_phone_new_pass");
		tblBindPhoneConfrimPassEt = getViewbyId(rootView,
				"tbl_register_phone_confirm_pass");

		tblBindPhoneNextBtn = getViewbyId(rootView,
				"tbl_register_phone_next");

		tblBindPhoneBackBtn.setOnClickListener(this);
		tblBindPhoneMailBtn.setOnClickListener(this);
		tblBindPhoneNextBtn.setOnClickListener(this);
		tblBindPhoneVerificationBtn.setOnClickListener(this);

		tblBindPhoneTitleTv.setText("手机关联");
		tblBindPhoneMailBtn.setText("邮箱关联");
	}

	private void initPayView() {
		Intent intent = getActivity().getIntent();
		String bindAccount = intent.getStringExtra(TBLUserCenter.PAY_BIND_ACCOUNT);
		// TextUtils.isEmpty treats a missing extra (null) and an empty string alike, so both mean
		// not paying.
		isPay = !TextUtils.isEmpty(bindAccount);
		if (isPay) {
			tblWrongTips.setText("为了您的支付安全请绑定账号");
		}
	}

	@Override
	public void onClick(View view) {
		// Every click clears the previous error before the branch that may set a new one.
		tblWrongTips.setText("");
		if (view == tblBindPhoneBackBtn) {
			if (isPay) {
				// In pay mode, leaving reports the charge as cancelled and closes the whole
				// activity instead of popping one page.
				TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
				getActivity().finish();
			} else {
				if (pageChangeListener != null) {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
				}
			}

		} else if (view == tblBindPhoneMailBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_BIND_MAIL, null);
			}
		} else if (view == tblBindPhoneNextBtn) {
			handleNextBtnClick();
		} else if (view == tblBindPhoneVerificationBtn) {
			handleGetVerification();
		}

	}

	private void handleGetVerification() {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		String phone = tblBindPhoneAccountEt.getText().toString();
		// 判断手机号码合法性
		String errorTips = Tools.getVcodeAllowable(Tools.TYPE_PHONE, phone);
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		// Stays disabled until the handler's 0 branch re-enables it, so a second tap can't start
		// another timer while one runs.
		tblBindPhoneVerificationBtn.setEnabled(false);

		timer = new Timer();
		// Delay 0 and period 1000: the first tick sends 60 at once, then 59, 58 and so on, and the
		// tick that sends 0, about 60 seconds later, makes the handler reset the button. Ticks run
		// on the timer's own thread, so only the handler touches views.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(count--);
			}
		}, 0, 1000);
		// 获取验证码
		Tools.sendVcode(getActivity(), "phone", phone, "bind", supplierId,
				supplierKey, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						TBLResponseModel model = JsonUtils
								.json2ResponseModel(response);
						// Any code other than 1 shows the server message and sends 0, so the
						// countdown stops and the button can be used again at once.
						if (!(model.code == 1)) {
							tblWrongTips.setText(model.msg);
							handler.sendEmptyMessage(0);
						}
						ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE_CAPTCHA, TBLConstants.COMPONENT_REG_PHONE_CAPTCHA, TBLConstants.ACTION_CLICK, model.code);
					}
				});
	}

	// 验证码倒计时
	Handler handler = new Handler() {
		// Runs on the main thread; what is the number of seconds left, and 0 means stop: re-enable
		// the button, restore its label, cancel the timer and reset count for the next request.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				tblBindPhoneVerificationBtn.setEnabled(true);
				tblBindPhoneVerificationBtn.setText("获取验证码");
				timer.cancel();
				count = 60;
			} else {
				tblBindPhoneVerificationBtn.setText(msg.what + "秒");
			}
		}
	};

	private void handleNextBtnClick() {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");

		String phone = tblBindPhoneAccountEt.getText().toString();
		String vcode = tblBindPhoneVerificationEt.getText().toString();
		String newPass = tblBindPhoneNewPassEt.getText().toString();
		String confrimPass = tblBindPhoneConfrimPassEt.getText().toString();

		// A non-empty string from submitAllowable is the message to show; an empty one means every
		// field passed.
		String errorTips = Tools.submitAllowable(Tools.TYPE_PHONE, phone, vcode, newPass,
				confrimPass);
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}

		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		TBLUserModel user = UserDBManager.getInstance(getActivity())
				.currentUser();
		// With no stored user, the token is sent as an empty string.
		params.put("mutk", user == null ? "" : user.mutk);
		params.put("vcode", vcode);
		params.put("pp", phone);
		// Passwords are sent only as MD5 digests, and both the new password and its confirmation
		// are included.
		params.put("pwd", MD5.encode(newPass));
		params.put("repwd", MD5.encode(confrimPass));
		params.setBaseParams(getActivity(), params, gId, supplierId,
				transgerParams.frm, transgerParams.fdata);

		handleBindAccount(params);
	}

	/**
	 * Signs the fully built map with supplierKey before sending, so every field must already be in
	 * the map when this is called; the loading view is hidden on both the success and error paths.
	 */
	private void handleBindAccount(TBLParamsMap<String, String> params) {
		// 计算签名
		params.setSign(params, supplierKey);

		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas(
				"https://login.sdk-host.example/user/bind/", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						handleBindAccountResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						tblWrongTips.setText("关联失败,稍后再试");
					}
				});
	}

	private void handleBindAccountResponse(JSONObject response) {
		TBLResponseModel model = JsonUtils.json2ResponseModel(response);
		// Code 1 is success: data is parsed into a user and stored locally before the flow
		// continues.
		if (model.code == 1) {
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			boolean flag = UserDBManager.getInstance(getActivity())
					.saveOrUpdateUser(user);
			// When the local save fails, an error is reported and the screen backs out: pay mode
			// cancels the charge and closes, otherwise the page is popped.
			if (flag) {
				if (isPay) {
					// Passes transgerParams on to the payment activity, then finishes this one.
					getActivity().startActivity(
							new Intent(getActivity(),
									TBLPaymentActivity.class).putExtra(TBLUserCenter.TBL_TRANSFER_PARAMS, transgerParams));

					getActivity().finish();
				} else {
					loginStartGame(model.code, user.uid, user.access_token, "");
				}
			} else {
				ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE, TBLConstants.COMPONENT_REG_PHONE, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_REG_PHONE);
				if (isPay) {
					TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
					getActivity().finish();
				} else {
					if (pageChangeListener != null) {
						pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
					}
				}

			}
		} else {
			tblWrongTips.setText(model.msg);
		}
		// Reported for every response, success or not, with the server code.
		ReportTool.report(getActivity(), TBLConstants.CODE_BIND_PHONE, TBLConstants.COMPONENT_BIND_PHONE, TBLConstants.ACTION_CLICK, model.code);
	}

	@Override
	public void onDestroy() {
		// Drops queued countdown messages and stops the timer so neither touches views after the
		// fragment is gone.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		tblWrongTips.setText("");
		tblBindPhoneAccountEt.setText("");
		tblBindPhoneVerificationEt.setText("");
		tblBindPhoneNewPassEt.setText("");
		tblBindPhoneConfrimPassEt.setText("");
		// Only when a countdown was started: cancelling stops further ticks, clearing the queue
		// drops pending ones, and dispatching 0 directly runs the reset synchronously, so the
		// button is usable when the page returns.
		if (timer != null) {
			timer.cancel();
			// 立即复位验证码按钮和倒计时
			handler.removeCallbacksAndMessages(null);
			handler.dispatchMessage(handler.obtainMessage(0));
		}
	}

}
