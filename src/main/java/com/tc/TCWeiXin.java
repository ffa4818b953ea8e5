/*
 * Wraps one IWXAPI created on the application context, with this object as its event handler, so
 * WeChat's answers come back through onResp. Sharing builds a webpage message and sends it to a
 * chat or the timeline. Login sends an auth request and keeps the listener until onResp takes it,
 * saves the returned user and reports the result.
 */
package com.tc;

import android.content.Context;
import android.widget.Toast;

import com.tc.cm.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** WeChat: sharing web pages to a chat or the timeline, payment requests and sign-in. */
public class TCWeiXin implements IWXAPIEventHandler {

	/** The first WeChat API level that shares to the timeline. */
	private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	private Context context;
	private IWXAPI api;
	private TCStatusListener loginListener;

	public TCWeiXin(Context context) {
		// The application context is kept, so the long-lived API object and the user saving in
		// onResp hold no screen.
		this.context = context.getApplicationContext();
		api = WXAPIFactory.createWXAPI(this.context, null);
		api.setEventHandler(this);
	}

	/** Whether WeChat is installed and supports the API; if not, with showTip, a toast says so. */
	public boolean isWeiXinInstalledOrSupport(Context context, boolean showTip) {
		boolean support = api.isWXAppInstalled() && api.isWXAppSupportAPI();
		if (!support && showTip) {
			Toast.makeText(context, R.string.tc_weixin_not_support, Toast.LENGTH_SHORT).show();
		}
		return support;
	}

	/** Whether WeChat can share to the timeline; if not, with showTip, a toast says so. */
	public boolean isTimeLineSupport(Context context, boolean showTip) {
		// Unlike isWeiXinInstalledOrSupport, this compares the installed API level against the
		// timeline threshold.
		boolean support = api.isWXAppInstalled() && api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_SDK_INT;
		if (!support && showTip) {
			Toast.makeText(context, R.string.tc_weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
		}
		return support;
	}

	/** Shares a web page to a chat (toSession) or to the timeline. */
	public boolean shareWebpage2WeiXin(String title, String description, byte[] thumb, String url, boolean toSession) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = title;
		message.description = description;
		message.thumbData = thumb;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = message;
		req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		// Any answer to a share request arrives later in onResp, which acts only on SendAuth
		// answers, so nothing reports how a share ended.
		return api.sendReq(req);
	}

	public boolean sendReq(BaseReq req) {
		return api.sendReq(req);
	}

	/**
	 * Signs in with WeChat. On success the user is saved (TCUserInfo) and the listener gets
	 * (true, the TCUserInfo); otherwise (false, null). Called back on the main thread.
	 */
	public void login(TCStatusListener listener) {
		// Only one login waits at a time: a second call replaces the first listener, which then
		// never hears back.
		loginListener = listener;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "tc_login";
		api.sendReq(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && loginListener != null) {
			TCStatusListener listener = loginListener;
			// Clearing the listener before calling it turns a repeated auth answer into a no-op.
			loginListener = null;
			// Any error code other than ERR_OK, a cancel included, reports (false, null).
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				TCUserInfo userInfo = new TCUserInfo(authResp.uid, authResp.openid, authResp.unionid,
						authResp.nickname, context.getPackageName());
				userInfo.save(context);
				listener.onTCStatus(true, userInfo);
			} else {
				listener.onTCStatus(false, null);
			}
		}
	}
}
