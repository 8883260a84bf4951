/*
 * Order list adapter whose item text adds the pickup number and pickup password to
 * OrderListAdapter's description.
 */
package com.privavo.jd.adapter;

import android.content.Context;

import com.privavo.jd.bean.TicketInfo;

public class OrderHistoryAdapter extends OrderListAdapter {
	public OrderHistoryAdapter(Context context) {
		super(context);
	}

	protected String describe(TicketInfo order) {
		return super.describe(order) + "\n取票号:" + order.pickupNo + "  取票密码:" + order.pickupPassword;
	}
}
