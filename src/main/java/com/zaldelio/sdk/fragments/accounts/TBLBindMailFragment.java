/*
 * Shows the mail-binding page, where the current user ties an email address and a new password to
 * the account. Requesting a code validates the address, disables the code button and starts a
 * Timer that posts a falling count to the main-thread handler each second until 0 restores the
 * button; a failed send ends the countdown early. Submitting validates all four fields, builds
 * parameters with the stored user's mutk and hashed passwords, signs them and posts them. A
 * successful reply is saved as the current user and then either opens the payment screen or logs
 * into the game, depending on whether the screen was opened for payment.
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

public class TBLBindMailFragment extends TBLBaseFragment implements
		View.OnClickListener {
	private TextView tblBindMailBackBtn;
	private TextView tblBindMailTitleTv;
	private TextView tblBindMailPhoneBtn;
	private EditText tblBindMailAccountEt;
	private EditText tblBindMailVerificationEt;
	private TextView tblBindMailVerificationBtn;
	private EditText tblBindMailNewPassEt;
	private EditText tblBindMailConfrimPassEt;
	private TextView tblBindMailNextBtn;
	private TextView tblWrongTips;
	/**
	 * Seconds left on the code button; the timer posts and then decrements it, so messages run 60,
	 * 59 … 0, and the 0 message sets it back to 60.
	 */
	private int count = 60;
	private Timer timer;

	/**
	 * True when the hosting activity's intent carries a non-empty PAY_BIND_ACCOUNT extra; it
	 * decides where a successful bind leads.
	 */
	private boolean isPay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view event is reported each time the layout is created; the mail registration layout
		// is reused and relabelled in initView.
		ReportTool.report(getActivity(), TBLConstants.CODE_BIND_MAIL, TBLConstants.COMPONENT_BIND_MAIL, TBLConstants.ACTION_VIEW);
		View rootView = inflater.inflate(
				getLayoutId("fragment_tbl_register_mail"), container, false);
		initView(rootView);
		initData();
		initBindAccountView();
		return rootView;
	}

	private void initView(View rootView) {
		tblWrongTips = getViewbyId(rootView,
				"tbl_register_mail_wrong_tips");
		tblBindMailBackBtn = getViewbyId(rootView,
				"tbl_register_mail_back");
		tblBindMailTitleTv = getViewbyId(rootView,
				"tbl_register_mail_title");
		tblBindMailPhoneBtn = getViewbyId(rootView,
				"tbl_register_mail_phone");
		tblBindMailAccountEt = getViewbyId(rootView,
				"tbl_register_mail_account");
		tblBindMailNewPassEt = getViewbyId(rootView,
				"tbl_register_mail_new_pass");
		tblBindMailConfrimPassEt = getViewbyId(rootView,
				"tbl_register_mail_confirm_pass");
		tblBindMailNextBtn = getViewbyId(rootView,
				"tbl_register_mail_next");
		tblBindMailVerificationEt = getViewbyId(rootView,
				"tbl_register_mail_verification");
		tblBindMailVerificationBtn = getViewbyId(rootView,
				"tbl_register_mail_verification_btn");
		tblBindMailBackBtn.setOnClickListener(this);
		tblBindMailPhoneBtn.setOnClickListener(this);
		tblBindMailNextBtn.setOnClickListener(this);
		tblBindMailVerificationBtn.setOnClickListener(this);
		// The layout belongs to mail registration, so its title and phone link are relabelled for
		// binding.
		tblBindMailTitleTv.setText("邮箱关联");
		tblBindMailPhoneBtn.setText("手机关联");
	}

	private void initData() {
	}

	private void initBindAccountView() {
		String payBind = getActivity().getIntent().getStringExtra(
				TBLUserCenter.PAY_BIND_ACCOUNT);
		isPay = !TextUtils.isEmpty(payBind);
		if (isPay) {
			tblWrongTips.setText("为了您的支付安全请绑定账号");
		}
	}

	@Override
	public void onClick(View view) {
		if (view == tblBindMailBackBtn) {
			if (pageChangeListener != null) {
				pageChangeListener
						.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblBindMailPhoneBtn) {
			// The phone link also pops back, returning to the previous page rather than opening a
			// new one.
			if (pageChangeListener != null) {
				pageChangeListener
						.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblBindMailNextBtn) {
			handleMailNextBtnClick();
		} else if (view == tblBindMailVerificationBtn) {
			handleGetVerification("bind");
		}
	}

	private void handleGetVerification(final String stype) {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		String email = tblBindMailAccountEt.getText().toString();
		// A non-empty string from the validator is the message to show; an empty one means the
		// address may receive a code.
		String errorTips = Tools.getVcodeAllowable(Tools.TYPE_MAIL, email);
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		// Stays disabled until the handler receives 0, which blocks starting a second timer while
		// one is running.
		tblBindMailVerificationBtn.setEnabled(false);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; sending through handler moves the button update onto
				// the main thread. Example: at 0 s it sends 60, and at 60 s it sends 0.
				handler.sendEmptyMessage(count--);
			}
		}, 0, 1000);

		Tools.sendVcode(getActivity(), "mail", email, stype,
				supplierId, supplierKey, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						TBLResponseModel resp = JsonUtils
								.json2ResponseModel(response);
						// Any code other than 1 is a failed send: the server message is shown and
						// 0 is sent, so the countdown stops and the button re-enables at once.
						if (resp.code != 1) {
							tblWrongTips.setText(resp.msg);
							handler.sendEmptyMessage(0);
						}
						ReportTool.report(getActivity(), TBLConstants.CODE_REG_MAIL_CAPTCHA, TBLConstants.COMPONENT_REG_MAIL_CAPTCHA, TBLConstants.ACTION_CLICK, resp.code);
					}
				});
	}

	private void handleMailNextBtnClick() {
		tblWrongTips.setVisibility(View.VISIBLE);
		tblWrongTips.setText("");
		String mail = tblBindMailAccountEt.getText().toString();
		String vcode = tblBindMailVerificationEt.getText().toString();
		String newPass = tblBindMailNewPassEt.getText().toString();
		String confrimPass = tblBindMailConfrimPassEt.getText().toString();
		String errorTips = Tools.submitAllowable(Tools.TYPE_MAIL, mail, vcode, newPass,
				confrimPass);
		if (!TextUtils.isEmpty(errorTips)) {
			tblWrongTips.setText(errorTips);
			return;
		}
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		TBLUserModel user = UserDBManager.getInstance(getActivity())
				.currentUser();
		// With no stored user an empty mutk is sent.
		params.put("mutk", user == null ? "" : user.mutk);
		params.put("vcode", vcode);
		params.put("pp", mail);
		// Both password fields are sent as MD5 digests, never as the typed text.
		params.put("pwd", MD5.encode(newPass));
		params.put("repwd", MD5.encode(confrimPass));
		// Base parameters are added here, before handleBindAccount calls setSign, so signing runs
		// only after all fields are in the map.
		params.setBaseParams(getActivity(), params, gId, supplierId,
				transgerParams.frm, transgerParams.fdata);
		handleBindAccount(params);
	}

	private void handleBindAccount(TBLParamsMap<String, String> params) {
		params.setSign(params, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas(
				"https://login.account-service.example/user/bind/", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						final TBLResponseModel model = JsonUtils
								.json2ResponseModel(response);
						// Code 1 is success; data then holds the bound user, which replaces or
						// adds the local row and becomes the current user.
						if (model.code == 1) {
							final TBLUserModel user = JsonUtils
									.qkJson2UserModel(model.data);
							boolean flag = UserDBManager.getInstance(
									getActivity()).saveOrUpdateUser(user);
							if (flag) {
								// In the payment flow the transfer parameters go to the payment
								// activity and this activity closes; otherwise the game login
								// callback gets the new uid and token.
								if (isPay) {
									getActivity()
											.startActivity(
													new Intent(
															getActivity(),
															TBLPaymentActivity.class)
															.putExtra(TBLUserCenter.TBL_TRANSFER_PARAMS,
																	transgerParams));
									getActivity().finish();
								} else {
									loginStartGame(model.code, user.uid,
											user.access_token, "");
								}
							} else {
								// The bind succeeded but the local save failed: the error is
								// reported, then a pending charge is cancelled and the activity
								// closed, or, outside payment, the login page is shown.
								ReportTool.report(getActivity(), TBLConstants.CODE_REG_PHONE, TBLConstants.COMPONENT_REG_PHONE, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_REG_PHONE);
								if (isPay) {
									TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
									getActivity().finish();
								} else {
									if (pageChangeListener != null) {
										pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_LOGIN, null);
									}
								}
							}
						} else {
							tblWrongTips.setText(model.msg);
						}
						// Each server reply, success or not, is reported with its code.
						ReportTool.report(getActivity(), TBLConstants.CODE_BIND_MAIL, TBLConstants.COMPONENT_BIND_MAIL, TBLConstants.ACTION_CLICK, model.code);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors hide the loading view and show a tip.
						hideLoading();
						tblWrongTips.setText("关联失败,稍后再试");
					}
				});
	}

	/**
	 * Built without a Looper argument, so it handles messages on the thread that creates the
	 * fragment, the main thread; what carries the seconds left, and 0 means reset.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				tblBindMailVerificationBtn.setEnabled(true);
				tblBindMailVerificationBtn.setText("获取验证码");
				// Cancelling here stops the timer once it has sent 0; count returns to 60 for the
				// next request.
				timer.cancel();
				count = 60;
			} else {
				tblBindMailVerificationBtn.setText(msg.what + "秒");
			}
		};
	};

	@Override
	public void onDestroy() {
		// Pending countdown messages are dropped and the timer is stopped, so nothing touches the
		// views after destruction.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen clears every input and the tip, stops the countdown and makes the code
		// button usable again.
		tblWrongTips.setText("");
		tblBindMailAccountEt.setText("");
		tblBindMailVerificationEt.setText("");
		tblBindMailNewPassEt.setText("");
		tblBindMailConfrimPassEt.setText("");
		if (timer != null) {
			timer.cancel();
			// 立即复位验证码按钮和倒计时
			handler.removeCallbacksAndMessages(null);
			// dispatchMessage runs handleMessage synchronously, so the reset takes effect before
			// onPause returns rather than on a later loop pass.
			handler.dispatchMessage(handler.obtainMessage(0));
		}
	}
}
