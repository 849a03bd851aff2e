/*
 * Demo activity with a login button and a charge button. Each builds a TBLTransferParams and hands
 * it to TBLUserCenter.initClient, passing itself as the callback. A successful login stores the
 * returned uid in tempUID, and the next charge request sends it. Every result or failure is logged
 * and shown as a toast.
 */
package com.zaldelio.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.zaldelio.sdk.models.TBLResultMsg;
import com.zaldelio.sdk.models.TBLTransferParams;
import com.zaldelio.sdk.utils.LogUtils;

public class MainActivity extends Activity implements OnClickListener,ITBLCallback{

	private Button loginBtn,chargeBtn;
	/**
	 * Set only by loginCallBack, so it stays null if charge is pressed before any login succeeds,
	 * and the charge params then carry a null uid.
	 */
	private String tempUID;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_main);
        initView();
    }
    
    private void initView() {
		loginBtn = findView(R.id.demo_login);
		chargeBtn = findView(R.id.demo_charge);
		loginBtn.setOnClickListener(this);
		chargeBtn.setOnClickListener(this);
	}

	/**
	 * Both buttons share this listener and are told apart by view id; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.demo_login:
			handLogin();
			break;
		case R.id.demo_charge:
			handCharge();
			break;
		default:
			break;
		}
	}
	
	private void handLogin() {
		TBLTransferParams params = new TBLTransferParams();
		params.frm = "这是测试";
		params.fdata = "这是测试用的一些简单数据";
		TBLUserCenter.initClient(this, TBLUserCenter.ACTION_TYPE_LOGIN, this,params);
	}
	
	private void handCharge(){
		TBLTransferParams params = new TBLTransferParams();
		LogUtils.d("支付带"+tempUID);
		params.uid = tempUID;
		params.frm = "这是测试";
		params.fdata = "这是测试用的一些简单数据";
		params.cp_param = "1";
		// Fixed sample order values; the same ordernum is sent on every charge.
		params.goodsId = 1;
		params.gold = 10;
		params.sid = 1;
		params.pay_amount = 1;
		params.gameName = "大话西游";
		params.goodsItem = "20颗钻石";
		params.ordernum = "232382923";
		TBLUserCenter.initClient(this, TBLUserCenter.ACTION_TYPE_CHARGE, this,params);
	}
    
    private <E extends View> E findView(int id){
    	// A wrong target type fails with ClassCastException at the caller's assignment.
    	return findViewById(id);
    }

	@Override
	public void loginCallBack(TBLResultMsg resultMsg) {
		LogUtils.d("登陆回调"+resultMsg);
		tempUID = resultMsg.uid;
		LogUtils.d("登陆回调"+tempUID);
		Toast.makeText(this, "登陆回调", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void payCallBack(TBLResultMsg resultMsg) {
		LogUtils.d("支付回调"+resultMsg);
		Toast.makeText(this, "支付回调", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failLoginCallBack(int failCode) {
		LogUtils.d("登陆失败回调"+failCode);
		// Shows a cancel toast whatever the failure code is.
		Toast.makeText(this, "取消登陆回调", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failPayCallBack(int failCode) {
		LogUtils.d("支付失败回调"+failCode);
		Toast.makeText(this, "取消支付回调", Toast.LENGTH_SHORT).show();
	}
}
