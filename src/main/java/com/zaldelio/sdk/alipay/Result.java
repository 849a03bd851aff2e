/*
 * Pulls the resultStatus value out of a semicolon-separated Alipay result string.
 */
package com.zaldelio.sdk.alipay;

/**
 * 支付宝返回结果 resultStatus={..};memo={..};result={..}，取出resultStatus
 */
public class Result {
	public String resultStatus;

	public Result(String rawResult) {
		for (String item : rawResult.split(";")) {
			if (item.startsWith("resultStatus={") && item.endsWith("}")) {
				// The length of "resultStatus={" is 14, so "resultStatus={9000}" yields "9000".
				// With no matching item the field stays null, and with several matches the last
				// one wins.
				resultStatus = item.substring("resultStatus={".length(), item.length() - 1);
			}
		}
	}
}
