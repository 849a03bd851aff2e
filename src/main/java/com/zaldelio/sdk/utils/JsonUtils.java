/*
 * Turns server JSON into model objects: a generic code/msg/data response and a login user record.
 */
package com.zaldelio.sdk.utils;

import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLUserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * 功能描述:解析服务器返回的json
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static TBLResponseModel json2ResponseModel(JSONObject jsonObj) {
		TBLResponseModel response = new TBLResponseModel();
		// The opt calls never throw: a missing code becomes 0, a missing msg or data becomes an
		// empty string, and a nested data object comes back as its JSON text.
		response.code = jsonObj.optInt("code");
		response.msg = jsonObj.optString("msg");
		response.data = jsonObj.optString("data");
		return response;
	}

	/**
	 * 功能描述:解析登录返回的json数据
	 * 
	 * @param response
	 * @return
	 */
	public static TBLUserModel qkJson2UserModel(String response) {
		TBLUserModel user = new TBLUserModel();
		// On a parse failure the error is only printed and the empty model is returned with every
		// field null; time is never set here.
		try {
			JSONObject jsonObj = new JSONObject(response);
			user.uid = jsonObj.optString("uid");
			user.mutk = jsonObj.optString("mutk");
			user.type = jsonObj.optString("type");
			user.pp = jsonObj.optString("pp");
			user.access_token = jsonObj.optString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

}
