/*
 * A GET request for a captcha image that passes the whole Volley NetworkResponse to its listener
 * without decoding it. The listener can then read the cookie headers and decode the image bytes
 * itself.
 */
package com.zaldelio.sdk.assistants;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * <b>简要描述：</br></b>获取验证码图片，把整个响应（响应头里的cookie和图片数据）交给监听者，由监听者解码
 */
public class TBLImageRequest extends Request<NetworkResponse> {
	private final Response.Listener<NetworkResponse> listener;

	public TBLImageRequest(String url, Response.Listener<NetworkResponse> listener,
			int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
		// Caching is off, so each fetch returns a fresh image and its cookie.
		setShouldCache(false);
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		// The response is passed through untouched, so parsing never produces an error here. Only
		// network failures reach the error listener.
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		listener.onResponse(response);
	}
}
