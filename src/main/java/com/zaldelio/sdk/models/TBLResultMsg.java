/*
 * Serializable holder for a login callback result: a status code, the user id, the access token
 * and the platform string, set through the four-argument constructor or field by field.
 */
package com.zaldelio.sdk.models;

import java.io.Serializable;

/**
 * 功能描述:登录回调需要的数据
 */

public class TBLResultMsg implements Serializable {
	private static final long serialVersionUID = 2L;

	public int code;
	public String uid;
	public String access_token;
	public String plat;

	public TBLResultMsg() {

	}

	public TBLResultMsg(int code, String uid, String access_token, String plat) {
		super();
		this.code = code;
		this.uid = uid;
		this.access_token = access_token;
		this.plat = plat;
	}

	@Override
	public String toString() {
		return "TBLResultMsg [code=" + code + ", uid=" + uid + ", access_token=" + access_token + ", plat=" + plat + "]";
	}

}
