/*
 * Extends HashMap for request parameters and adds setSign, which signs a String map in place. It
 * sorts the keys, URL-encodes each pair as key=value joined by "&", appends the signing key, and
 * stores the MD5 of the result under "sign".
 */
package com.zaldelio.sdk.assistants;

import android.text.TextUtils;

import com.zaldelio.sdk.utils.LogUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <b>简要描述：</br></b>定制自己的hashmap用于传参，提供setSign签名方法
 */
public class ParamsMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/**
	 * Null or empty values encode as "", so {b="2", a="x y"} signs "a=x+y&b=2" plus signkey. A
	 * "sign" already in hm is included in the string and then overwritten. An encoding exception
	 * stops the loop, and the partial string is still signed.
	 */
	public void setSign(HashMap<String, String> hm,String signkey) {
		List<String> list = new ArrayList<String>(hm.keySet());
		// Sorting fixes the pair order so the same map always yields the same signature.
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
		LogUtils.d("调用接口请求参数" + params);
	}
	
}
