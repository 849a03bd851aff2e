/*
 * Builds the parameter map for every request. Construction adds a Unix timestamp and the device
 * type. setBaseParams then adds the device, game, supplier, version and source fields. setSign
 * runs last so the signature covers all of them. The signature is the MD5 of the sorted,
 * URL-encoded pairs with the signing key appended.
 */
package com.zaldelio.sdk.assistants;

import android.content.Context;
import android.text.TextUtils;

import com.zaldelio.sdk.configs.TBLConfigKeys;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.utils.DeviceUtils;
import com.zaldelio.sdk.utils.LogUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <b>简要描述：</br></b>sdk整个请求的参数处理
 */
public class TBLParamsMap<K, V> extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public TBLParamsMap() {
		// Whole seconds, so the stamp is fixed when the map is built, not when the request is
		// sent.
		this.put("t", String.valueOf(System.currentTimeMillis() / 1000));
		this.put(TBLConfigKeys.DEVICE_TYPE, TBLConstants.DEVICE_TYPE_ANDROID);
	}

	/**
	 * Writes into mParamsMap, not into this, so the caller must pass the map it means to send. It
	 * must be called before setSign, or these fields are left out of the signature.
	 */
	public void setBaseParams(Context mContext, TBLParamsMap<String, String> mParamsMap, String gId, String supplierId, String frm, String fdata) {
		mParamsMap.put(TBLConfigKeys.DEVICE_ID, DeviceUtils.getId(mContext));
		mParamsMap.put(TBLConfigKeys.G_ID, gId);
		mParamsMap.put(TBLConfigKeys.SUPPLIER_ID, supplierId);
		mParamsMap.put(TBLConfigKeys.SDK_VER, TBLConstants.SDK_VER);
		mParamsMap.put(TBLConfigKeys.FRM, frm);
		mParamsMap.put(TBLConfigKeys.FDATA, fdata);
	}

	/**
	 * Same algorithm as ParamsMap.setSign. Keys are sorted, and null or empty values become "", so
	 * {t="5", gid=null} signs "gid=&t=5" plus signkey. An existing "sign" entry is signed, then
	 * replaced. This version logs at info level.
	 */
	public void setSign(HashMap<String, String> hm,String signkey) {
		List<String> list = new ArrayList<String>(hm.keySet());
		Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = list.iterator();
		try {
			while (iter.hasNext()) {
				String key = iter.next();
				if (TextUtils.isEmpty(sb)) {
					sb = sb.append(URLEncoder.encode(key, "utf-8") + "="
							+ (TextUtils.isEmpty(hm.get(key)) ? "" : URLEncoder.encode(hm.get(key), "utf-8")));
				} else {
					sb = sb.append("&"
							+ URLEncoder.encode(key, "utf-8")
							+ "="
							+ (TextUtils.isEmpty(hm.get(key)) ? "" : URLEncoder.encode(hm
									.get(key), "utf-8")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// log the parameters without the signing key
		String params = sb.toString();
		sb.append(signkey);
		hm.put("sign", MD5.encode(sb.toString()));
		LogUtils.i("调用接口请求参数" + params);
	}

}
