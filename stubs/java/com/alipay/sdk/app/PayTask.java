/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt here). It takes no money and
 * answers every order as unpaid (resultStatus 6001). Only a test's own call to
 * setResultStatusForTest can make it answer another status, 9000 (paid) among them.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	public static void setResultStatusForTest(String status) {
		resultStatus = status;
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={stand-in, no payment made};result={"
				+ orderInfo + "}";
	}
}
