/*
 * A ListView with an optional clickable header row and footer row. A click on the header calls the
 * listener's onRefresh, and a click on the footer calls onLoadMore. The enable setters add or
 * remove these rows.
 */
package com.zaldelio.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带刷新和加载更多的ListView：开启时顶部和底部各有一行，点击即调用监听者
 */
public class XListView extends ListView {
	private final TextView headerView, footerView;
	private IXListViewListener mListener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both rows are built once and reused for every enable and disable.
		headerView = createRow(context, "刷新");
		footerView = createRow(context, "加载更多");
	}

	private TextView createRow(Context context, String text) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setGravity(Gravity.CENTER);
		// Padding is in raw pixels.
		row.setPadding(0, 24, 0, 24);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before a listener is set are ignored.
				if (mListener == null) {
					return;
				}
				// One click handler serves both rows and tells them apart by identity. Any view
				// that is not the header counts as the footer.
				if (v == headerView) {
					mListener.onRefresh();
				} else {
					mListener.onLoadMore();
				}
			}
		});
		return row;
	}

	public void setPullRefreshEnable(boolean enable) {
		// The row is removed before it is added, so enabling twice does not add it twice. Removing
		// a row that was never added just returns false.
		removeHeaderView(headerView);
		if (enable) {
			addHeaderView(headerView);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		// The same remove-then-add rule applies to the footer.
		removeFooterView(footerView);
		if (enable) {
			addFooterView(footerView);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
