/*
 * Shows the payment-success screen and routes its buttons. onCreateView inflates the layout and
 * registers this fragment as the click listener for the four clickable views. onClick then returns
 * to the payment main page through the page listener, finishes the host activity, or dials the
 * number shown on the service-phone button.
 */
package com.zaldelio.sdk.fragments.payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.utils.Tools;

/**
 * @ClassName: TBLPaySuccessFragment
 * @Description: 充值成功界面
 * 
 */
public class TBLPaySuccessFragment extends TBLBaseFragment implements View.OnClickListener {
	private TextView titleTv, rightBtn, backHomeBtn, servicePhoneBtn;
	private ImageView backBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("fragment_tbl_pay_success"), container, false);
		initView(view);
		initData();
		return view;
	}

	private void initData() {

	}

	private void initView(View view) {
		backBtn = getViewbyId(view, "tbl_payment_back");
		titleTv = getViewbyId(view, "tbl_payment_title");
		rightBtn = getViewbyId(view, "tbl_payment_right");
		backHomeBtn = getViewbyId(view, "tbl_pay_success_back");
		servicePhoneBtn = getViewbyId(view, "tbl_pay_success_service_phone");

		titleTv.setText("支付成功");
		rightBtn.setText("");

		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		backHomeBtn.setOnClickListener(this);
		servicePhoneBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The title-bar right button has its text cleared and matches no branch, so clicking it
		// does nothing.
		if (v == backBtn) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(TBLOnPageChangeListener.PAYMENT_MAIN, null);
			}
		} else if (v == backHomeBtn) {
			getActivity().finish();
		} else if (v == servicePhoneBtn) {
			// Hyphens are stripped from the displayed text before dialing, e.g. "12-34" becomes
			// "1234".
			String phoneNumber = servicePhoneBtn.getText().toString().replace("-", "");
			Tools.callPhone(getActivity(), phoneNumber);
		}
	}
}
