/*
 * Page codes and a listener through which a screen asks its host to switch to another page, with
 * optional arguments in a Bundle.
 */
package com.zaldelio.sdk;

import android.os.Bundle;

@SuppressWarnings("unused")
public interface OnPageChangeListener {
	
	public static  final int PAGE_LOGIN = 1;
	/**
	 * Each code is the previous one plus one, giving 1 to 7.
	 */
	public static  final int PAGE_RIGSTER_PHONE = PAGE_LOGIN + 1;
	public static  final int PAGE_RIGSTER_MAIL = PAGE_RIGSTER_PHONE + 1;
	public static  final int PAGE_EDIT_PASS = PAGE_RIGSTER_MAIL + 1;
	
	
	public static  final int PAGE_FIND_PASS = PAGE_EDIT_PASS + 1;
	public static  final int PAGE_FIND_PASS_PHONE = PAGE_FIND_PASS + 1;
	public static  final int PAGE_FIND_PASS_MAIL = PAGE_FIND_PASS_PHONE + 1;
	
	
	public void onPageChange(int page,Bundle arguments);

}
