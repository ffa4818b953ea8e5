/*
 * Collects a guest's contact details and stay dates for one room of one hotel, shows a price, and
 * passes a checked booking on to the confirmation screen. Hotel, room, price and account
 * identifiers arrive as intent extras in onCreate. Name, phone and email are prefilled from shared
 * preferences and rechecked by checkInfo on every edit, which enables the booking button only when
 * all three pass. Choosing dates in the picker dialog runs refreshDate, which recomputes the stay
 * and asks the server for a fresh price. Pressing the button saves the contact details, then runs
 * checkAvailable and, only when the room is available, getUniqueID, whose reply starts
 * CMBookingConfirmActivity with the collected data.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMBookingBaseActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.net.TCNetUtil;
import com.tc.view.TCBookingDatePickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses cmApplication, tcActivityAbstractClass and getCMProgressDialog, which are not declared here
 * and so come from CMBookingBaseActivity.
 */
public class CMBookingActivity extends CMBookingBaseActivity {
	/**
	 * Base address of the hotel service; the price, availability and id requests below post to
	 * fixed addresses on the same host instead.
	 */
	public static final String HOTEL_API = "https://service.booking-host.example/businesssvcs/hotelApi/";

	public static final String KEY_HOTEL_ID = "KEY_HOTEL_ID";
	public static final String KEY_HOTEL_TYPE = "KEY_HOTEL_TYPE";
	public static final String KEY_HOTEL_NAME = "KEY_HOTEL_NAME";
	public static final String KEY_ROOM_ID = "KEY_ROOM_ID";
	public static final String KEY_ROOM_TYPE = "KEY_ROOM_TYPE";
	public static final String KEY_PRICE = "KEY_PRICE";
	/**
	 * The three KEY_HOTEL_ORDER_ keys are shared-preference keys, not intent extras; they hold the
	 * last submitted name, phone and email so the form is prefilled on the next visit.
	 */
	public static final String KEY_HOTEL_ORDER_NAME = "KEY_HOTEL_ORDER_NAME";
	public static final String KEY_HOTEL_ORDER_PHONE = "KEY_HOTEL_ORDER_PHONE";
	public static final String KEY_HOTEL_ORDER_EMAIL = "KEY_HOTEL_ORDER_EMAIL";
	public static final String KEY_UID = "KEY_UID";
	private Context mContext;

	private String hotelCode;
	private String hotelType;
	private String hotelName;
	private String roomCode;
	private String roomType;
	/**
	 * Starts as the KEY_PRICE extra and is replaced by getPrice whenever the server answers with
	 * status OK, so the screen and the confirmation extras show the latest quoted price.
	 */
	private String price;
	private String activity_booking_nameS;
	private String activity_booking_phoneS;
	private String activity_booking_idS;
	private String activity_booking_emailS;

	private TextView activity_booking_hotel_name;
	private TextView activity_booking_room_info;
	private TextView activity_booking_price;
	private EditText activity_booking_name;
	private EditText activity_booking_phone;
	private EditText activity_booking_email;
	private EditText activity_booking_special;

	private View activity_booking_book;

