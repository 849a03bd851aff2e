/*
 * Change-password screen: it checks the old, new and confirmation passwords locally, then posts
 * their MD5 digests with the current user's token to the set-password endpoint. onCreateView wires
 * the views, and initData loads transfer params from the launching intent before any request reads
 * them. handleEditPass validates and sends; handleEditPassResponse stores the returned user and
 * logs in, or logs out and pops the page when storing fails.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.os.Bundle;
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
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLTransferParams;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.Tools;
import com.zaldelio.sdk.utils.VolleyUtils;

import org.json.JSONObject;

/**
 * 修改密码 <code>TBLEditPassFragment.java</code>
 */
public class TBLEditPassFragment extends TBLBaseFragment implements
		View.OnClickListener {
	private TextView tblEditPassBackBtn;
	private TextView btlEditPassWrongTips;
	private EditText tblEditPassOldPass;
	private EditText tblEditPassNewPass;
	private EditText tblEditPassConfirmPass;
	private TextView tblEditPassBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				this.getLayoutId("fragment_tbl_edit_pass"), container, false);
		initView(rootView);
		initData();
		// 上报打开设置密码页
		ReportTool.report(getActivity(), TBLConstants.CODE_PWD_SET, TBLConstants.COMPONENT_PWD_SET, TBLConstants.ACTION_VIEW);
		return rootView;
	}

	private void initView(View rootView) {
		tblEditPassBackBtn = getViewbyId(rootView,
				"tbl_edit_pass_back");
		btlEditPassWrongTips = getViewbyId(rootView,
				"tbl_editpass_wrong_tips");

		tblEditPassOldPass = getViewbyId(rootView,
				"tbl_editpass_old_pass");
		tblEditPassNewPass = getViewbyId(rootView,
				"tbl_editpass_new_pass");
		tblEditPassConfirmPass = getViewbyId(rootView,
				"tbl_editpass_confirm_pass");

		tblEditPassBtn = getViewbyId(rootView, "tbl_edit_pass_btn");

		tblEditPassBackBtn.setOnClickListener(this);
		tblEditPassBtn.setOnClickListener(this);
	}

	private void initData() {
		// Falls back to an empty TBLTransferParams so later reads of frm and fdata never start
		// from null.
		transgerParams = (TBLTransferParams) getActivity().getIntent()
				.getSerializableExtra(TBLUserCenter.TBL_TRANSFER_PARAMS);
		if (transgerParams == null) {
			transgerParams = new TBLTransferParams();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == tblEditPassBackBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblEditPassBtn) {
			handleEditPass();
		}
	}

	private void handleEditPass() {
		btlEditPassWrongTips.setVisibility(View.VISIBLE);
		btlEditPassWrongTips.setText("");
		String oldPass = tblEditPassOldPass.getText().toString();
		String newPass = tblEditPassNewPass.getText().toString();
		String confrimPass = tblEditPassConfirmPass.getText().toString();

		// Checks stop at the first failure, in this order: old password present, then its length,
		// new password present, then its length, confirmation present, then equal to the new one;
		// checkPwdLen returning true is treated as a bad length.
		if (TextUtils.isEmpty(oldPass)) {
			btlEditPassWrongTips.setText("请输入原密码");
			return;
		}
		if (Tools.checkPwdLen(oldPass)) {
			btlEditPassWrongTips.setText(Tools.pwdLenWrongTips());
			return;
		}
		if (TextUtils.isEmpty(newPass)) {
			btlEditPassWrongTips.setText("请输入新密码");
			return;
		}
		if (Tools.checkPwdLen(newPass)) {
			btlEditPassWrongTips.setText(Tools.pwdLenWrongTips());
			return;
		}
		if (TextUtils.isEmpty(confrimPass)) {
			btlEditPassWrongTips.setText("请重新输入新密码");
			return;
		}
		// Compared as plain strings before hashing; the confirmation gets no separate length check
		// because it must equal the already checked new password.
		if (!newPass.equals(confrimPass)) {
			btlEditPassWrongTips.setText("两次密码输入不一致");
			return;
		}

		// Uses the same mutk-or-empty token and base params as the other account pages; signing
		// follows once every field is set.
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		TBLUserModel user = UserDBManager.getInstance(getActivity())
				.currentUser();
		params.put("mutk", user == null ? "" : user.mutk);
		params.put("oldpwd", MD5.encode(oldPass));
		params.put("pwd", MD5.encode(newPass));
		params.put("repwd", MD5.encode(confrimPass));
		params.setBaseParams(getActivity(), params, gId, supplierId,
				transgerParams.frm, transgerParams.fdata);

		params.setSign(params, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas(
				"https://login.sdk-host.example/user/setpwd/", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Both listeners hide the loading view first; a network failure leaves the
						// entered passwords in place for a retry.
						hideLoading();
						handleEditPassResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						btlEditPassWrongTips.setText("修改密码失败,稍后再试");
					}
				});

	}

	private void handleEditPassResponse(JSONObject response) {
		TBLResponseModel model = JsonUtils.json2ResponseModel(response);
		// On code 1 the fields are cleared and the tips hidden before the returned user is saved.
		if (model.code == 1) {
			tblEditPassOldPass.setText("");
			tblEditPassNewPass.setText("");
			tblEditPassConfirmPass.setText("");
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			btlEditPassWrongTips.setVisibility(View.INVISIBLE);
			boolean flag = UserDBManager.getInstance(getActivity())
					.saveOrUpdateUser(user);
			if (flag) {
				loginStartGame(model.code, user.uid, user.access_token, "");
			} else {
				// A failed local save logs out with the returned user's token, reports a storage
				// error and pops back instead of starting the game.
				logout(user.mutk);
				// 上报应用内本地存储失败
				ReportTool.report(getActivity(), TBLConstants.CODE_PWD_SET, TBLConstants.COMPONENT_PWD_SET, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_EDITPASS);
				if (pageChangeListener != null) {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
				}
			}
		} else {
			btlEditPassWrongTips.setVisibility(View.VISIBLE);
			btlEditPassWrongTips.setText(model.msg);
		}
		// Sent for every response with the server code.
		ReportTool.report(getActivity(), TBLConstants.CODE_PWD_SET, TBLConstants.COMPONENT_PWD_SET, TBLConstants.ACTION_CLICK, model.code);
	}

}
