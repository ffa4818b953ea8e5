/*
 * Fills the order summary from the string extras that CMBookingConfirmActivity sets, with the
 * phone shown twice: once plainly and once in the line about the confirmation SMS. The orders
 * button shows a progress message and asks CMMyOrdersFragment.getOrders for the orders of the
 * saved payment phone. Its callback dismisses the dialog and sends broadcast 17; closing the
 * screens is left to that broadcast's receivers.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.CMApplication;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMyOrdersFragment;

/**
 * The placed hotel order, from the extras the confirm screen passes on: hotel, room and dates,
 * guest, phone and price. The orders button fetches the orders again and then sends broadcast
 * 17, which closes the booking screens and brings the main screen to My Orders.
 */
public class CMBookingSuccessActivity extends CMBookingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_success);

		// The phone is read once because it fills two views.
		String phone = getIntent().getStringExtra(CMBookingConfirmActivity.KEY_PHONE);
		((TextView) findViewById(R.id.activity_booking_success_hname)).setText(getIntent().getStringExtra(CMBookingConfirmActivity.KEY_HNAME));
		((TextView) findViewById(R.id.activity_booking_success_info)).setText(getIntent().getStringExtra(CMBookingConfirmActivity.KEY_INFO));
		((TextView) findViewById(R.id.activity_booking_success_uname)).setText(getIntent().getStringExtra(CMBookingConfirmActivity.KEY_UNAME));
		((TextView) findViewById(R.id.activity_booking_success_phone)).setText(phone);
		((TextView) findViewById(R.id.activity_booking_success_price)).setText(getIntent().getStringExtra(CMBookingConfirmActivity.KEY_PRICE));
		((TextView) findViewById(R.id.activity_booking_success_phone_tip)).setText("预订确认短信将发送至 " + phone);

		findViewById(R.id.activity_booking_btn_orders).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCMProgressDialog().setMessage("正在获取订单...");
				getCMProgressDialog().show();
				// The phone comes from the "CM_SHARE_PREFERENCE" file under
				// CMWebAppActivity.KEY_PAY_PHONE, and is null when none was saved.
				CMMyOrdersFragment.getOrders(cmApplication, getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE).getString(CMWebAppActivity.KEY_PAY_PHONE, null), new TCStatusListener() {

					@Override
					public void onTCStatus(boolean readyOrFinished, Object obj) {
						// readyOrFinished is not checked, so the broadcast goes out after a failed
						// fetch as well.
						getCMProgressDialog().dismiss();
						sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 17));
					}
				});
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("预订成功");
	}
}
