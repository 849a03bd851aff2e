/*
 * Callbacks the SDK calls with a login or payment result, or with an integer failure code.
 */
package com.zaldelio.sdk;

import com.zaldelio.sdk.models.TBLResultMsg;

public interface ITBLCallback {

	public void loginCallBack(TBLResultMsg resultMsg);
	
	public void failLoginCallBack(int failCode);
	
	public void payCallBack(TBLResultMsg resultMsg);
	
	public void failPayCallBack(int failCode);
	
	
}
