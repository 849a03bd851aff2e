/*
 * Holds one server reply: a numeric status code, a message text and the payload as unparsed text.
 */
package com.zaldelio.sdk.models;

/**
 * 功能描述:服务器返回的数据，data为json字符串
 */
public class TBLResponseModel {

	public int code;
	public String msg;
	public String data;

}
