/*
 * BaseAdapter over a list of TicketInfo orders. It renders each order as a padded TextView whose
 * text comes from describe, which subclasses override to add lines.
 */
package com.privavo.jd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privavo.jd.bean.TicketInfo;
import com.privavo.jd.util.AppUtils;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts empty, so nothing shows before setList. Every element must be a TicketInfo, or the
	 * cast in getView fails.
	 */
	private ArrayList list = new ArrayList();

	public OrderListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the given list itself rather than a copy, then redraws.
	 */
	public void setList(ArrayList list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView == null ? new TextView(context) : (TextView) convertView;
		view.setPadding(10, 10, 10, 10);
		view.setText(describe((TicketInfo) list.get(position)));
		return view;
	}

	protected String describe(TicketInfo order) {
		// Any status other than 0 or 1, null included, shows the third label.
		String state = "0".equals(order.status) ? "未支付" : "1".equals(order.status) ? "已支付" : "已取消";
		return order.fromStation + " -> " + order.toStation + "  " + AppUtils.formatDate(order.rideDate) + " "
				+ AppUtils.formatDepartTime(order.departTime) + "\n订单号:" + order.orderNo + "  " + state
				+ "  ￥" + order.totalAmount;
	}
}
