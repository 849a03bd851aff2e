/*
 * Serializable bag of public payment fields (amount, gold, server, user, order and goods data)
 * with no behavior of its own.
 */
package com.zaldelio.sdk.models;

import java.io.Serializable;

public class TBLTransferParams implements Serializable {
	private static final long serialVersionUID = 3L;

	public String frm;
	public String fdata;
	public String cp_param;
	public int pay_amount;
	public int gold;
	public int sid;
	public String uid;
	public String ordernum;
	public String gameName;
	public int goodsId;
	public String goodsItem;

}
