/*
 * Starts the demo activity and checks that its login and charge buttons launch the account and
 * payment activities. Each launch carries a TBLTransferParams extra under
 * TBLUserCenter.TBL_TRANSFER_PARAMS with the demo's values.
 */
package com.zaldelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.activitys.TBLPaymentActivity;
import com.zaldelio.sdk.models.TBLTransferParams;

import org.junit.Test;

/** The demo app starts, and its two buttons open the account and the payment center. */
public class MainActivityTest extends SdkTestCase {

	@Test
	public void demoButtonsStartTheCentersWithTheirParams() throws Exception {
		MainActivity demo = demo();
		assertEquals("登录", ((Button) demo.findViewById(R.id.demo_login)).getText().toString());

		click(demo, R.id.demo_login);
		// Started intents are read in the order they were started, so the login intent is taken
		// before the charge click.
		Intent login = shadowOf(demo).getNextStartedActivity();
		assertEquals(TBLAccountActivity.class.getName(), login.getComponent().getClassName());
		TBLTransferParams loginParams = (TBLTransferParams) login.getSerializableExtra(TBLUserCenter.TBL_TRANSFER_PARAMS);
		assertEquals("这是测试", loginParams.frm);

		click(demo, R.id.demo_charge);
		Intent charge = shadowOf(demo).getNextStartedActivity();
		assertEquals(TBLPaymentActivity.class.getName(), charge.getComponent().getClassName());
		TBLTransferParams chargeParams = (TBLTransferParams) charge.getSerializableExtra(TBLUserCenter.TBL_TRANSFER_PARAMS);
		// The charge params carry the demo's order number and a gold amount of 10.
		assertEquals("232382923", chargeParams.ordernum);
		assertEquals(10, chargeParams.gold);
	}
}
