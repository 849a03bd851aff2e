/*
 * Shows a bank-card top-up page in a WebView and watches its navigation for a fixed close address.
 * onCreateView inflates the layout, binds views in initView, then initData installs a
 * WebViewClient and loads the URL passed in the arguments under PAY_BANK_URL, so those arguments
 * must be set before the view is created. When the page navigates to a URL that isCloseUrl
 * accepts, the host activity is finished and payStartGame is called. The back button instead asks
 * the page listener to return to the payment main page.
 */
package com.zaldelio.sdk.fragments.payments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.componets.TBLBaseFragment;

/**
 * @ClassName: TBLPayBankFragment
 * @Description: 充值-银联界面
 * 
 */
public class TBLPayBankFragment extends TBLBaseFragment implements View.OnClickListener {
	private TextView titleTv, rightBtn;
	private ImageView backBtn;

	private WebView webView;
	public static final String PAY_BANK_URL = "pay_bank_url";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("fragment_tbl_pay_bank"), container, false);
		initView(view);
		initData();
		return view;
	}

	private void initData() {
		Bundle bundle = getArguments();
		webView.setWebViewClient(new WebViewClient() {
			// The payment page signals completion by navigating to the close URL
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!TextUtils.isEmpty(url) && isCloseUrl(url)) {
					getActivity().finish();
					payStartGame(1, "", "", "1");
				}
				// Returning the default result (false) lets the WebView load the URL itself,
				// including the close URL.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.loadUrl(bundle.getString(PAY_BANK_URL));
	}

	/**
	 * Matches when scheme and host equal the close address ignoring case, the port is equal, and
	 * the path starts with the close path. A host in upper case with extra segments after the
	 * close path matches. A URL using https does not, and neither does one with an explicit :80
	 * port, because getPort gives -1 when no port is written. A URL with no scheme or host also
	 * fails, since equalsIgnoreCase(null) is false.
	 */
	private static boolean isCloseUrl(String url) {
		Uri closeUri = Uri.parse("http://pay.payhost.example/close/");
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return closeUri.getScheme().equalsIgnoreCase(uri.getScheme())
				&& closeUri.getHost().equalsIgnoreCase(uri.getHost())
				&& uri.getPort() == closeUri.getPort()
				&& path != null && path.startsWith(closeUri.getPath());
	}

	private void initView(View view) {
		backBtn = getViewbyId(view, "tbl_payment_back");
		titleTv = getViewbyId(view, "tbl_payment_title");
		rightBtn = getViewbyId(view, "tbl_payment_right");
		webView = getViewbyId(view, "tbl_pay_back_webview");

		titleTv.setText("充值");
		rightBtn.setText("");

		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn && pageChangeListener != null) {
			pageChangeListener.onPageChange(TBLOnPageChangeListener.PAYMENT_MAIN, null);
		}
	}

}
