/*
 * Shows the payment screen for one order and starts a charge either through the Alipay SDK or
 * through a bank page. onCreateView binds the views and then calls initData, which checks the
 * locally stored current user against the order. A missing user, or a uid that does not match the
 * order, reports a failure callback and closes the activity. A temporary user is first checked
 * with the server by checkMutk, which either sends them to the account activity or saves the
 * returned user and runs initData again. A payment click sets isCharging and calls handlePay,
 * which sends a signed request and hands the returned "param" to PayTask on a worker thread or the
 * returned "url" to the bank page. aliHandler receives the Alipay result, clears isCharging and
 * acts on its status.
 */
package com.zaldelio.sdk.fragments.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.TBLUserCenter;
import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.alipay.Result;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.DeviceUtils;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.VolleyUtils;
import com.zaldelio.sdk.views.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TBLPaymentFragment extends TBLBaseFragment implements View.OnClickListener {
	private ImageView backBtn;
	private TextView titleTv;
	private TextView rightBtn;

	/**
	 * 用户信息
	 */
	private CircleImageView paymentUserIcon;
	private TextView paymentUserName;
	private TextView paymentUserAccount;
	/**
	 * 金额
	 */
	private TextView paymentAmount;

	/**
	 * 游戏信息
	 */
	private TextView paymentGameName;
	private TextView paymentGameItem;
	private TextView paymentGameOrder;

	private LinearLayout paymentAli;
	private LinearLayout paymentBank;

	/**
	 * Values for the platform_id request field; handlePay's response branch only acts on the bank
	 * and Alipay values.
	 */
	private static final String PLAT_PAY_BANK = "1";
	private static final String PLAT_PAY_CARD = "2";
	private static final String PLAT_PAY_ALI = "3";

	/**
	 * Tags the Message carrying the Alipay result, so that aliHandler's switch can recognise it.
	 */
	public static final int ALI_PAY = 1;

	private TBLUserModel currentUser;
	/**
	 * Set when a payment option is clicked, and cleared when the pay request returns or fails,
	 * when the Alipay result arrives, or when the bank page is opened; while it is set, further
	 * payment clicks only show a toast.
	 */
	private boolean isCharging;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View rootView = layoutInflater.inflate(getLayoutId("fragment_tbl_payment"), viewGroup, false);
		this.initView(rootView);
		this.initData();
		ReportTool.report(getActivity(), TBLConstants.CODE_PAY, TBLConstants.COMPONENT_PAY, TBLConstants.ACTION_VIEW);
		return rootView;
	}

	private void initData() {
		currentUser = UserDBManager.getInstance(getActivity()).currentUser();
		if (currentUser == null) {
			Toast.makeText(getActivity(), "用户信息不正确请重新登录", Toast.LENGTH_SHORT).show();
			// 充值失败回调
			TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_WRONG_UID);
			getActivity().finish();
			return;
		}
		// Temporary accounts skip the uid check here; checkMutk either leaves the screen or calls
		// initData again with the saved user, so the order fields are filled only on that second
		// pass.
		if (Integer.parseInt(currentUser.type) == TBLUserModel.TYPE_TEMP) {
			checkMutk(currentUser);
			return;
		}
		// The order must belong to the stored user: an empty order uid, or an order uid of "123"
		// against a user uid of "456", both end with the wrong-uid failure code.
		if (TextUtils.isEmpty(transgerParams.uid) || !transgerParams.uid.equals(currentUser.uid)) {
			Toast.makeText(getActivity(), "用户信息不正确请重新登录", Toast.LENGTH_SHORT).show();
			// 充值失败回调
			TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_WRONG_UID);
			getActivity().finish();
			return;
		}
		
		paymentUserAccount.setText(currentUser.pp);
		paymentAmount.setText("￥" + transgerParams.pay_amount);
		paymentGameName.setText("游戏：" + transgerParams.gameName);
		paymentGameItem.setText("条目：" + transgerParams.goodsItem);
		paymentGameOrder.setText("单号：" + transgerParams.ordernum);
		
	}

	private void initView(View rootView) {
		backBtn = getViewbyId(rootView, "tbl_payment_back");
		titleTv = getViewbyId(rootView, "tbl_payment_title");
		rightBtn = getViewbyId(rootView, "tbl_payment_right");

		titleTv.setText("充值");
		rightBtn.setText("记录");

		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

		paymentUserIcon = getViewbyId(rootView, "tbl_payment_user_icon");
		paymentUserName = getViewbyId(rootView, "tbl_payment_user_name");
		paymentUserAccount = getViewbyId(rootView, "tbl_payment_user_account");
		paymentAmount = getViewbyId(rootView, "tbl_payment_amount");

		paymentGameName = getViewbyId(rootView, "tbl_payment_game_name");
		paymentGameItem = getViewbyId(rootView, "tbl_payment_game_item");
		paymentGameOrder = getViewbyId(rootView, "tbl_payment_game_order");

		paymentAli = getViewbyId(rootView, "tbl_payment_ali");
		paymentBank = getViewbyId(rootView, "tbl_payment_bank");

		paymentAli.setOnClickListener(this);
		paymentBank.setOnClickListener(this);

	}

	private void checkMutk(TBLUserModel user) {
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		params.put("mutk", user.mutk);
		Context context = getActivity();
		// If the fragment has no activity, it returns before sending any request, showing loading
		// or calling any callback.
		if (context == null)
			return;
		// Base fields go in first and signing comes last, so the signature covers every field,
		// including mutk.
		params.setBaseParams(context, params, gId, supplierId, transgerParams.frm, transgerParams.fdata);
		params.setSign(params, supplierKey);
		showLoading(false);
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://login.sdk-service.example/user/checkmutk/", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				hideLoading();
				TBLResponseModel model = JsonUtils.json2ResponseModel(jsonObject);
				// A code of 1 means success; any other code is reported as a cancelled charge and
				// closes the screen.
				if (model.code == 1) {
					TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
					// The server still reports a temporary account, so the user is sent to the
					// account activity with the order's params and the bind flag, and this screen
					// closes.
					if (Integer.parseInt(user.type) == TBLUserModel.TYPE_TEMP) {
						startActivity(new Intent(getActivity(), TBLAccountActivity.class).putExtra(TBLUserCenter.TBL_TRANSFER_PARAMS, transgerParams)
								.putExtra(TBLUserCenter.PAY_BIND_ACCOUNT, "pay_bind_account"));
						getActivity().finish();
						return;
					}
					// 已关联为正式账号：保存后按正式账号核对并显示订单
					if (UserDBManager.getInstance(getActivity()).saveOrUpdateUser(user)) {
						initData();
					}
				} else {
					// 充值失败回调
					TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
					getActivity().finish();
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				// 充值失败回调
				TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
				getActivity().finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Leaving by the back button is reported to the caller as a cancelled charge.
		if (v == backBtn) {
			// 充值失败回调
			TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
			getActivity().finish();
		} else if (v == rightBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAYMENT_RECORD, null);
			}
			ReportTool.report(getActivity(), TBLConstants.CODE_PAY_HISORY, TBLConstants.COMPONENT_PAY_HISORY, TBLConstants.ACTION_CLICK);
		} else if (v == paymentAli) {
			// Blocks a second request while one payment is in flight; the flag is set before
			// handlePay so that fast repeat taps are also rejected.
			if (isCharging) {
				Toast.makeText(getActivity(), "正在支付中，请稍后", Toast.LENGTH_SHORT).show();
				return;
			}
			isCharging = true;
			handlePay(PLAT_PAY_ALI);
			ReportTool.report(getActivity(), TBLConstants.CODE_PAY_ALI, TBLConstants.COMPONENT_PAY_ALI, TBLConstants.ACTION_CLICK);
		} else if (v == paymentBank) {
			if (isCharging) {
				Toast.makeText(getActivity(), "正在支付中，请稍后", Toast.LENGTH_SHORT).show();
				return;
			}
			isCharging = true;
			handlePay(PLAT_PAY_BANK);
			ReportTool.report(getActivity(), TBLConstants.CODE_PAY_YEE, TBLConstants.COMPONENT_PAY_YEE, TBLConstants.ACTION_CLICK);
		}

	}

	/**
	 * 
	 * @param platform_id
	 *            支付平台：网银为1,支付宝3
	 */
	private void handlePay(final String platform_id) {
		// Unlike checkMutk, this request does not call setBaseParams; each field, including the
		// user's mutk and uid, is put by hand before signing.
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		params.put("device_id", DeviceUtils.getId(getActivity()));
		params.put("gid", gId);
		params.put("supplier_id", supplierId);
		params.put("sdk_ver", TBLConstants.SDK_VER);
		params.put("platform_id", platform_id);
		params.put("cp_param", transgerParams.cp_param);
		params.put("goods_id", transgerParams.goodsId + "");
		params.put("gold", transgerParams.gold + "");
		params.put("sid", transgerParams.sid + "");
		params.put("pay_amount", transgerParams.pay_amount + "");
		// Both card number fields are always sent empty.
		params.put("card_no1", "");
		params.put("card_no2", "");

		params.put("mutk", currentUser.mutk);
		params.put("uid", currentUser.uid);

		// Signed after every put, so that all the fields above are covered.
		params.setSign(params, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://pay.sdk-service.example/pay/", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				hideLoading();
				// Cleared as soon as the pay request answers; alipay sets it again for the time
				// the SDK call is running.
				isCharging = false;
				TBLResponseModel model = JsonUtils.json2ResponseModel(jsonObject);
				if (model.code == 1) {
					try {
						JSONObject obj = new JSONObject(model.data);
						// The shape of the response data depends on the platform: Alipay expects a
						// "param" string, and the bank option expects a "url".
						if (PLAT_PAY_ALI.equals(platform_id)) {
							String param = obj.optString("param");
							alipay(param);
						} else if (PLAT_PAY_BANK.equals(platform_id)) {
							String url = obj.optString("url");
							bankPay(url);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Shows the server's own message when the order could not be created.
					Toast.makeText(getActivity(), model.msg, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				isCharging = false;
			}
		});

	}

	private void alipay(final String payParam) {
		isCharging = true;
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {

				// PayTask.pay blocks until the Alipay client returns, so it runs on a new thread
				// and posts its result string to aliHandler instead of touching views.
				PayTask alipay = new PayTask(getActivity());
				// 调用pay方法，把订单信息发过去，直接返回支付宝客户端结果
				String result = alipay.pay(payParam);

				Message msg = new Message();
				msg.what = ALI_PAY;
				msg.obj = result;
				aliHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * A Handler built without a Looper argument is bound to the looper of the thread that creates
	 * the fragment, so handleMessage runs there and not on the pay thread.
	 */
	private Handler aliHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALI_PAY: {
				isCharging = false;
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(getActivity(), "支付成功", Toast.LENGTH_SHORT).show();
					payStartGame(1, "", "", PLAT_PAY_ALI);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(getActivity(), "支付结果确认中", Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Opens the bank page through the page-change listener, passing the URL under PAY_BANK_URL;
	 * without a listener nothing happens.
	 */
	private void bankPay(String url) {
		if (pageChangeListener != null) {
			isCharging = false;
			Bundle bundle = new Bundle();
			bundle.putString(TBLPayBankFragment.PAY_BANK_URL, url);
			pageChangeListener.onPageChange(TBLOnPageChangeListener.PAYMENT_BANK, bundle);
		}
	}

}
