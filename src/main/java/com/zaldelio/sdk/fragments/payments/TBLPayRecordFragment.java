/*
 * Lists the current user's top-up orders page by page. onCreateView must run initData first,
 * because the adapter and the response handler use the list and status map it allocates; it then
 * binds views, attaches the adapter and requests the first page. requestData sends a signed
 * request for currentPage, and handleOrderResponse appends the parsed orders to the shared list,
 * fills the status-label map and decides whether pull-to-load-more stays enabled. Refresh and
 * load-more both call requestData, so each fetches currentPage and appends to what is already
 * listed.
 */
package com.zaldelio.sdk.fragments.payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.VolleyUtils;
import com.zaldelio.sdk.views.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: TBLPayRecordFragment
 * @Description: 充值记录界面
 * 
 */
public class TBLPayRecordFragment extends TBLBaseFragment implements View.OnClickListener, XListView.IXListViewListener {
	private TextView titleTv, rightBtn;
	private ImageView backBtn;
	private XListView listview;
	private BaseAdapter adapter;
	private List<Order> list;
	private Map<Integer, String> statusMap;
	/**
	 * mCanLoadMore starts false and becomes true only after a full page arrives; mRefreshable
	 * stays false, so pull-to-refresh is disabled.
	 */
	private boolean mCanLoadMore = false;
	private boolean mRefreshable = false;
	/**
	 * One-based page to request next; it advances only after a full page is received.
	 */
	private int currentPage = 1;
	/**
	 * Page size, sent as num and compared with the returned count to decide whether more pages
	 * exist.
	 */
	private final static int pageNum = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("fragment_tbl_pay_record"), container, false);
		initData();
		initView(view); 
		initListView();
		requestData();

		return view;
	}

	private void initData() {
		statusMap = new HashMap<Integer, String>();
		list = new ArrayList<Order>();
	}

	private void initView(View view) {
		backBtn = getViewbyId(view, "tbl_payment_back");
		titleTv = getViewbyId(view, "tbl_payment_title");
		rightBtn = getViewbyId(view, "tbl_payment_right");
		listview = getViewbyId(view, "tbl_pay_record_list");

		titleTv.setText("充值记录");
		rightBtn.setText("");

		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		listview.setPullLoadEnable(mCanLoadMore);
		listview.setPullRefreshEnable(mRefreshable);
		listview.setXListViewListener(this);
	}

	private void initListView() {
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup arg2) {
				// Each row view is inflated once and its child views are cached in a HolderView
				// tag; recycled rows reuse that holder.
				HolderView holder = null;

				if (convertView == null) {
					holder = new HolderView();
					convertView = getActivity().getLayoutInflater().inflate(getLayoutId("item_tbl_pay_record"),
							null);
					holder.icon = convertView.findViewById(getViewId("tbl_item_pay_icon"));
					holder.label = convertView.findViewById(getViewId("tbl_item_pay_label"));
					holder.time = convertView.findViewById(getViewId("tbl_item_pay_time"));
					holder.amount = convertView.findViewById(getViewId("tbl_item_pay_money"));
					holder.status = convertView.findViewById(getViewId("tbl_item_pay_status"));

					convertView.setTag(holder);
				} else {
					holder = (HolderView) convertView.getTag();
				}

				Order order = (Order) getItem(position);

				// Platform ids "1" and "2" select their own icons; any other value, including the
				// empty id that optString gives for a missing field, shows the third icon.
				if ("1".equals(order.platform_id)) {
					holder.icon.setImageResource(getActivity().getResources().getIdentifier("zaldelio_unipay_icon",
							"drawable", getActivity().getPackageName()));
				} else if ("2".equals(order.platform_id)) {
					holder.icon.setImageResource(getActivity().getResources().getIdentifier("zaldelio_phonepay_icon",
							"drawable", getActivity().getPackageName()));
				} else {
					holder.icon.setImageResource(getActivity().getResources().getIdentifier("zaldelio_alipay_icon",
							"drawable", getActivity().getPackageName()));
				}
				// The pieces are joined as they are, e.g. name "A", gold "100" and desc "B" give
				// "A-100B".
				holder.label.setText(order.platform_name + "-" + order.gold + order.goods_desc);
				holder.time.setText(order.mtime);
				holder.amount.setText(order.pay_amount);
				// Only codes 2, 3 and 4 are put in statusMap, so any other status code looks up
				// null.
				holder.status.setText(statusMap.get(order.status));
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public int getCount() {
				return list.size();
			}
		};

		listview.setAdapter(adapter);
	}

	private void requestData() {
		TBLUserModel userModel = UserDBManager.getInstance(getActivity()).currentUser();
		TBLParamsMap<String, String> params = new TBLParamsMap<String, String>();
		params.put("gid", gId);
		// With no signed-in user the token is sent as an empty string.
		params.put("mutk", userModel == null ? "" : userModel.mutk);
		params.put("page", currentPage + "");
		params.put("num", pageNum + "");
		// Signing happens after all four params are set.
		params.setSign(params, supplierKey);

		// Both callbacks call hideLoading, so the indicator shown here is always cleared; an error
		// leaves the list and paging unchanged.
		showLoading();
		VolleyUtils.getInstance(getActivity()).getJsonDatas("https://pay.payhost.example/record/", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						handleOrderResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
					}
				});
	}

	private void handleOrderResponse(JSONObject response) {
		TBLResponseModel rModel = JsonUtils.json2ResponseModel(response);
		try {
			// A missing "status" or "result" object throws, which skips this response's orders
			// entirely, while orders from earlier pages remain in the list.
			JSONObject statusObject = new JSONObject(rModel.data).getJSONObject("status");
			statusMap.put(2, statusObject.optString("2"));
			statusMap.put(3, statusObject.optString("3"));
			statusMap.put(4, statusObject.optString("4"));

			JSONObject reultObject = new JSONObject(rModel.data).getJSONObject("result");
			JSONArray orderArray = reultObject.getJSONArray("order");
			// optString and optInt give "" or 0 for missing fields instead of throwing, so a
			// sparse order still produces a row.
			for (int i = 0; i < orderArray.length(); i++) {
				JSONObject orderObject = orderArray.getJSONObject(i);
				Order order = new Order();
				order.goods_desc = orderObject.optString("goods_desc");
				order.status = orderObject.optInt("status");
				order.pay_amount = orderObject.optString("pay_amount");
				order.mtime = orderObject.optString("mtime");
				order.gold = orderObject.optString("gold");
				order.platform_id = orderObject.optString("platform_id");
				order.platform_name = orderObject.optString("platform_name");

				list.add(order);
			}

			// A full page means there may be more records to load
			if (orderArray.length() != pageNum) {
				mCanLoadMore = false;
			} else {
				mCanLoadMore = true;
				currentPage = currentPage + 1;
			}
			listview.setPullLoadEnable(mCanLoadMore);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a JSONException, so orders parsed before the failure still appear.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn && pageChangeListener != null) {
			pageChangeListener.onPageChange(TBLOnPageChangeListener.PAYMENT_MAIN, null);
		}
	}

	private class HolderView {
		public ImageView icon;
		public TextView label;
		public TextView time;
		public TextView amount;
		public TextView status;
	}

	private class Order {
		public String order_id;
		public String gid;
		public String goods_desc;
		public String gold; // 游戏币
		public String pay_amount;
		public String platform_id;
		public String platform_name;
		public String mtime;
		public int status;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets paging so a later request starts again from page 1; the order list itself is not
		// cleared here.
		currentPage = 1;
	}

	@Override
	public void onRefresh() {
		requestData();
	}

	@Override
	public void onLoadMore() {
		requestData();
	}

}
