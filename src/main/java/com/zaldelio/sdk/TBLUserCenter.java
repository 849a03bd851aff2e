/*
 * Static entry point that opens the SDK's login or payment activity and later routes the result
 * back to the caller. initClient keeps one static instance holding the caller's context and
 * callback, then starts TBLAccountActivity or TBLPaymentActivity with the params as an Intent
 * extra. The activities later call the static result methods. These forward the result to the
 * stored callback and then drop the instance, so the next initClient builds a new one.
 */
package com.zaldelio.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.activitys.TBLPaymentActivity;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.models.TBLResultMsg;
import com.zaldelio.sdk.models.TBLTransferParams;
import com.zaldelio.sdk.utils.ReportTool;

public class TBLUserCenter {

	public Context mContext;
	public static TBLUserCenter mUserCenter;

	/**
	 * 开启登陆界面
	 */
	public static final int ACTION_TYPE_LOGIN = 1;
	/**
	 * 开启充值界面
	 */
	public static final int ACTION_TYPE_CHARGE = 2;

	/**
	 * 登陆和充值传递的参数
	 */
	public static final String TBL_TRANSFER_PARAMS = "tbl_transfer_params";

	/**
	 * 充值时进入绑定账号页面的标记
	 */
	public static final String PAY_BIND_ACCOUNT = "pay_bind_account";

	/**
	 * 回调接口
	 */
	public ITBLCallback mCallback;

	public static void initClient(Context context, int actionType,
			ITBLCallback callback, TBLTransferParams params) {
		// Only the first call creates the instance. Every call takes its caller's context and
		// callback, so a session that closed without a result leaves no stale caller behind.
		if (mUserCenter == null) {
			mUserCenter = new TBLUserCenter(context, actionType, callback,
					params);
		} else {
			mUserCenter.mContext = context;
			mUserCenter.mCallback = callback;
		}
		mUserCenter.handleAction(actionType, params);
	}

	/**
	 * actionType and params are not kept here; handleAction receives them separately.
	 */
	private TBLUserCenter(Context context, int actionType,
			ITBLCallback callback, TBLTransferParams params) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * An action type other than 1 or 2 starts nothing, and the caller gets no callback.
	 */
	private void handleAction(int actionType, TBLTransferParams params) {
		switch (actionType) {

		case ACTION_TYPE_LOGIN:
		    ReportTool.report(mContext, TBLConstants.CODE_SDK_INIT, TBLConstants.COMPONENT_SDK_INIT, TBLConstants.ACTION_VIEW);
			Intent loginIntent = new Intent(mContext, TBLAccountActivity.class);
			loginIntent.putExtra(TBL_TRANSFER_PARAMS, params);
			mContext.startActivity(loginIntent);
			break;

		case ACTION_TYPE_CHARGE:
			Intent chargeIntent = new Intent(mContext,
					TBLPaymentActivity.class);
			chargeIntent.putExtra(TBL_TRANSFER_PARAMS, params);
			mContext.startActivity(chargeIntent);

			break;
		}
	}

	/**
	 * Forwards the result and clears the instance only when a callback is set. With no instance or
	 * no callback the result is dropped, and a second result for the same session finds null and
	 * is ignored.
	 */
	public static void loginCallback(TBLResultMsg resultMsg) {
		if (mUserCenter != null) {
			if (mUserCenter.mCallback != null) {
				mUserCenter.mCallback.loginCallBack(resultMsg);
				mUserCenter = null;
			}
		}

	}

	public static void failLoginCallback(int failCode) {
		if (mUserCenter != null) {
			if (mUserCenter.mCallback != null) {
				mUserCenter.mCallback.failLoginCallBack(failCode);
				mUserCenter = null;
			}
		}

	}

	public static void chargeCallback(TBLResultMsg resultMsg) {
		if (mUserCenter != null) {
			if (mUserCenter.mCallback != null) {
				mUserCenter.mCallback.payCallBack(resultMsg);
				mUserCenter = null;
			}
		}

	}

	public static void failChargeCallback(int failCode) {
		if (mUserCenter != null) {
			if (mUserCenter.mCallback != null) {
				mUserCenter.mCallback.failPayCallBack(failCode);
				mUserCenter = null;
			}
		}
	}
}
