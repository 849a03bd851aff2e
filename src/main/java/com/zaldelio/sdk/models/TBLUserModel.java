/*
 * Serializable user record whose public fields JsonUtils fills from a login response; toString
 * prints all six fields, the token included.
 */
package com.zaldelio.sdk.models;

import java.io.Serializable;

public class TBLUserModel implements Serializable {
	private static final long serialVersionUID = 4L;

	/** 正式账号注册 */
	public final static int TYPE_REGULAR = 1;
	/** 临时账号注册 */
	public final static int TYPE_TEMP = 2;

	public String uid;
	public String mutk;
	/**
	 * Held as text, so comparing it with the int constants TYPE_REGULAR or TYPE_TEMP needs a
	 * conversion.
	 */
	public String type;
	// 最近使用的手机号或者邮箱，分别用于注册和密码找回
	public String pp;
	public String access_token;
	//保存时间
	public String time;

	@Override
	public String toString() {
		return "TBLUserModel [uid=" + uid + ", mutk=" + mutk + ", type=" + type
				+ ", pp=" + pp + ", access_token=" + access_token + ", time="
				+ time + "]";
	}

}
