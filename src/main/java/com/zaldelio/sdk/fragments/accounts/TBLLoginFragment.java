/*
 * Drives the account login screen: it restores the stored current user, re-checks that user's
 * saved mutk in the background, and lets the user sign in with account and password,
 * quick-register, switch or delete saved accounts, log out, or open the password and binding
 * pages. The token-check, login and quick-login requests each get base parameters and a signature,
 * then go through VolleyUtils. Successful responses save the user through UserDBManager before
 * loginStartGame is called. The flag checkMutkSuccess and the text on the two secondary buttons
 * together decide what the login, edit and forget buttons do. A notice popup is fetched on
 * creation unless the intent carries a pay-bind extra.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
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
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.LogUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.Tools;
import com.zaldelio.sdk.utils.VolleyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录 个人中心
 * 
 */
public class TBLLoginFragment extends TBLBaseFragment implements
		View.OnClickListener{
	private TextView tblWrongTips;
	private EditText tblAccountEt;
	private TextView tblClearAccountBtn;
	private TextView tblSwitchAccountBtn;
	private EditText tblPassEt;

	private LinearLayout tblVcodeLayout, tblAccountLayout;
	private EditText tblVrificationEt;
	private ImageView tblVrificationIv;

	// 登录按钮
	private TextView tblLoginBtn;
	// 修改密码 / 关联按钮
	private TextView tblEditPassBtn;
	// 忘记密码 / 注销按钮
	private TextView tblForgetPassBtn;
	// 快速登录
	private TextView tblLoginQuickBtn;
	private TextView tblRegisterBtn;
	/**
	 * Account switcher popup, created on first use with the account row's width and reused
	 * afterwards; item clicks and deletes dismiss it.
	 */
	private PopupWindow popupWindow;
	private View tblSwitchAccountView, noticeLayout;
	/**
	 * Read once in onCreate; later code that needs the current user asks UserDBManager again
	 * instead of using this field.
	 */
	private TBLUserModel userModel; // 当前登录的用户;

	/**
	 * True only after a mutk check succeeded and the returned user was saved; while true the
	 * account and password fields are disabled and the login button uses the stored user's token
	 * instead of the form.
	 */
	private boolean checkMutkSuccess;

	/**
	 * Cookie prefix taken from the captcha image response in displayVcode and sent with the next
	 * password login; null until a captcha has been loaded.
	 */
	private String cookied; // 验证码cookie

	private View loginLayout, topLine;
	/**
	 * Created on the first notice, then reused; dismissed in onStop.
	 */
	private PopupWindow noticePopupWindow; // 公告弹出窗口

	/**
	 * Runs before onCreateView, so the mutk check started here can answer before the views exist;
	 * handleCheckMutkResponse returns early in that case.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d("fragment_login");
		// 获取数据库当前用户
		userModel = UserDBManager.getInstance(getActivity()).currentUser();
		 // 是否是充值流程
		String payBind = getActivity().getIntent().getStringExtra(
				TBLUserCenter.PAY_BIND_ACCOUNT);
		// Any non-empty extra marks the payment flow; a missing extra counts as not paying.
		boolean isPay = !TextUtils.isEmpty(payBind);
		// 充值流程不显示公告
		if (!isPay) {
			hanldeNotice(); // 公告
		}
		if (userModel != null) {
			checkMutk(userModel);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("fragment_tbl_login"),
				container, false);
		// initView must run first, because initData writes into the fields it looks up, and the
		// AccountWatcher added there already reacts to that first setText.
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		tblWrongTips = getViewbyId(view, "tbl_login_wrong_tips");
		tblAccountEt = getViewbyId(view, "tbl_login_account");
		tblClearAccountBtn = getViewbyId(view,
				"tbl_login_clear_account");
		tblSwitchAccountBtn = getViewbyId(view,
				"tbl_login_switch_account");
		tblAccountLayout = getViewbyId(view,
				"tbl_login_account_layout");
		tblPassEt = getViewbyId(view, "tbl_login_pass");
		// 验证码
		tblVcodeLayout = getViewbyId(view,
				"tbl_login_vcode_layout");
		tblVrificationEt = getViewbyId(view, "tbl_login_vrification");
		tblVrificationIv = getViewbyId(view,
				"tbl_login_vrification_img");

		tblLoginBtn = getViewbyId(view, "tbl_login_login"); // 登录按钮
		tblEditPassBtn = getViewbyId(view, "tbl_login_edit_pass"); // 修改密码 / 关联按钮
		tblForgetPassBtn = getViewbyId(view,
				"tbl_login_forget_pass"); // 忘记密码
		tblLoginQuickBtn = getViewbyId(view,
				"tbl_login_quick_login"); // 快速登录
		tblRegisterBtn = getViewbyId(view, "tbl_login_regist");
		tblLoginBtn.setOnClickListener(this);
		tblEditPassBtn.setOnClickListener(this);
		tblForgetPassBtn.setOnClickListener(this);
		tblLoginQuickBtn.setOnClickListener(this);
		tblRegisterBtn.setOnClickListener(this);
		tblClearAccountBtn.setOnClickListener(this);
		tblVrificationIv.setOnClickListener(this);
		tblSwitchAccountBtn.setOnClickListener(this);
		tblAccountEt.addTextChangedListener(new AccountWatcher());
		// Both popup contents are inflated once without a parent and kept for the fragment's
		// lifetime, so their inner views are found on these roots, not on the fragment layout.
		tblSwitchAccountView = getActivity().getLayoutInflater().inflate(
				getLayoutId("listview_tbl_switch_accounts"), null); // 切换账号view
		loginLayout = getViewbyId(view, "tbl_login_layout");
		topLine = getViewbyId(view, "tbl_top_line");
		noticeLayout = getActivity().getLayoutInflater().inflate(
						getLayoutId("tbl_notice_layout"), null); // 公告view
	}

	private void initData() {
		// With a stored user the field is prefilled; without one, labels are computed for an empty
		// account so the forget button still gets its text.
		if (userModel != null) {
			tblAccountEt.setText(userModel.pp);
			handleEditpassBtnAndForgetPassBtn(userModel.pp);
		} else {
			handleEditpassBtnAndForgetPassBtn("");
		}
	}

	/**
	 * 处理公告
	 */
	private void hanldeNotice() {
		Map<String, String> map = new HashMap<String, String>();
		// Only the game id is sent; unlike the account requests below, this map gets no base
		// parameters or signature.
		map.put("gid", gId);
		String url = "https://login.account-service.example/notice/g";
		VolleyUtils.getInstance(getActivity()).getJsonDatas(url, map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						TBLResponseModel responseModel = JsonUtils.json2ResponseModel(response);
						// Any code other than 1 shows nothing, and network errors are ignored.
						if (responseModel.code == 1) {
							String content = "";
							try {
								JSONObject json = new JSONObject(responseModel.data);
								content = json.optString("content");
								/**
								 * 游戏编号 和公告本身的游戏编号进行效验
								 */
								String gid = json.optString("gid");
								// A notice for another game is dropped: gId "12" with notice gid
								// "13" returns here without showing anything.
								if (!(gId.equals(gid))) { 
									return;
								}
							} catch (JSONException e) {
								// A parse failure is only logged; content keeps whatever was read
								// before it, and showNotice still runs.
								e.printStackTrace();
							}
							showNotice(content);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
	
	private void showNotice(String content) {
		// The response can arrive after the fragment is detached; isAdded guards the view and
		// resource lookups below.
		if (isAdded()) {
			WebView webView = noticeLayout
					.findViewById(getViewId("tbl_notice_web"));
			webView.loadData(content, "text/html; charset=UTF-8", null);
			if (noticePopupWindow == null) {
				// Sized from loginLayout's width and height at the moment the first notice
				// arrives; later notices reuse this size.
				noticePopupWindow = new PopupWindow(noticeLayout,
						loginLayout.getWidth(), loginLayout.getHeight());
				noticePopupWindow.setOutsideTouchable(true);
				noticePopupWindow.setBackgroundDrawable(new BitmapDrawable());
				noticePopupWindow.setFocusable(true);
			}
			TextView closeBtn = noticeLayout
					.findViewById(getViewId("tbl_notice_close_btn")); // 关闭按钮
			// The close listener is reattached on each call and dismisses whatever popup the field
			// holds.
			closeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noticePopupWindow.dismiss();
				}
			});
			try {
				// Shown below topLine only when not already visible, so a repeated notice just
				// reloads the web content; exceptions while showing are caught and logged.
				if(!noticePopupWindow.isShowing()) {
					noticePopupWindow.showAsDropDown(topLine, 0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 校验mutk
	 * 
	 * @param user
	 */
	private void checkMutk(final TBLUserModel user) {
		TBLParamsMap<String, String> paramsMap = new TBLParamsMap<String, String>();
		paramsMap.put("mutk", user.mutk);
		Context context = getActivity();
		// getActivity returns null once the fragment is detached; nothing is sent and no loading
		// indicator is shown then.
		if (context == null) {
			return;
		}
		paramsMap.setBaseParams(context, paramsMap, gId, supplierId,
				transgerParams.frm, transgerParams.fdata);
		// setSign is called last, after mutk and the base parameters, the same order used by
		// handleLogin and handleLoginQK.
		paramsMap.setSign(paramsMap, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas(
				"https://login.account-service.example/user/checkmutk/", paramsMap, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						// user.pp is passed so a failed check can still refill the account field
						// with the name being checked.
						handleCheckMutkResponse(response, user.pp);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On network failure only the loading indicator is cleared; the form and
						// checkMutkSuccess stay as they were.
						hideLoading();
					}
				});
	}

	/**
	 * 处理mutk校验结果
	 * 
	 * @param jsonObject
	 */
	private void handleCheckMutkResponse(JSONObject jsonObject, String pp) {
		// With no views yet (response before onCreateView) the result is dropped.
		if (tblAccountEt == null) {
			return;
		}
		TBLResponseModel model = JsonUtils.json2ResponseModel(jsonObject);
		if (model.code == 1) {
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			// The saved result, not only the response code, decides which branch follows.
			boolean flag = UserDBManager.getInstance(getActivity())
					.saveOrUpdateUser(user);
			if (flag) {
				tblAccountEt.setEnabled(false);
				tblPassEt.setEnabled(false);
				// The password text only fills the locked field; onClick never reads it while
				// checkMutkSuccess is true.
				tblAccountEt.setText(user.pp);
				tblPassEt.setText("123456");
				// Set after setText: the AccountWatcher fired by setText recomputed labels with
				// the old flag, so the call below redoes them with the flag now true.
				checkMutkSuccess = true;
				handleEditpassBtnAndForgetPassBtn(user.pp);
			} else {
				// If saving fails, the server session is ended via logout with the returned mutk,
				// the form is unlocked and cleared, and an error report is sent.
				logout(user.mutk);
				tblAccountEt.setEnabled(true);
				tblPassEt.setEnabled(true);
				tblAccountEt.setText("");
				tblPassEt.setText("");
				checkMutkSuccess = false;
				ReportTool.report(getActivity(), TBLConstants.CODE_CHECK_MUTK, TBLConstants.COMPONENT_CHECK_MUTK, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_CHECK);
			}
		} else {
			// Cleared before setText so the watcher's label pass sees false; the branch below then
			// overrides the labels for a failed check.
			checkMutkSuccess = false;
			tblAccountEt.setEnabled(true);
			tblPassEt.setEnabled(true);
			tblAccountEt.setText(pp);
			tblPassEt.setText("");
			// Email or mobile names get the forget-password label and an empty edit label; other
			// names get an empty forget label and the label onClick routes to phone binding. The
			// edit button is made visible in both, since the watcher hides it whenever the field
			// was emptied.
			if (Tools.checkEmail(pp) || Tools.isMobileNO(pp)) {
				tblForgetPassBtn.setText("\u5fd8\u8bb0\u5bc6\u7801");
				tblEditPassBtn.setText("");
				tblEditPassBtn.setVisibility(View.VISIBLE);
			} else {
				tblForgetPassBtn.setText("");
				tblEditPassBtn.setVisibility(View.VISIBLE);
				tblEditPassBtn.setText("\u5173\u8054");
			}
		}
	}

	// 切换账号
	private void showSwitchAccountsView() {
		// The list is rebuilt from the database on every open, so deletions and new logins appear
		// next time.
		ListView listView = tblSwitchAccountView
				.findViewById(getViewId("tbl_accounts_list"));
		ListView mListView = initListView(listView);
		if (mListView == null) {
			return;
		}
		// The background drawable and outside-touchable flag let a tap outside close the popup.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(tblSwitchAccountView,
					tblAccountLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
		}
		// Restores the switch button label however the popup closes: outside tap, item click or
		// delete.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				tblSwitchAccountBtn.setText("\u6362\u53f7");
			}
		});
		
		popupWindow.showAsDropDown(tblAccountLayout, 0, 2);
		// The label changes to the alternate text only if the popup actually opened.
		if(popupWindow.isShowing()) {
			tblSwitchAccountBtn.setText("\u6536\u8d77");
		} else {
			tblSwitchAccountBtn.setText("\u6362\u53f7");
		}
		
	}

	private ListView initListView(final ListView listView) {
		// findAll's list gets one synthetic entry appended, so with two saved accounts there are
		// three rows and row 2 (size - 1) is the add-account item.
		final List<TBLUserModel> list = UserDBManager.getInstance(getActivity()).findAll();
		TBLUserModel addAccountItem = new TBLUserModel();
		addAccountItem.pp = "\u6dfb\u52a0\u8d26\u53f7";
		list.add(addAccountItem);
		LogUtils.d("\u5207\u6362\u8d26\u53f7" + list);
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Child views are looked up once per inflated row and kept in the row's tag, so
				// recycled rows skip findViewById.
				HolderView holder;
				if (convertView == null) {
					holder = new HolderView();
					convertView = getActivity().getLayoutInflater().inflate(
							getLayoutId("item_tbl_switch_accounts"), null);
					holder.icon = convertView
							.findViewById(getViewId("tbl_item_usericon"));
					holder.account = convertView
							.findViewById(getViewId("tbl_item_account"));
					holder.delete = convertView
							.findViewById(getViewId("tbl_item_delete"));
					convertView.setTag(holder);
				} else {
					holder = (HolderView) convertView.getTag();
				}

				final TBLUserModel model = (TBLUserModel) getItem(position);
				holder.account.setText(model.pp);
				// The appended last row gets no delete button, since it is not a stored account.
				if (position == list.size() - 1) {
					holder.delete.setVisibility(View.GONE);
				} else {
					holder.delete.setVisibility(View.VISIBLE);
				}
				// A new listener per bind captures this row's model, so a recycled row deletes the
				// account it now shows.
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteAccount(model);
					}
				});
				return convertView;
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TBLUserModel user = (TBLUserModel) listView.getAdapter()
						.getItem(position);
				// The popup closes and the captcha row hides before either branch, as both begin a
				// fresh login state.
				popupWindow.dismiss();
				tblVcodeLayout.setVisibility(View.GONE);
				// 最后一项为添加账号
				if (position == list.size() - 1) {
					tblAccountEt.setEnabled(true);
					tblPassEt.setEnabled(true);
					tblAccountEt.setText("");
					tblPassEt.setText("");
					// The add-account row unlocks and clears the form; any other row re-checks
					// that account's mutk, which refills and locks the form on success.
					checkMutkSuccess = false;
				} else {
					checkMutk(user);
				}
			}
		});
		return listView;
	}

	/**
	 * 删除账号
	 * 
	 * @param model
	 */
	private void deleteAccount(final TBLUserModel model) {
		// Deletion happens only on the positive button; the negative button just closes the
		// dialog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("\u5220\u9664\u8d26\u53f7")
				.setMessage("\u786e\u5b9a\u8981\u5220\u9664" + model.pp
						+ "\u8d26\u53f7\u4fe1\u606f\u4e48\uff1f\u8fd9\u5c06\u5220\u9664\u8be5\u8d26\u53f7\u7684\u6240\u6709\u4fe1\u606f")
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								boolean flag = UserDBManager.getInstance(
										getActivity()).deleteUser(model);
								// 删除的是输入框中的账号时才清空
								if (flag && model.pp.equals(tblAccountEt.getText().toString())) {
									tblAccountEt.setText("");
									tblPassEt.setText("");
									tblAccountEt.setEnabled(true);
									tblPassEt.setEnabled(true);
									checkMutkSuccess = false;
								}
								// The switcher closes so it is rebuilt without the removed entry
								// on the next open.
								popupWindow.dismiss();
							}
						})
				.setNegativeButton("\u53d6\u6d88",

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * 处理账号密码登录
	 */
	private void handleLogin() {
		// Checks run in order account, password, length; the first failure shows its tip and
		// stops. Inputs are trimmed, so a password of only spaces counts as empty.
		String account = tblAccountEt.getText().toString().trim();
		String pwd = tblPassEt.getText().toString().trim();
		if(TextUtils.isEmpty(account)) {
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText("\u8bf7\u8f93\u5165\u8d26\u53f7");
			return;
		}
		if(TextUtils.isEmpty(pwd)) {
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText("\u8bf7\u8f93\u5165\u5bc6\u7801");
			return;
		}
		// A true result from Tools.checkPwdLen is treated as a length error.
		if (Tools.checkPwdLen(pwd)) {
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText(Tools.pwdLenWrongTips());
			return;
		}
		// The captcha text is always sent, empty when the captcha row was never filled.
		String vrification = tblVrificationEt.getText().toString().trim();
		TBLParamsMap<String, String> paramsMap = new TBLParamsMap<String, String>();
		paramsMap.put("vcode", vrification);
		paramsMap.put("pp", account);
		// Only the MD5.encode result of the trimmed password goes into the request.
		paramsMap.put("pwd", MD5.encode(pwd));
		paramsMap.setBaseParams(getActivity(), paramsMap, gId, supplierId, transgerParams.frm, transgerParams.fdata);
		paramsMap.setSign(paramsMap, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://login.account-service.example/user/login/",
				cookied, paramsMap, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						handleLoginResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						// Network failures show a generic retry tip; the captcha row keeps its
						// visibility.
						tblWrongTips.setVisibility(View.VISIBLE);
						tblWrongTips.setText("\u8bf7\u91cd\u8bd5");
					}
				});
	}

	/**
	 * 处理服务器返回
	 * 
	 * @param jsonObject
	 */
	private void handleLoginResponse(JSONObject jsonObject) {
		TBLResponseModel model = JsonUtils.json2ResponseModel(jsonObject);
		// Three outcomes: code 1 saves the user and starts the game, the must-vcode code reveals
		// the captcha row and loads a new image, anything else hides the captcha row and shows the
		// server message.
		if (model.code == 1) {
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			boolean flag = UserDBManager.getInstance(getActivity()).saveOrUpdateUser(user);
			if (flag) {
				loginStartGame(model.code, user.uid, user.access_token, "");
			} else {
				tblWrongTips.setVisibility(View.VISIBLE);
				tblWrongTips.setText("\u8bf7\u91cd\u8bd5");
				ReportTool.report(getActivity(), TBLConstants.CODE_LOGIN, TBLConstants.COMPONENT_LOGIN, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_LOGIN);
			}
		} else if (model.code == TBLConstants.MUST_VCODE_CODE) { // 账户需要验证码
			tblVcodeLayout.setVisibility(View.VISIBLE);
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText(model.msg);
			displayVcode();
		} else {
			tblVcodeLayout.setVisibility(View.GONE);
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText(model.msg);
			
		}
		// Reported after every branch with the raw server code, including after loginStartGame.
		ReportTool.report(getActivity(), TBLConstants.CODE_LOGIN, TBLConstants.COMPONENT_LOGIN, TBLConstants.ACTION_CLICK, model.code);
	}

	// 获取验证码
	public void displayVcode() {
		VolleyUtils.getInstance(getActivity()).getVcodeImg("https://login.account-service.example/tools/getlogincode/",
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {
						Map<String, String> map = response.headers;
						String rCookie = map.get("Set-Cookie");
						// The Set-Cookie value is cut after its last semicolon, keeping it:
						// "sid=ab; path=/" has its last ';' at index 6, so cookied becomes
						// "sid=ab;".
						int len = rCookie.lastIndexOf(";");
						cookied = rCookie.substring(0, len + 1);
						LogUtils.d("\u56fe\u7247\u9a8c\u8bc1\u7801" + map);
						tblVrificationIv.setImageBitmap(geBitmap(response.data));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure a fallback drawable is looked up by name in the host app's
						// package.
						tblVrificationIv.setImageResource(getResources().getIdentifier(
								"zaldelio_fail_icon", "drawable", getActivity().getPackageName()));
					}
				});
	}

	public Bitmap geBitmap(byte[] data) {
		Bitmap bitmap = null;
		try {
			// BitmapFactory returns null for undecodable bytes, and a null array throws on
			// data.length inside the try, so both cases yield null.
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 处理 修改 关联 忘记密码 注销
	 */
	private void handleEditpassBtnAndForgetPassBtn(String account) {
		// Names starting with "tbl" get the label onClick routes to binding, plus the logout label
		// only after a successful check; other names get logout and change-password after a check,
		// or forget-password and an empty edit label before one. onClick compares these exact
		// texts, so any change here must match there.
		if (account.startsWith("tbl")) {
			tblEditPassBtn.setText("\u5173\u8054");
			if (checkMutkSuccess) {
				tblForgetPassBtn.setText("\u6ce8\u9500");
			} else {
				tblForgetPassBtn.setText("");
			}
		} else {
			if(checkMutkSuccess) {
				tblForgetPassBtn.setText("\u6ce8\u9500");
				tblEditPassBtn.setText("\u4fee\u6539\u5bc6\u7801");
			} else {
				tblForgetPassBtn.setText("\u5fd8\u8bb0\u5bc6\u7801");
				tblEditPassBtn.setText("");
			}
		}

	}

	/**
	 * 处理快速登录
	 */
	private void handleLoginQK() {
		// Only base parameters and the signature are sent; nothing from the form goes into this
		// request.
		TBLParamsMap<String , String> params = new TBLParamsMap<String, String>();
		params.setBaseParams(getActivity(), params, gId, supplierId,
				transgerParams.frm, transgerParams.fdata);
		params.setSign(params, supplierKey);
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas(
				"https://login.account-service.example/user/qk_reg/", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						handleLoginQKResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures only clear the loading indicator; no tip is shown.
						hideLoading();
					}
				});
	}

	/**
	 * 处理快速登录返回
	 * 
	 * @param jsonObject
	 */
	private void handleLoginQKResponse(JSONObject jsonObject) {
		TBLResponseModel model = JsonUtils.json2ResponseModel(jsonObject);
		if (model.code == 1) {
			TBLUserModel user = JsonUtils.qkJson2UserModel(model.data);
			boolean flag = UserDBManager.getInstance(getActivity())
					.saveOrUpdateUser(user);
			if (flag) {
				// The new account name is put in the field before loginStartGame; a save failure
				// clears the field and reports an error instead.
				tblAccountEt.setText(user.pp);
				loginStartGame(model.code, user.uid, user.access_token, "");
			} else {
				tblAccountEt.setText("");
				tblWrongTips.setVisibility(View.VISIBLE);
				tblWrongTips.setText("\u8bf7\u91cd\u8bd5");
				ReportTool.report(getActivity(), TBLConstants.CODE_LOGIN_QUICK, TBLConstants.COMPONENT_LOGIN_QUICK, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_LOGINQK);
			}
		} else {
			tblWrongTips.setVisibility(View.VISIBLE);
			tblWrongTips.setText(model.msg);
		}
		// Reported for every response code.
		ReportTool.report(getActivity(), TBLConstants.CODE_LOGIN_QUICK, TBLConstants.COMPONENT_LOGIN_QUICK, TBLConstants.ACTION_CLICK, model.code);
	}


	/**
	 * 注销接口
	 */
	private void handleLogout() {
		// Reads the current user from the database at click time, not userModel, so it logs out
		// whichever account the last successful check saved.
		TBLUserModel user = UserDBManager.getInstance(getActivity())
				.currentUser();
		showLoading();
		String url  = "https://login.account-service.example/user/logout/";
		VolleyUtils.getInstance(getActivity()).getJsonDatas(url,
				"mutk=" + user.mutk, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						TBLResponseModel model = JsonUtils
								.json2ResponseModel(response);
						if (model.code == 1) { // 成功1
							tblAccountEt.setText("");
							tblPassEt.setText("");
							// This label is not the one onClick maps to logout, so the next tap on
							// this button opens the find-password page.
							tblForgetPassBtn.setText("\u627e\u56de\u5bc6\u7801");
							tblEditPassBtn.setVisibility(View.INVISIBLE);
							checkMutkSuccess = false;
						} else {
							tblWrongTips.setVisibility(View.VISIBLE);
							tblWrongTips.setText(model.msg);
						}
						ReportTool.report(getActivity(), TBLConstants.CODE_LOGOUT, TBLConstants.COMPONENT_LOGOUT, TBLConstants.ACTION_CLICK, model.code);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Each click first hides the previous error tip.
		tblWrongTips.setVisibility(View.INVISIBLE);
		if (v == tblLoginBtn) { // 登录
			if (checkMutkSuccess) { // 直接使用数据库当前用户登录
				TBLUserModel user = UserDBManager.getInstance(getActivity()).currentUser();
				// While the check flag is set the form is bypassed and the stored user's token is
				// used directly.
				loginStartGame(1, user.uid, user.access_token, "");//用户直接登录,可不用检测输入框是否为空
			} else {
				handleLogin();
			}
		} else if (v == tblEditPassBtn) { // 修改密码 / 关联
			if (pageChangeListener != null) {
				// Routing follows the edit button's current text: the bind label opens phone
				// binding, any other text opens change-password.
				if (!"\u5173\u8054".equals(tblEditPassBtn.getText().toString())) {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_EDIT_PASS, null); //修改密码
				} else {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_BIND_PHONE, null); //关联
				}
			}
		} else if (v == tblForgetPassBtn) { // 忘记密码
			if ("\u6ce8\u9500".equals(tblForgetPassBtn.getText())) {
				// The logout label sends the logout request and unlocks the fields at once, before
				// the response arrives; any other text opens find-password.
				handleLogout();
				tblAccountEt.setEnabled(true);
				tblPassEt.setEnabled(true);
			} else {
				if (pageChangeListener != null) {
					pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_FIND_PASS, null); //找回密码
				}
			}
		} else if (v == tblLoginQuickBtn) {
			handleLoginQK(); // 快速登录
		} else if (v == tblRegisterBtn) { //免费注册
			
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_RIGSTER_PHONE, null); //注册
			}
		} else if (v == tblClearAccountBtn) {
			tblAccountEt.setText(""); //清空账号
			tblPassEt.setText("");
			tblAccountEt.setEnabled(true);
			tblPassEt.setEnabled(true);
			// Clearing also drops the check flag, so the next login goes through handleLogin with
			// the typed credentials.
			checkMutkSuccess = false;
		} else if (v == tblVrificationIv) {
			// Tapping the captcha image fetches a new one and replaces cookied.
			displayVcode();
		} else if (v == tblSwitchAccountBtn) { // 切换账号
			showSwitchAccountsView();
			ReportTool.report(getActivity(), TBLConstants.CODE_LOGIN_CHANGE, TBLConstants.COMPONENT_LOGIN_CHANGE, TBLConstants.ACTION_CLICK);
		}
	}

	private class AccountWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Fires for programmatic setText calls as well as typing; empty text hides the clear
			// button, edit button and captcha row, other text shows the clear button and
			// recomputes labels.
			if (TextUtils.isEmpty(s)) {
				tblClearAccountBtn.setVisibility(View.GONE);
				tblEditPassBtn.setVisibility(View.INVISIBLE);
				tblVcodeLayout.setVisibility(View.GONE);
			} else {
				tblClearAccountBtn.setVisibility(View.VISIBLE);
				handleEditpassBtnAndForgetPassBtn(s.toString());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Row views cached in each switcher row's tag by getView.
	 */
	private class HolderView {
		public ImageView icon;
		public TextView account;
		public TextView delete;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The notice popup closes when the fragment stops but is kept for reuse by showNotice.
		if(noticePopupWindow != null && noticePopupWindow.isShowing()) {
			noticePopupWindow.dismiss();
		}
	}

}
