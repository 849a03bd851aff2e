/*
 * A Volley request that sends a form, can carry a cookie, and expects a JSON reply. Volley asks
 * getParams for the body and getHeaders for the headers. It runs parseNetworkResponse on the raw
 * bytes, then hands the parsed object to deliverResponse, which passes it to the listener given at
 * construction.
 */
package com.zaldelio.sdk.assistants;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <b>简要描述：</br></b>表单提交参数，带cookie时放入Cookie头，返回json
 */
public class TBLCustomRequest extends Request<JSONObject> {
	private final String cookied;
	private final Map<String, String> params;
	private final Response.Listener<JSONObject> listener;

	public TBLCustomRequest(int method, String url, String cookied,
			Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.cookied = cookied;
		this.params = params;
		this.listener = listener;
		// Caching is off, so every send reaches the server.
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		if (params == null) {
			// With a null map, Volley sends no form body.
			return null;
		}
		// 空值按空串提交，与setSign签名时一致
		Map<String, String> form = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return form;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// The Cookie header is added only when a cookie string was given. Otherwise the headers
		// map is empty.
		if (cookied != null) {
			headers.put("Cookie", cookied);
		}
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header and falls back to utf-8 when the
			// header names none.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// A bad charset or a body that is not a JSON object becomes a ParseError, and Volley
			// routes it to the error listener instead of deliverResponse.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
