/*
 * Base fragment for SDK screens. onCreate reads the game id, supplier id and supplier key from the
 * manifest meta-data, and reads transfer parameters from the host activity's intent. It also finds
 * views and layouts by resource name. Login and payment results go through TBLUserCenter
 * callbacks, after which the host activity is finished. A progress dialog is shared across calls
 * and is hidden in onStop and dropped in onDestroy.
 */
package com.zaldelio.sdk.componets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.TBLUserCenter;
import com.zaldelio.sdk.configs.TBLUrlConfigs;
import com.zaldelio.sdk.models.TBLResultMsg;
import com.zaldelio.sdk.models.TBLTransferParams;
import com.zaldelio.sdk.utils.VolleyUtils;

import org.json.JSONObject;

public class TBLBaseFragment extends Fragment {
	private String packName;
	public String gId,supplierId,supplierKey;
	private ProgressDialog progress;
	public TBLOnPageChangeListener pageChangeListener;
	public TBLTransferParams transgerParams;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packName = this.getActivity().getPackageName();
		
		// The keys are read in order. A missing key makes toString throw, and the catch leaves
		// that field and any later ones null.
		try {
			ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(this.getActivity().getPackageName(), PackageManager.GET_META_DATA);
			supplierId = appInfo.metaData.get("TBL_SUPPLY_ID").toString();
			gId = appInfo.metaData.get("TBL_GAME_ID").toString();
			supplierKey = appInfo.metaData.get("TBL_SUPPLIER_KEY").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent transIntent = this.getActivity().getIntent();
		transgerParams = (TBLTransferParams) transIntent.getSerializableExtra(TBLUserCenter.TBL_TRANSFER_PARAMS);
		// Falls back to an empty object, so subclasses can use transgerParams without a null
		// check.
		if (transgerParams==null) {
			transgerParams = new TBLTransferParams();
		}
		
	}

	/**
	 * The return type is inferred at the call site. A name with no matching id resolves to 0 and
	 * gives null.
	 */
	public <E extends View> E getViewbyId(View view, String viewName) {
		return view.findViewById(this.getViewId(viewName));
	}

	public int getViewId(String viewname) {
		return getResources().getIdentifier(viewname, "id", this.packName);
	}

	public int getLayoutId(String layoutName) {
		return getResources().getIdentifier(layoutName, "layout",
				this.packName);
	}

	public void setPageChangeListener(
			TBLOnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	//登录后开始游戏
	public void loginStartGame(int code, String uid, String access_token,
			String plat) {

		// The callback runs before the activity is finished. Finishing is skipped if the fragment
		// is already detached.
		TBLResultMsg msg = new TBLResultMsg();
		msg.code = code;
		msg.plat=plat;
		msg.access_token = access_token;
		msg.uid = uid;
		TBLUserCenter.loginCallback(msg);
		if(this.getActivity()!=null){
			this.getActivity().finish();
		}
		

	}

	//支付完游戏开始
	public void payStartGame(int code, String uid, String access_token,
			String plat) {

		TBLResultMsg msg = new TBLResultMsg();
		msg.code = code;
		msg.plat=plat;
		msg.access_token = access_token;
		msg.uid = uid;
		TBLUserCenter.chargeCallback(msg);
		if(this.getActivity()!=null){
			this.getActivity().finish();
		}
		

	}
	
	public void showLoading(){
		this.showLoading(true);
	}
	
	/**
	 * The dialog is built once, so cancel only applies on the first call. Later calls reuse the
	 * first setting until onDestroy clears it.
	 */
	public void showLoading(boolean cancel){
		//显示加载框
		if (progress == null) {
			progress = new ProgressDialog(this.getActivity());
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("数据加载中...");
			progress.setCancelable(cancel);
		}
		if (!progress.isShowing()) {
			try {
				// Any exception from show is printed rather than thrown, so a failed dialog does
				// not stop the caller.
				progress.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	public void hideLoading(){
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	
	public void logout(String mutk){
		// Sends the logout request and ignores both the response and any error. mutk is put into
		// the body as-is, without URL encoding.
		VolleyUtils.getInstance(this.getActivity()).getJsonDatas(TBLUrlConfigs.URL_LOGOUT, "mutk="+mutk, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		hideLoading();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the dialog makes the next showLoading build a new one for the new activity.
		progress = null;
	}
}
