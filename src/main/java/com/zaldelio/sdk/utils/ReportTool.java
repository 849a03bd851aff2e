/*
 * Sends usage statistics. report builds a GET URL from the device id, OS release, SDK version, two
 * manifest meta-data values, the current user's uid and the caller's code, component, action and
 * error. It then hands the URL to ExecuteNetWork, which sends the request off the main thread and
 * only logs the HTTP status.
 */
package com.zaldelio.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLUserModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 功能描述:数据上报工具类
 */

public class ReportTool { 
	
	/**
	 * Takes the URL as its first argument and ignores any others; failures are printed and nothing
	 * is returned to the caller.
	 */
	public static class ExecuteNetWork extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			try {
		    	HttpResponse response = client.execute(httpGet);
				LogUtils.d("上报数据统计" + response.getStatusLine().getStatusCode());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shutting down the connection manager releases the client's connections whether
				// the request succeeded or threw.
				client.getConnectionManager().shutdown();
			}
			return null;
		}
    }

	/**
	 * 功能描述:成功
	 * 
	 * @param component 组件命名
	 * @param action 动作命名
	 */
	public static void report(Context context, int code ,String component, String action) {
		// Passing null as the error makes the URL carry error=0.
		report(context, code, component, action , null);
	}
	/**
	 * 功能描述:不成功
	 * 
	 * @param component 组件命名
	 * @param action 动作命名
	 * @param error 错误代码，0：成功；1以上：各种错误
	 */
	public static void report(Context context, int code ,String component, String action, 
			Integer error) {
		if(context == null){
			return;
		}
		//设备号
		String deviceID = DeviceUtils.getId(context);
		//渠道号
		String tbl_supply_id = "";
		//游戏id
		String tbl_game_id = "";
		// If a meta-data key is missing, get returns null and toString throws; the catch keeps
		// whatever was read, e.g. a missing TBL_GAME_ID keeps the supply id but sends an empty
		// gid.
		try {
			ApplicationInfo appInfo = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			tbl_supply_id = appInfo.metaData.get("TBL_SUPPLY_ID").toString();
			tbl_game_id = appInfo.metaData.get("TBL_GAME_ID").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		TBLUserModel model = UserDBManager.getInstance(context).currentUser();
		String urlFormat = "http://tj.gamesdk.example/?did=%s&did_type=%s&sys_ver=%s&sdk_ver=%s&supplier_id=%s&gid=%s&component=%s&action=%s&code=%s&error=%s&uid=%s";
		// did_type is fixed at 2, a null error becomes 0 and a missing current user sends an empty
		// uid.
		String url = String.format(urlFormat,deviceID, "2", Build.VERSION.RELEASE, TBLConstants.SDK_VER, 
				tbl_supply_id, tbl_game_id, component, action, code + "", 
				error ==null? 0 : error, model ==null? "" : model.uid);
		new ExecuteNetWork().execute(url);
	}
}
