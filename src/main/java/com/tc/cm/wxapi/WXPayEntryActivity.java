/*
 * Puts the WeChat pay answer into a shared static field and closes at once. onCreate passes its
 * intent to the WeChat API object with this activity as the handler, then calls finish(), so no
 * screen is shown.
 */
package com.tc.cm.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tc.cm.activity.CMWebAppActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's pay result: WeChat starts this activity with its answer to a payment. The answer is
 * left in CMWebAppActivity.payResult ("success" or "fail"), which the paying page reads on resume.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof PayResp) {
			// Any code other than ERR_OK, a user cancel included, counts as fail. Responses that
			// are not a PayResp leave payResult as it was.
			CMWebAppActivity.payResult = resp.errCode == BaseResp.ErrCode.ERR_OK ? "success" : "fail";
		}
	}
}
