/*
 * Page codes shared by the account and payment hosts, and the listener a fragment calls to ask its
 * host for a page change.
 */
package com.zaldelio.sdk;

import android.os.Bundle;

@SuppressWarnings("unused")
public interface TBLOnPageChangeListener {

	/**
	 * Value 0 asks the host to pop its back stack rather than open a page.
	 */
	public static  final int PAGE_POP = 0;
	
	/**
	 * 	账号中心开头
	 */
	public static  final int PAGE_LOGIN = 1;
	public static  final int PAGE_RIGSTER_PHONE = 2;
	public static  final int PAGE_RIGSTER_MAIL = 3;
	public static  final int PAGE_EDIT_PASS = 4;
	
	public static  final int PAGE_FIND_PASS = 5;
	public static  final int PAGE_FIND_PASS_PHONE = 6;
	public static  final int PAGE_FIND_PASS_MAIL = 7;
	
	/**
	 * 	支付中心开头
	 */
	public static  final int PAYMENT_MAIN = 8;
	public static  final int PAYMENT_RECORD = 9;
	
	/**
	 * Jumps from 9 to 16, so no codes 10 to 15 are defined here.
	 */
	public static  final int PAYMENT_BANK = 16;
	
	/**
	 * 	绑定
	 */
	public static  final int PAGE_BIND_PHONE = 17;
	public static  final int PAGE_BIND_MAIL = 18;
	
	
	/**
	 * 
	 * @param childPage       子页面索引
	 * @param aguments        传过去的参数
	 */
	public void onPageChange(int childPage,Bundle aguments);
}
