/*
 * Hosts the account pages in the account_content container and swaps them as its fragments request
 * page codes. The login page is added on creation without a back-stack entry, and every later page
 * is pushed with one, so the back-stack count tells the back handler how deep the user is. A
 * non-empty pay_bind_account extra in the launching Intent puts the activity in pay mode and opens
 * the phone-binding page at once. Backing out of that page reports a cancelled charge, and backing
 * out of login reports a cancelled login.
 */
package com.zaldelio.sdk.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.TextView;

import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.TBLUserCenter;
import com.zaldelio.sdk.componets.TBLBaseActivity;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.fragments.accounts.TBLBindMailFragment;
import com.zaldelio.sdk.fragments.accounts.TBLBindPhoneFragment;
import com.zaldelio.sdk.fragments.accounts.TBLEditPassFragment;
import com.zaldelio.sdk.fragments.accounts.TBLFindPassFragment;
import com.zaldelio.sdk.fragments.accounts.TBLFindPassMailFragment;
import com.zaldelio.sdk.fragments.accounts.TBLFindPassPhoneFragment;
import com.zaldelio.sdk.fragments.accounts.TBLLoginFragment;
import com.zaldelio.sdk.fragments.accounts.TBLRigisterMailFragment;
import com.zaldelio.sdk.fragments.accounts.TBLRigisterPhoneFragment;

public class TBLAccountActivity extends TBLBaseActivity implements TBLOnPageChangeListener{

	private TBLLoginFragment loginFragment;
	private TBLRigisterPhoneFragment rigisterPhoneFragment;
	private TBLRigisterMailFragment registerMailFragment;
	private TBLEditPassFragment editPassFragment;
	private TBLFindPassFragment findPassFragment;
	private TBLFindPassPhoneFragment findPassPhoneFragment;
	private TBLFindPassMailFragment findPassMailFragment;
	private TBLBindPhoneFragment bindPhoneFragment;
	private TBLBindMailFragment bindMailFragment;
	private boolean isPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent("activity_tbl_account");
		TextView sdkVerTv = (TextView) getViewbyId("tbl_sdk_ver");
		sdkVerTv.setText("版本号:" + TBLConstants.SDK_VER);
		initLoginPage();
		initBindAccount();
	}
	
	private void initLoginPage(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// This local instance is not stored in the loginFragment field, so a later PAGE_LOGIN
		// request creates and pushes a separate login fragment.
		TBLLoginFragment loginFragment = new TBLLoginFragment();
		loginFragment.setPageChangeListener(this);
		ft.add(getViewId("account_content"), loginFragment).commit();
	}
	
	private void initBindAccount(){
		Intent intent = getIntent();
		String payBind = intent.getStringExtra(TBLUserCenter.PAY_BIND_ACCOUNT);
		// Any non-empty value means pay mode; a missing or empty extra leaves login mode.
		isPay = !TextUtils.isEmpty(payBind);
		if(isPay){
			changFragmentByPage(TBLOnPageChangeListener.PAGE_BIND_PHONE, null);
		}
	}

	@Override
	public void onPageChange(int page,Bundle aguments) {
		changFragmentByPage(page,aguments);
	}
	
	/**
	 * Each fragment is created on its first request and reused afterwards. Only the bind pages
	 * take new arguments, and a null Bundle keeps the ones they already had. Unknown codes,
	 * including the payment codes, fall back to the login page.
	 */
	private void changFragmentByPage(int page,Bundle aguments){
		switch (page) {
		case PAGE_POP:
			getSupportFragmentManager().popBackStack();
			break;
		case PAGE_LOGIN:
			if(loginFragment == null){
				loginFragment = new TBLLoginFragment();
			}
			changeFragment(loginFragment);
			break;

		case PAGE_RIGSTER_PHONE:
			if(rigisterPhoneFragment == null){
				rigisterPhoneFragment = new TBLRigisterPhoneFragment();
			}
			changeFragment(rigisterPhoneFragment);
			break;
			
		case PAGE_RIGSTER_MAIL:
			if(registerMailFragment == null){
				registerMailFragment = new TBLRigisterMailFragment();
			}
			changeFragment(registerMailFragment);
			break;
			
		case PAGE_EDIT_PASS:
			if(editPassFragment == null){
				editPassFragment = new TBLEditPassFragment();
			}
			changeFragment(editPassFragment);
			break;
			
		case PAGE_FIND_PASS:
			if(findPassFragment == null){
				findPassFragment = new TBLFindPassFragment();
			}
			changeFragment(findPassFragment);
			break;
			
		case PAGE_FIND_PASS_PHONE:
			if(findPassPhoneFragment == null){
				findPassPhoneFragment = new TBLFindPassPhoneFragment();
			}
			changeFragment(findPassPhoneFragment);
			break;
			
		case PAGE_FIND_PASS_MAIL:
			if(findPassMailFragment == null){
				findPassMailFragment = new TBLFindPassMailFragment();
			}
			changeFragment(findPassMailFragment);
			break;
			
		case PAGE_BIND_PHONE:
			if(bindPhoneFragment == null){
				bindPhoneFragment = new TBLBindPhoneFragment();
			}
			if(aguments != null){
				bindPhoneFragment.setArguments(aguments);
			}
			changeFragment(bindPhoneFragment);
			break;
			
		case PAGE_BIND_MAIL:
			if(bindMailFragment == null){
				bindMailFragment = new TBLBindMailFragment();
			}
			if(aguments != null){
				bindMailFragment.setArguments(aguments);
			}
			changeFragment(bindMailFragment);
			break;
			
		default:
			if(loginFragment == null){
				loginFragment = new TBLLoginFragment();
			}
			changeFragment(loginFragment);
			break;
		}
	}
	
	private void changeFragment(TBLBaseFragment fragment){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		fragment.setPageChangeListener(this);
		transaction.replace(getViewId("account_content"), fragment);
		// Each push adds a back-stack entry that PAGE_POP or the back key can undo.
		transaction.addToBackStack(null);
		// Lets the commit go through after the activity's state is saved, though the change may
		// then be lost on restore.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onBackPressed() {
		// A count of 0 means only the first login page is showing. Backing out reports a cancelled
		// login, and the default handling then closes the activity.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0){
		   TBLUserCenter.failLoginCallback(TBLConstants.ERROR_CODE_CANCEL);
		}else if(getSupportFragmentManager().getBackStackEntryCount() == 1 && isPay){
		       TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
		       finish();
		}
		
		super.onBackPressed();
	}
}
