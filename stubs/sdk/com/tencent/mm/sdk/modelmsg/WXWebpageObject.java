package com.tencent.mm.sdk.modelmsg;

/** Stands in for the WeChat SDK's web page message object. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
