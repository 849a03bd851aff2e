/*
 * Process-wide Volley wrapper. getInstance stores the latest context in a static field and builds
 * the single instance, whose constructor creates the request queue and an ImageLoader.
 * getJsonDatas wraps the caller's listeners in logging proxies and queues a POST TBLCustomRequest.
 * The image methods load through the ImageLoader or a TBLImageRequest and use a fail icon looked
 * up by name in the current context's package.
 */
package com.zaldelio.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zaldelio.sdk.assistants.TBLCustomRequest;
import com.zaldelio.sdk.assistants.TBLImageRequest;

import java.util.Map;

import org.json.JSONObject;

public class VolleyUtils {
	private static VolleyUtils mInstance;
	/**
	 * Overwritten on every getInstance call, so getFailDrawableId resolves against the most recent
	 * context.
	 */
	private static Context mContext;
	private RequestQueue mRequestQueue;

	private ImageLoader mImageLoader;

	private VolleyUtils() {
		// The queue is created only here, once; if the first getInstance call had a null context,
		// it stays null and addToRequestQueue drops every request.
		mRequestQueue = getRequestQueue();
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// Holds at most 20 bitmaps keyed by URL.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
					20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
			}
		});
	}

	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null && mContext != null) {
			mRequestQueue = Volley.newRequestQueue(mContext);
		}
		return mRequestQueue;
	}

	public static VolleyUtils getInstance(Context context) {
		mContext = context;
		if (mInstance == null) {
			// Double-checked creation, so concurrent first calls still build one instance.
			synchronized (VolleyUtils.class) {
				if (mInstance == null) {
					mInstance = new VolleyUtils();
				}
			}
		}
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		if (mRequestQueue == null) {
			return;
		}
		mRequestQueue.add(req);
	}

	/**
	 * Cancels queued requests whose Volley tag equals the given context.
	 */
	public void cancelAll(Context context) {
		mRequestQueue.cancelAll(context);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private TBLCustomRequest getJsonObjectRequest(
			final String url,
			final String cookied,
			final Map<String,String> params,
			final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		// The proxies log only the URL and forward to the caller's listeners, either of which may
		// be null.
		Response.Listener<JSONObject> listenerProxy = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 参数和返回值可能含有密码或令牌，不写入日志
				LogUtils.i("调用接口成功:" + url);
				if (listener != null) {
					listener.onResponse(response);
				}
			}
		};
		Response.ErrorListener errorListenerProxy = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("调用接口失败:" + url);
				if (errorListener != null) {
					errorListener.onErrorResponse(error);
				}
			}
		};
		// Every JSON request is a POST, whichever getJsonDatas overload is used.
		return new TBLCustomRequest(Request.Method.POST, url,
				cookied, params, listenerProxy, errorListenerProxy);
	}

	public void getJsonDatas(final String url, final Map<String, String> params,
			final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		// Passes a null cookie; the other overload forwards the caller's cookie string.
		addToRequestQueue(getJsonObjectRequest(url, null, params,
				listener, errorListener));
	}

	public void getJsonDatas(final String url, final String cookied, final Map<String, String> params,
			final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		addToRequestQueue(getJsonObjectRequest(url, cookied, params,
				listener, errorListener));
	}

	public void disPlayImg(String url, ImageView iv) {
		// Without a fail icon resource the image is not loaded at all.
		if (getFailDrawableId() == 0) {
			// 不预先设置错误显示图片
			return;
		}
		getImageLoader().get(url,
				ImageLoader.getImageListener(iv, getFailDrawableId(), getFailDrawableId()));
	}
	/**
	 * 功能描述:显示验证码
	 * 
	 * @param url
	 * @param iv
	 */
	public void disPlayVcodeImg(String url, ImageView iv) {
		if (getFailDrawableId() == 0) {
			// 不预先设置错误显示图片
			return;
		}
		// 140 and 60 cap the decoded width and height of the verification code image.
		getImageLoader().get(
				url,
				ImageLoader.getImageListener(iv, getFailDrawableId(),
						getFailDrawableId()), 140, 60);
	}
	/**
	 * 功能描述:获取验证码图片
	 * 
	 * @param imgUrl
	 * @param listener
	 * @param errorListener 获取失败
	 */
	public void getVcodeImg(final String imgUrl,
			final Response.Listener<NetworkResponse> listener,
			final Response.ErrorListener errorListener) {
		TBLImageRequest imgRequest = new TBLImageRequest(imgUrl,
				listener, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorListener.onErrorResponse(error);
					}
				});
		// Like the JSON requests, this is dropped when the queue is null.
		addToRequestQueue(imgRequest);
	}

	private int getFailDrawableId() {
		if (mContext == null) {
			return 0;
		}
		// getIdentifier returns 0 when no drawable with this name exists, and the display methods
		// then skip loading.
		return mContext.getResources().getIdentifier("zaldelio_fail_icon",
				"drawable", mContext.getPackageName());
	}
}
