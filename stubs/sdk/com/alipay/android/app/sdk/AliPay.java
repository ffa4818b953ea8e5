package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

/**
 * Stands in for the Alipay SDK's payment call. Every order is answered unpaid: the user
 * cancelled (resultStatus 6001). It posts nothing to the handler; the caller posts the answer.
 */
public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocks like the real call; returns the answer in the SDK's result format. */
	public String pay(String orderInfo) {
		Log.i("AliPayStandIn", "pay " + orderInfo);
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
