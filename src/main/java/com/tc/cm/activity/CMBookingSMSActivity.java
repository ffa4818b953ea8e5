/*
 * Lets the user enter a four-digit SMS verification code for a hotel order, with a 60-second
 * countdown before a new code can be requested. A Handler delivers one delayed message per second;
 * each message lowers time and calls updateVerify, which either schedules the next tick or
 * re-enables the resend link. The resend link runs dSendVerify, which posts the order kid to the
 * hotel API and reads the status and msg tags from the XML reply; on success the countdown
 * restarts. Once four digits are typed, the book button forwards this screen's intent, with the
 * code added, to the confirm screen. The static commit posts a kid and an optional code the same
 * way and reports the result to a listener.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMBookingSMSActivity extends CMBookingBaseActivity {
	public static final String KEY_KID = "KEY_KID";
	public static final String KEY_INFO = "KEY_INFO";// 房型信息
	public static final String KEY_PRICE = "KEY_PRICE";// 房价
	public static final String KEY_HNAME = "KEY_HNAME";// 酒店名
	public static final String KEY_UNAME = "KEY_UNAME";// 预订人
	public static final String KEY_PHONE = "KEY_PHONE";// 手机号码
	/**
	 * The room-type extra fills the info view here, while the KEY_INFO extra is passed on to the
	 * confirm screen.
	 */
	public static final String KEY_ROOM_TYPE = "KEY_ROOM_TYPE";// 房型

	private EditText activity_booking_sms_verify;
	private TextView activity_booking_sms_reverify;
	private Handler timeHandler;

	private String kid;

	/**
	 * Seconds left in the resend countdown; while it is above zero, the resend link stays
	 * disabled.
	 */
	private int time;
	private String verify;

	private View activity_booking_sms_book;

	/**
	 * Refers to the same Intent object that getIntent returns, so extras added through either
	 * reference are visible through the other.
	 */
	private Intent orderIntent;
	
	/**
	 * Set on the first edit so that the tracking event fires only once for each creation of this
	 * screen.
	 */
	private boolean HotelBookingSecurityCode;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		kid = getIntent().getStringExtra(KEY_KID);
		setContentView(R.layout.activity_booking_sms);
		tcActivityAbstractClass.enableImmersiveMode(false);

		orderIntent = getIntent();
		TextView activity_booking_sms_hname = (TextView) findViewById(R.id.activity_booking_sms_hname);
		activity_booking_sms_hname.setText(getIntent().getStringExtra(KEY_HNAME));

		TextView activity_booking_sms_info = (TextView) findViewById(R.id.activity_booking_sms_info);
		activity_booking_sms_info.setText(getIntent().getStringExtra(KEY_ROOM_TYPE));

		activity_booking_sms_verify = (EditText) findViewById(R.id.activity_booking_sms_verify);

		activity_booking_sms_verify.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// the verification code has 4 digits
				if (s.length() > 4) {
					// Deleting inside afterTextChanged calls this watcher again with the trimmed
					// text, and that second pass finds a length of 4 and stops; for example,
					// typing a fifth digit turns "12345" back into "1234".
					s.delete(4, s.length());
				}
				// The book button is enabled only at exactly four characters. It is assigned
				// further down in onCreate, so the watcher must not fire before that point.
				activity_booking_sms_book.setEnabled(s.length() == 4);
				verify = s.toString();
				if (!HotelBookingSecurityCode) {
					HotelBookingSecurityCode = true;
					TCTrackAgent.onFlurryEvent("HotelBookingSecurityCode");
				}
			}

		});

		activity_booking_sms_reverify = (TextView) findViewById(R.id.activity_booking_sms_reverify);
		activity_booking_sms_reverify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dSendVerify();
				TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "开房页", "酒店获取验证码点击");
			}
		});

		// Created during onCreate, so messages are handled on the main thread and may touch views
		// directly.
		timeHandler = new Handler() {
			public void handleMessage(Message msg) {
				time--;
				updateVerify();
			};
		};

		// Trace: the label shows 60, then each tick lowers the count, down to 1; the next tick
		// makes it 0, and the else branch re-enables the link, roughly 60 seconds later.
		time = 60;
		updateVerify();

		activity_booking_sms_book = findViewById(R.id.activity_booking_sms_book);
		activity_booking_sms_book.setEnabled(false);
		activity_booking_sms_book.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// putExtra returns the same intent, so the new Intent copies all of this screen's
				// extras plus verify; hotelCode and the other order fields therefore reach the
				// confirm screen's submit.
				Intent intent = new Intent(getIntent().putExtra("verify", verify).putExtra(KEY_INFO, orderIntent.getStringExtra(KEY_INFO))
						.putExtra(KEY_PRICE, orderIntent.getStringExtra(KEY_PRICE)).putExtra(KEY_HNAME, orderIntent.getStringExtra(KEY_HNAME)).putExtra(KEY_UNAME, orderIntent.getStringExtra(KEY_UNAME))
						.putExtra(KEY_PHONE, orderIntent.getStringExtra(KEY_PHONE)));
				intent.setClass(cmApplication, CMBookingConfirmActivity.class);
				startActivity(intent);
			}
		});
		// Reset after the listeners are attached; no text has changed yet at this point.
		HotelBookingSecurityCode = false;
	}

	private void updateVerify() {
		if (time > 0) {
			activity_booking_sms_reverify.setEnabled(false);
			activity_booking_sms_reverify.setTextColor(getResources().getColor(R.color.cm_booking_grey));
			activity_booking_sms_reverify.setText("重新获取(" + time + ")");
			// Each call schedules a single message, and handleMessage calls back here, which forms
			// the once-per-second loop.
			timeHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			// Drops any pending tick so that the loop stops at zero.
			timeHandler.removeMessages(0);
			activity_booking_sms_reverify.setEnabled(true);
			activity_booking_sms_reverify.setTextColor(getResources().getColor(R.color.cm_booking_blue));
			activity_booking_sms_reverify.setText("重新获取");
		}
	}

	private void dSendVerify() {
		new AsyncTask<Void, Void, Void>() {

			// Written by doInBackground and read in onPostExecute, which runs after it.
			private boolean status;
			private String msg;

			@Override
			protected void onPreExecute() {
				status = false;
				getCMProgressDialog().setMessage("正在重新申请验证码...");
				getCMProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The request body is params = {"kid":...} as a JSON string, with businessType
				// "dSendVerify".
				JSONObject json = new JSONObject();
				try {
					json.put("kid", kid);

					Map<String, Object> args = new HashMap<String, Object>();
					args.put("params", json.toString());
					args.put("businessType", "dSendVerify");

					InputStream in = TCNetUtil.httpPost2InputStream("https://service.booking-app.example/businesssvcs/hotelApi/", args, false);

					if (in != null) {
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(in, "UTF-8");
						int type;
						// nextText moves the parser to the closing tag and parser.next then moves
						// past it. A status text other than "success" or "error" leaves status
						// unchanged, and msg is kept only while no success has been seen; for
						// example, <status>error</status><msg>x</msg> gives status false and msg
						// "x".
						while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
							switch (type) {
							case XmlPullParser.START_TAG:
								if ("status".equals(parser.getName())) {
									String statusText = parser.nextText();
									if ("success".equals(statusText)) {
										status = true;
									} else if ("error".equals(statusText)) {
										status = false;
									}
								} else if ("msg".equals(parser.getName())) {
									if (!status) {
										msg = parser.nextText();
									}
								}

								break;
							}
							parser.next();
						}
						in.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getCMProgressDialog().dismiss();
				// status stays false when no stream comes back or parsing fails, so the dialog
				// then shows the fallback text.
				if (status) {
					time = 60;
					updateVerify();
				} else {
					tcActivityAbstractClass.getAlertDialogBuilder(true, Html.fromHtml(getString(android.R.string.dialog_alert_title)), true,
							Html.fromHtml(msg == null ? "网络访问失败\n请点击“重新获取”重试" : msg)).setPositiveButton(android.R.string.yes, null).show();
				}
			}
		}.execute();
	}

	/**
	 * Not tied to any screen instance. The listener receives (status, msg) on the UI thread after
	 * the post, and a null listener means the result is dropped. A null verify leaves the key out
	 * of the JSON. The failure word checked here is "fail", whereas dSendVerify checks for
	 * "error".
	 */
	public static void commit(final String kid, final String verify, final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Void>() {
			private boolean status;
			private String msg;

			@Override
			protected void onPreExecute() {
				// Reset before each run, so a previous call's values never leak into this one.
				status = false;
				msg = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				JSONObject json = new JSONObject();
				try {
					json.put("kid", kid);
					if (verify != null) {
						json.put("verify", verify);
					}

					Map<String, Object> args = new HashMap<String, Object>();
					args.put("params", json.toString());
					args.put("businessType", "commit");

					InputStream in = TCNetUtil.httpPost2InputStream("https://service.booking-app.example/businesssvcs/hotelApi/", args, false);

					if (in != null) {
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(in, "UTF-8");

						int type;
						while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
							switch (type) {
							case XmlPullParser.START_TAG:
								if ("status".equals(parser.getName())) {
									String statusText = parser.nextText();
									if ("success".equals(statusText)) {
										status = true;
									} else if ("fail".equals(statusText)) {
										status = false;
									}
								} else if ("msg".equals(parser.getName())) {
									if (!status) {
										msg = parser.nextText();
									}
								}

								break;
							}
							parser.next();
						}
						in.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(status, msg);
				}
			}

		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Removing message 0 stops the countdown, so no tick reaches the views after the screen is
		// gone.
		tcActivityAbstractClass.hideSoftKeyBroad(activity_booking_sms_verify);
		timeHandler.removeMessages(0);
		super.onDestroy();
	}

	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("确认订单");
	}

}