	/**
	 * Shared by checkAvailable and getUniqueID; they never overlap because getUniqueID starts only
	 * from checkAvailable's onPostExecute.
	 */
	private JSONObject resultJson;
	private String uniqueUid;
	/**
	 * Fixed to CNY in onCreate and only forwarded to the confirmation screen.
	 */
	private String currencyCode;
	private String uid;
	private String unionId;
	private String openId;
	private String app;

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Makes the personal-info tracking event fire at most once per activity instance; it is reset
	 * to false at the end of onCreate, after the prefilled fields are set.
	 */
	private boolean HotelBookingPersonalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);
		mContext = this;
		// The editor and the reader point at the same preference file, so values written on
		// booking are read back here on the next launch.
		editor = getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE)
				.edit();
		pref = getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE);
		hotelCode = getIntent().getStringExtra(KEY_HOTEL_ID);
		hotelType = getIntent().getStringExtra(KEY_HOTEL_TYPE);
		hotelName = getIntent().getStringExtra(KEY_HOTEL_NAME);
		roomCode = getIntent().getStringExtra(KEY_ROOM_ID);
		currencyCode = "CNY";
		roomType = getIntent().getStringExtra(KEY_ROOM_TYPE);
		price = getIntent().getStringExtra(KEY_PRICE);
		uid = getIntent().getStringExtra("uid");
		unionId = getIntent().getStringExtra("unionId");
		openId = getIntent().getStringExtra("openId");
		app = getIntent().getStringExtra("app");
		activity_booking_hotel_name = (TextView) findViewById(R.id.activity_booking_hotel_name);
		activity_booking_room_info = (TextView) findViewById(R.id.activity_booking_room_info);
		activity_booking_date = (TextView) findViewById(R.id.activity_booking_date);
		activity_booking_week = (TextView) findViewById(R.id.activity_booking_week);
		activity_booking_day_count = (TextView) findViewById(R.id.activity_booking_day_count);
		activity_booking_edit = findViewById(R.id.activity_booking_edit);
		activity_booking_room_info.setText("房型： " + roomType);

		activity_booking_nameS = "";
		activity_booking_phoneS = "";
		activity_booking_idS = "";
		activity_booking_emailS = "";

		activity_booking_name = (EditText) findViewById(R.id.activity_booking_name);
		activity_booking_hotel_name.setText(hotelName);
		// The saved value is set before the watcher is attached, so setText does not fire
		// afterTextChanged; the string field is therefore filled by hand here, and checkInfo runs
		// once at the end of onCreate.
		if (pref.getString(KEY_HOTEL_ORDER_NAME, null) != null) {
			activity_booking_name
					.setText(pref.getString(KEY_HOTEL_ORDER_NAME, null));
			activity_booking_nameS = pref.getString(KEY_HOTEL_ORDER_NAME, null);
		}
		activity_booking_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed text is stored for validation and submission, so leading or trailing
				// spaces never count toward the name length.
				activity_booking_nameS = s.toString().trim();
				checkInfo();
				// Only name and phone edits count as personal-info activity; the email watcher
				// below does not send this event.
				if (!HotelBookingPersonalInfo) {
					HotelBookingPersonalInfo = true;
					TCTrackAgent.onFlurryEvent("HotelBookingPersonalInfo");
				}
			}
		});

		activity_booking_phone = (EditText) findViewById(R.id.activity_booking_phone);
		if (pref.getString(KEY_HOTEL_ORDER_PHONE, null) != null) {
			activity_booking_phone.setText(pref.getString(KEY_HOTEL_ORDER_PHONE, null));
			activity_booking_phoneS = pref.getString(KEY_HOTEL_ORDER_PHONE, null);
		}
		activity_booking_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 手机号最多11位
				if (s.length() > 11) {
					// Cuts any extra characters typed or pasted past the eleventh; pasting 13
					// digits keeps the first 11. The delete triggers afterTextChanged again, which
					// then sees 11 characters and stores them.
					s.delete(11, s.length());
				}
				activity_booking_phoneS = s.toString().trim();
				checkInfo();
				if (!HotelBookingPersonalInfo) {
					HotelBookingPersonalInfo = true;
					TCTrackAgent.onFlurryEvent("HotelBookingPersonalInfo");
				}
			}
		});
		activity_booking_email = (EditText) findViewById(R.id.activity_booking_email);
		if (pref.getString(KEY_HOTEL_ORDER_EMAIL, null) != null) {
			activity_booking_email.setText(pref.getString(KEY_HOTEL_ORDER_EMAIL, null));
			activity_booking_emailS = pref.getString(KEY_HOTEL_ORDER_EMAIL, null);
		}
		activity_booking_email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				activity_booking_emailS = s.toString().trim();
				checkInfo();
			}
		});
		activity_booking_special = (EditText) findViewById(R.id.activity_booking_special);
		activity_booking_price = (TextView) findViewById(R.id.activity_booking_price);
		activity_booking_price.setText(price);
		activity_booking_book = findViewById(R.id.activity_booking_book);
		activity_booking_book.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no network the details are neither saved nor sent; the user gets an alert
				// and can retry.
				if (!TCUtil.isNetAvailable(mContext)) {
					new AlertDialog.Builder(mContext).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
							.setPositiveButton("朕知道了", null).show();
				} else {
					// commit writes synchronously, so the saved details are stored before the
					// availability request starts.
					editor.putString(KEY_HOTEL_ORDER_NAME,
							activity_booking_nameS);
					editor.putString(KEY_HOTEL_ORDER_PHONE,
							activity_booking_phoneS);
					editor.putString(KEY_HOTEL_ORDER_EMAIL, activity_booking_emailS);
					editor.commit();
					checkAvailable();
					
					TCTrackAgent.onFlurryEvent("HotelBookingSteponeBtn");
					TCTrackAgent.onGoogleAgentEvent(CMData.getInstance()
							.getMetro().cityName + "开房页", "立刻预订");
				}
			}
		});
		// The dialog must exist before refreshDate is called, because refreshDate reads the start
		// date and night count from it.
		bookingDatePickerDialog = new TCBookingDatePickerDialog(this);
		bookingDatePickerDialog.setOnOKListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				refreshDate();
			}
		});
		activity_booking_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing the current selection back in makes the picker open on the dates already
				// shown.
				bookingDatePickerDialog.setStartDay(startDate);
				bookingDatePickerDialog.setDayCount(dayCount);
				bookingDatePickerDialog.show();
				TCTrackAgent.onFlurryEvent("HotelBookingEditDate");
			}
		});
		// Initialises startDate, endDate and dayCount from the dialog's defaults and requests the
		// first price; every later request reads those fields, so this must run before the button
		// can be used.
		refreshDate();
		// Sets the initial red or black text and button state for the prefilled values.
		checkInfo();
		HotelBookingPersonalInfo = false;
		TCTrackAgent.onGoogleAgentScreen("酒店预订屏幕");
	}

	/**
	 * Checks all three contact fields on every call, colours each one black when valid or red when
	 * not, and enables the booking button only when every check passes, since result is combined
	 * with &= and any false sticks.
	 */
	private void checkInfo() {
		boolean result = true;
		// A name needs at least two characters that TCUtil.isAllChinese accepts; a single
		// character fails even if accepted.
		if (activity_booking_nameS.length() > 1 && TCUtil.isAllChinese(activity_booking_nameS, false)) {
			result &= true;
			activity_booking_name.setTextColor(Color.BLACK);
		} else {
			result &= false;
			activity_booking_name.setTextColor(Color.RED);
		}
		// Only the length is checked; the phone watcher already caps input at 11 characters, so
		// exactly 11 is required.
		if (activity_booking_phoneS.length() == 11) {
			result &= true;
			activity_booking_phone.setTextColor(Color.BLACK);
		} else {
			result &= false;
			activity_booking_phone.setTextColor(Color.RED);
		}
		if (activity_booking_emailS.matches("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			result &= true;
			activity_booking_email.setTextColor(Color.BLACK);
		} else {
			result &= false;
			activity_booking_email.setTextColor(Color.RED);
		}
		if (result) {
			activity_booking_book.setEnabled(true);
		} else {
			activity_booking_book.setEnabled(false);
		}
	}

	private TextView activity_booking_date;
	private TextView activity_booking_week;
	private TextView activity_booking_day_count;
	private View activity_booking_edit;

	/**
	 * Copies of the picker dialog's selection, set by refreshDate and read by every request and by
	 * getSMSInfo.
	 */
	private Date startDate, endDate;
	private int dayCount;
	private TCBookingDatePickerDialog bookingDatePickerDialog;

	/**
	 * Pulls the selected start date and night count from the picker, derives the end date, updates
	 * the three date labels and asks for a new price.
	 */
	private void refreshDate() {
		startDate = bookingDatePickerDialog.getStartDate();
		dayCount = bookingDatePickerDialog.getDayCount();
		// One day is 86,400,000 ms; the 24L makes the product long, so large night counts do not
		// overflow int. Two nights add 172,800,000 ms to the start.
		endDate = new Date(startDate.getTime() + (24L * 60 * 60 * 1000)
				* dayCount);
		activity_booking_date.setText(Html
				.fromHtml(getString(R.string.tc_booking_date_pick_m_d,
						startDate.getMonth() + 1, startDate.getDate())));
		activity_booking_week
				.setText(bookingDatePickerDialog.getStartName());
		activity_booking_day_count.setText(String
				.valueOf(dayCount));
		getPrice();
	}

	private void preprocess() {
		new AsyncTask<Void, Void, Void>() {
			private boolean pStatus = false;
			private boolean kStatus = false;
			private String msg, kid;

			@Override
			protected void onPreExecute() {
				getCMProgressDialog().setMessage("正在提交订单...");
				getCMProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("hotelId", hotelCode);
					jsonObject.put("hotelType", hotelType);
					jsonObject.put("checkinDate", getBookingData(startDate));
					jsonObject.put("checkoutDate", getBookingData(endDate));
					jsonObject.put("sName", activity_booking_nameS);
					jsonObject.put("sMobile", activity_booking_phoneS);
					jsonObject.put("idCard", activity_booking_idS);
					jsonObject.put("roomId", hotelCode);
					jsonObject.put("roomDesc", roomType);
					jsonObject.put("pricesInfo", price);
					jsonObject.put("roomCount", "1");
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("params", jsonObject.toString());
					parameters.put("businessType", "preprocess");
					InputStream inputStream = TCNetUtil.httpPost2InputStream(
							HOTEL_API, parameters, false);
					if (inputStream != null) {
						XmlPullParser xmlPullParser = Xml.newPullParser();
						xmlPullParser.setInput(inputStream, "UTF-8");
						while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
							int eventType = xmlPullParser.getEventType();
							if (eventType == XmlPullParser.START_TAG) {
								if ("status".equals(xmlPullParser.getName())) {
									String status = xmlPullParser.nextText();
									if ("success".equals(status)) {
										pStatus = true;
									} else if ("error".equals(status)) {
										pStatus = false;
									} else if ("0".equals(status)) {
										kStatus = false;
									} else if ("1".equals(status)) {
										kStatus = true;
									}
								} else if ("msg".equals(xmlPullParser
										.getName())) {
									if (!pStatus)
										msg = xmlPullParser.nextText();
								} else if ("kid".equals(xmlPullParser
										.getName())) {
									kid = xmlPullParser.nextText();
								}
							}
							xmlPullParser.next();
						}
						inputStream.close();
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
				if (pStatus) {
					if (kStatus) {
						getCMProgressDialog().dismiss();
						startActivity(new Intent(cmApplication,
								CMBookingSMSActivity.class)
								.putExtra("KEY_KID", kid)
								.putExtra("KEY_HNAME",
										hotelName)
								.putExtra("KEY_INFO",
										getSMSInfo())
								.putExtra("KEY_UNAME",
										activity_booking_nameS)
										.putExtra("KEY_PHONE",
										activity_booking_phoneS).
										putExtra(KEY_PRICE, price)
										.putExtra(KEY_ROOM_TYPE, roomType)
								);
					} else {
						startActivity(new Intent(cmApplication,
								CMBookingConfirmActivity.class)
								.putExtra("KEY_KID", kid)
								.putExtra("KEY_HNAME",
										hotelName)
								.putExtra("KEY_INFO",
										getSMSInfo())
								.putExtra("KEY_UNAME",
										activity_booking_nameS)
								.putExtra("KEY_PHONE",
										activity_booking_phoneS).
										putExtra(KEY_PRICE, price)
										.putExtra(KEY_ROOM_TYPE, roomType)
								);
					}
				} else {
					getCMProgressDialog().dismiss();
					tcActivityAbstractClass.getAlertDialogBuilder(
							true,
							Html.fromHtml(getString(android.R.string.dialog_alert_title)),
							true,
							msg == null ? Html.fromHtml(
									"网络访问失败\n请点击“立刻预订”按钮重试") : Html
									.fromHtml(msg + "\n请检查输入是否正确！"))
							.setPositiveButton(android.R.string.yes, null).show();
				}

			}
		}.execute();
	}

	/**
	 * Fetches the pre-tax amount for one room for the selected dates in the background and shows
	 * it when done; if the call fails or the status is not OK, price keeps its previous value and
	 * that value is shown again.
	 */
	private void getPrice() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				try {
					parameters.put("hotelCode", hotelCode);
					parameters.put("roomCode", roomCode);
					// A new SimpleDateFormat is built for each value, so no formatter instance is
					// shared between threads.
					parameters.put("startStamp", new SimpleDateFormat(
							"yyyy-MM-dd").format(startDate));
					parameters.put("endStamp", new SimpleDateFormat(
							"yyyy-MM-dd").format(endDate));
					parameters.put("quantity", 1);
					parameters.put("count", 1);
					InputStream inputStream = TCNetUtil
							.httpPost2InputStream(
									"https://service.booking-host.example/businesssvcs/xiecheng/request/getAmountBeforeTax",
									parameters, false);
					if (inputStream != null) {
						String jsonString = TCUtil.inputStream2String(inputStream);
						Log.e("jsonString", jsonString);
						JSONObject resultJsonObject = new JSONObject(jsonString);
						if ("OK".equals(resultJsonObject.getString("status"))) {
							// The amount is parsed as a float and truncated toward zero, so
							// "356.80" becomes 356 and is stored as "356".
							price = String.valueOf(Float.valueOf(resultJsonObject.getString("amountBeforeTax")).intValue());
						}
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				activity_booking_price.setText(price);
			}

		}.execute();
	}

	/**
	 * Asks the server whether the room can be booked for the selected dates, keeping the progress
	 * dialog open on success so getUniqueID can close it after the next request.
	 */
	private void checkAvailable() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				getCMProgressDialog().setMessage("正在检查是否可预订...");
				getCMProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				try {
					parameters.put("hotelCode", hotelCode);
					parameters.put("roomCode", roomCode);
					parameters.put("startStamp", new SimpleDateFormat(
							"yyyy-MM-dd").format(startDate));
					parameters.put("endStamp", new SimpleDateFormat(
							"yyyy-MM-dd").format(endDate));
					parameters.put("quantity", 1);
					parameters.put("count", 1);
					// A failed request leaves an empty reply, not the previous one.
					resultJson = new JSONObject();
					Log.e("parameters,check", (parameters.toString()));
					InputStream inputStream = TCNetUtil
							.httpPost2InputStream(
									"https://service.booking-host.example/businesssvcs/xiecheng/request/checkAvailable",
									parameters, false);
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
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// optString with a null fallback returns null when the reply has no message,
					// which selects the generic network-failure text below.
					String msg = resultJson.optString("message", null);
					// optString turns a boolean true into "true", so both a boolean and a string
					// value pass; a missing field gives an empty string and fails.
					if ("OK".equals(resultJson.optString("status"))
							&& "true".equalsIgnoreCase(resultJson.optString("available"))) {
						getUniqueID();
					} else {
						getCMProgressDialog().dismiss();
						tcActivityAbstractClass
								.getAlertDialogBuilder(
										true,
										Html.fromHtml(getString(android.R.string.dialog_alert_title)),
										true,
										msg == null ? Html.fromHtml("网络访问失败\n请点击“立刻预订”按钮重试") : Html.fromHtml(msg + ""))
					.setPositiveButton(android.R.string.yes, null)
					.show();
					}
				} catch (Exception e) {
					getCMProgressDialog().dismiss();
				}

			}
		}.execute();
	}

	/**
	 * Requests a unique id for the entered phone number and, if the reply holds one, starts the
	 * confirmation screen with the booking, contact and account data.
	 */
	private void getUniqueID() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				try {
					parameters.put("phoneNumber", activity_booking_phoneS);
					resultJson = new JSONObject();
					Log.e("parameters,getUniqueID", (parameters.toString()));
					InputStream inputStream = TCNetUtil
							.httpPost2InputStream(
									"https://service.booking-host.example/businesssvcs/xiecheng/request/getUniqueUid",
									parameters, false);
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
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// optString with a null fallback tells a missing id apart from a present one
					// before getString reads it.
					if (resultJson.optString("uniqueUid", null) != null) {
						uniqueUid = resultJson.getString("uniqueUid");
						getCMProgressDialog().dismiss();
						// The same contact name fills contactName, surname and KEY_UNAME, and the
						// stay dates are sent as yyyy-MM-dd strings like those used in the
						// availability request.
						startActivity(new Intent(cmApplication,CMBookingConfirmActivity.class)
								.putExtra("hotelCode", hotelCode)
								.putExtra("roomCode", roomCode)
								.putExtra("startStamp",
										new SimpleDateFormat("yyyy-MM-dd")
												.format(startDate))
								.putExtra("endStamp",
										new SimpleDateFormat("yyyy-MM-dd")
												.format(endDate))
								.putExtra("quantity", 1)
								.putExtra("count", 1)
								.putExtra("uniqueUid", uniqueUid)
								.putExtra("currencyCode", currencyCode)
								.putExtra("amountBeforeTax", price)
								.putExtra("contactType", "tel")
								.putExtra("phoneNumber", activity_booking_phoneS)
								.putExtra("contactName", activity_booking_nameS)
								.putExtra("contactEmail", activity_booking_emailS)
								.putExtra("surname", activity_booking_nameS)
								.putExtra("specialText", activity_booking_special.getText().toString())
								.putExtra("KEY_HNAME",hotelName)
								.putExtra("KEY_INFO",getSMSInfo())
								.putExtra("KEY_UNAME",activity_booking_nameS)
								.putExtra("KEY_PHONE",activity_booking_phoneS)
								.putExtra(KEY_PRICE, price)
								.putExtra(KEY_ROOM_TYPE, roomType)
								.putExtra("uid", uid)
								.putExtra("unionId", unionId)
								.putExtra("openId", openId)
								.putExtra("app", app)
								);
					} else {
						getCMProgressDialog().dismiss();
						tcActivityAbstractClass
								.getAlertDialogBuilder(
										true,
										Html.fromHtml(getString(android.R.string.dialog_alert_title)),
										true,
										Html.fromHtml("网络访问失败\n请点击“立刻预订”按钮重试"))
					.setPositiveButton(android.R.string.yes, null)
					.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Builds the summary text for the next screen: the room type, a newline and space, the start
	 * and end dates as MM/dd joined by " - ", then the night count followed by 晚, such as "... 2晚"
	 * for two nights.
	 */
	private String getSMSInfo() {
		String info = roomType;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		info+="\n " + sdf.format(startDate) + " - " + sdf.format(endDate)
				+ " " + dayCount + "晚";
		return info;
	}
	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("预订");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Formats a date as yyyy-MM-dd with a new formatter on each call, so it can be called from any
	 * thread.
	 */
	public static String getBookingData(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
