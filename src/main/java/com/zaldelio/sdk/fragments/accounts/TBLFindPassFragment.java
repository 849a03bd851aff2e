/*
 * Password-recovery menu offering back, recover by phone and recover by mail, where each tap only
 * asks pageChangeListener to switch page, and nothing happens if no listener is set.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.componets.TBLBaseFragment;

/**
 * @ClassName: TBLFindPassFragment
 * @Description: 找回密码
 * 
 */
public class TBLFindPassFragment extends TBLBaseFragment implements
		View.OnClickListener {
	private TextView tblFindPassBack;
	private TextView tblFindPassPhone;
	private TextView tblFindPassMail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				getLayoutId("fragment_tbl_find_pass"), container, false);
		initView(rootView);
		return rootView;
	}

	private void initView(View rootView) {
		tblFindPassBack = getViewbyId(rootView,
				"tbl_find_pass_back");
		tblFindPassPhone = getViewbyId(rootView,
				"tbl_find_pass_phone");
		tblFindPassMail = getViewbyId(rootView,
				"tbl_find_pass_mail");

		// All three views share this fragment as their click listener, and onClick tells them
		// apart by identity.
		tblFindPassBack.setOnClickListener(this);
		tblFindPassPhone.setOnClickListener(this);
		tblFindPassMail.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Each branch checks the listener for null first and passes its page code with a null
		// argument.
		if (view == tblFindPassBack) {
			// 返回上页
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
			}
		} else if (view == tblFindPassPhone) {
			// 手机找回密码
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_FIND_PASS_PHONE, null);
			}
		} else if (view == tblFindPassMail) {
			// 邮箱找回密码
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_FIND_PASS_MAIL, null);
			}
		}
	}
}
