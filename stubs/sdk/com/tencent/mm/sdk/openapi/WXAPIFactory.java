package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.LocalIdentity;

/**
 * Stands in for the WeChat SDK's factory and the WeChat app behind it: an installed WeChat that
 * supports timeline sharing. A share is accepted, recorded in SENT and answered as sent; a sign-in
 * signs in the local test identity (standin.LocalIdentity), or is denied without one; a payment
 * is answered unpaid (cancelled), through the app's pay-result activity <package>.wxapi.WXPayEntryActivity.
 */
public class WXAPIFactory {

	private static final String TAG = "WXAPIStandIn";

	/** 0x21020001: the first WeChat API level that shares to the timeline. */
	private static final int SUPPORT_API = 0x21020001;

	/** The API level the stand-in WeChat reports; a test may set an older one (no timeline). */
	public static int supportAPI = SUPPORT_API;

	private static final String PAY_ERR_CODE = "_wxapi_baseresp_errcode";

	public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			private IWXAPIEventHandler handler;

			@Override
			public boolean isWXAppInstalled() {
				// Fixed here; the real call checks that WeChat is installed.
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				// Fixed true, even with supportAPI lowered; the real call asks the installed
				// WeChat.
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return supportAPI;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				SENT.add(req);
				Log.i(TAG, "request " + req.getClass().getName());
				final BaseResp resp;
				if (req instanceof SendAuth.Req) {
					SendAuth.Resp authResp = new SendAuth.Resp();
					Properties identity = LocalIdentity.read();
					if (identity != null) {
						authResp.errCode = BaseResp.ErrCode.ERR_OK;
						authResp.uid = identity.getProperty("uid");
						authResp.openid = identity.getProperty("openid");
						authResp.unionid = identity.getProperty("unionid");
						authResp.nickname = identity.getProperty("nickname");
					} else {
						authResp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
					}
					resp = authResp;
				} else if (req instanceof PayReq) {
					// WeChat answers a payment by starting the app's pay-result activity.
					final Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(PAY_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							context.startActivity(answer);
						}
					});
					return true;
				} else {
					resp = new SendMessageToWX.Resp();
					resp.errCode = BaseResp.ErrCode.ERR_OK;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (handler != null) {
							handler.onResp(resp);
						}
					}
				});
				// Always true here; the real call returns false when the request cannot be sent,
				// such as without WeChat.
				return true;
			}

			@Override
			public void setEventHandler(IWXAPIEventHandler handler) {
				this.handler = handler;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(PAY_ERR_CODE)) {
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(PAY_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
