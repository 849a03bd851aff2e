/*
 * Hosts the payment pages in the payment_content container. The main payment fragment is added on
 * creation without a back-stack entry, and the record and bank pages are pushed over it on
 * request. Pressing back on the main page reports a cancelled charge through TBLUserCenter.
 */
package com.zaldelio.sdk.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.TBLUserCenter;
import com.zaldelio.sdk.componets.TBLBaseActivity;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.fragments.payments.TBLPayBankFragment;
import com.zaldelio.sdk.fragments.payments.TBLPayRecordFragment;
import com.zaldelio.sdk.fragments.payments.TBLPaymentFragment;

public class TBLPaymentActivity extends TBLBaseActivity implements TBLOnPageChangeListener{

	private TBLPayRecordFragment payRecordFragment;
	private TBLPayBankFragment payBankFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent("activity_tbl_payment");
		initPaymentPage();
	}

	private void initPaymentPage(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		TBLPaymentFragment paymentFragment = new TBLPaymentFragment();
		paymentFragment.setPageChangeListener(this);
		ft.add(getViewId("payment_content"), paymentFragment).commit();
	}
	
	private void changeFragment(TBLBaseFragment fragment){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		fragment.setPageChangeListener(this);
		transaction.replace(getViewId("payment_content"), fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	private void changFragmentByPage(int page,Bundle aguments){
		switch (page) {
		case PAYMENT_MAIN:
			// Pops only the top entry, so it reaches the main fragment only when a single page is
			// pushed.
			getSupportFragmentManager().popBackStack();
			break;
		case PAYMENT_RECORD:
			if(payRecordFragment == null){
			   payRecordFragment = new TBLPayRecordFragment();
			}
			changeFragment(payRecordFragment);
			break;
		// The bank page is reused, and a null Bundle keeps its earlier arguments. Codes other than
		// these three are ignored.
		case PAYMENT_BANK:
			if(payBankFragment == null){
				payBankFragment = new TBLPayBankFragment();
			}
			if(aguments != null){
				payBankFragment.setArguments(aguments);
			}
			changeFragment(payBankFragment);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onPageChange(int page, Bundle aguments) {
		changFragmentByPage(page, aguments);
	}
	
	@Override
	public void onBackPressed() {
		// A count of 0 means the main page is showing, so leaving reports a cancelled charge
		// before the default handling closes the activity.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0){
		   TBLUserCenter.failChargeCallback(TBLConstants.ERROR_CODE_CANCEL);
		}
		super.onBackPressed();
	}
}
