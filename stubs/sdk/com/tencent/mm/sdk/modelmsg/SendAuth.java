package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stands in for the WeChat SDK's sign-in request and response. The real response carries a code
 * that the app's server trades for the user; this one carries the signed-in user itself.
 */
public class SendAuth {

	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {

		public String uid;
		public String openid;
		public String unionid;
		public String nickname;
	}
}
