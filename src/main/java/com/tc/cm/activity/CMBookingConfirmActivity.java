/*
 * Shows a hotel booking summary taken from intent extras and, when the book button is pressed
 * while a network is available, posts the order to a submit service on a background task. onCreate
 * fills the text views and wires the button, whose listener calls doSubmit. Its AsyncTask builds
 * the request from more extras and the saved user info, keeps the parsed reply in the resultJson
 * field, and reads that field in onPostExecute on the UI thread. A reply with status "OK" opens
 * the success screen with a copy of this intent; any other reply shows an alert with the server
 * message or a retry hint.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tc.TCTrackAgent;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CMBookingConfirmActivity extends CMBookingBaseActivity {
	/**
	 * These extra keys have the same string values as the same-named keys of the SMS screen, which
	 * fills them before it starts this screen.
	 */
	public static final String KEY_KID = "KEY_KID";
	public static final String KEY_INFO = "KEY_INFO";// 房型信息
	public static final String KEY_PRICE = "KEY_PRICE";// 房价
	public static final String KEY_HNAME = "KEY_HNAME";// 酒店名
	public static final String KEY_UNAME = "KEY_UNAME";// 预订人
	public static final String KEY_PHONE = "KEY_PHONE";// 手机号码
	public static final String KEY_UID = "KEY_UID";

	private String kid;

	private String verify;

	private View activity_booking_sms_book;

	private Context mContext;
	/**
	 * doInBackground writes this on a worker thread and onPostExecute reads it afterwards;
	 * AsyncTask runs the two in that order, so the read sees the final value.
	 */
	private JSONObject resultJson;
	private String uid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		kid = getIntent().getStringExtra(KEY_KID);
		uid = getIntent().getStringExtra("uid");
		setContentView(R.layout.activity_booking_confirm);
		tcActivityAbstractClass.enableImmersiveMode(false);

		TextView activity_booking_sms_hname = (TextView) findViewById(R.id.activity_booking_sms_hname);
		activity_booking_sms_hname.setText(getIntent().getStringExtra(KEY_HNAME));

		TextView activity_booking_sms_info = (TextView) findViewById(R.id.activity_booking_sms_info);
		activity_booking_sms_info.setText(getIntent().getStringExtra(KEY_INFO));

		TextView activity_booking_sms_uname = (TextView) findViewById(R.id.activity_booking_sms_uname);
		activity_booking_sms_uname.setText(getIntent().getStringExtra(KEY_UNAME));

		TextView activity_booking_sms_phone = (TextView) findViewById(R.id.activity_booking_sms_phone);
		activity_booking_sms_phone.setText(getIntent().getStringExtra(KEY_PHONE));

		TextView activity_booking_price = (TextView) findViewById(R.id.activity_booking_price);
		activity_booking_price.setText(getIntent().getStringExtra(KEY_PRICE));

		// The code typed on the SMS screen arrives under the literal key "verify" rather than
		// under a KEY_ constant.
		verify = getIntent().getStringExtra("verify");

		activity_booking_sms_book = findViewById(R.id.activity_booking_sms_book);
				activity_booking_sms_book.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// When offline, only the dialog is shown: nothing is sent and no tracking
						// events fire.
						if (!TCUtil.isNetAvailable(mContext)) {
							new AlertDialog.Builder(mContext).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
						} else {
							getCMProgressDialog().setMessage("正在提交...");
							getCMProgressDialog().show();
							// doSubmit returns at once; the task's own onPreExecute replaces the
							// message text set just above.
							doSubmit();

							TCTrackAgent.onFlurryEvent("HotelBuyingBtn");
							// The event category is the city name plus a fixed suffix.
							// A null cityName is written as "null" instead of throwing.
							TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "开房页", "确认预订");
						}
					}
				});

		TCTrackAgent.onGoogleAgentScreen("酒店确认订单屏幕");
	}

	private void doSubmit() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				getCMProgressDialog().setMessage("正在提交订单...");
				getCMProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Emptied first, so that no earlier reply is read again.
				resultJson = new JSONObject();

				Map<String, Object> args = new HashMap<String, Object>();
				try {
					args.put("hotelCode", getIntent().getStringExtra("hotelCode"));
					args.put("roomCode", getIntent().getStringExtra("roomCode"));
					args.put("startStamp", getIntent().getStringExtra("startStamp"));
					args.put("endStamp", getIntent().getStringExtra("endStamp"));
					// quantity and count fall back to 1 when the extra is missing, while missing
					// string extras go into the map as null values.
					args.put("quantity", getIntent().getIntExtra("quantity", 1));
					args.put("count", getIntent().getIntExtra("count", 1));
					args.put("uniqueUid", getIntent().getStringExtra("uniqueUid"));
					args.put("currencyCode", getIntent().getStringExtra("currencyCode"));
					args.put("amountBeforeTax", getIntent().getStringExtra("amountBeforeTax"));
					args.put("contactType", getIntent().getStringExtra("contactType"));
					args.put("phoneNumber", getIntent().getStringExtra("phoneNumber"));
					args.put("contactName", getIntent().getStringExtra("contactName"));
					args.put("contactEmail", getIntent().getStringExtra("contactEmail"));
					args.put("surname", getIntent().getStringExtra("surname"));

					args.put("specialText", getIntent().getStringExtra("specialText"));

					// If this returns null, the calls below throw, the general catch logs the
					// error, no request is sent, and the empty reply leads to the retry hint.
					TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(cmApplication);

					args.put("uid", userInfo.getUID());
					// openId / unionId are sent as upper-case MD5 of uid + id
					args.put("openId", TCNetUtil.toMd5(userInfo.getUID() + userInfo.getOpenid()).toUpperCase());
					args.put("unionId", TCNetUtil.toMd5(userInfo.getUID() + userInfo.getUnionid()).toUpperCase());
					args.put("app", userInfo.getApp());

					Log.e("parameters,check", args.toString());

					// resultJson is set only when a stream comes back and parses as JSON.
					// Otherwise it stays empty, as set above.
					InputStream inputStream = TCNetUtil.httpPost2InputStream("https://service.booking-app.example/businesssvcs/xiecheng/request/submitOrder", args, false);
					if (inputStream != null) {
						String jsonString = TCUtil.inputStream2String(inputStream);

						Log.e("jsonString", jsonString);
						resultJson = new JSONObject(jsonString);
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Exception", e.toString());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getCMProgressDialog().dismiss();

				try {
					// An empty reply (the request failed) shows the retry hint.
					String msg = resultJson.optString("message", null);

					// optString returns "" when the key is absent, so a missing status also takes
					// the failure branch; for example, {"status":"FAIL","message":"x"} shows "x",
					// and {"status":"OK"} opens the success screen.
					String status = resultJson.optString("status");
					if ("OK".equals(status)) {
						// 订单提交完成，则跳转到成功页面
						Intent intent = new Intent(getIntent());
						intent.setClass(cmApplication, CMBookingSuccessActivity.class);
						startActivity(intent);

					} else {
						// 订单提交失败，显示失败消息
						getCMProgressDialog().dismiss();
						tcActivityAbstractClass.getAlertDialogBuilder(true, Html.fromHtml(getString(android.R.string.dialog_alert_title)), true,
								Html.fromHtml(msg == null ? "网络访问失败\n请点击“立刻预订”按钮重试" : msg)).setPositiveButton(android.R.string.yes, null).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Sets up a back-only action bar with the same title as the SMS screen.
	 */
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("确认订单");
	}

}
