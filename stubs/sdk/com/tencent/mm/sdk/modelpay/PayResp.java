package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stands in for the WeChat SDK's payment response. */
public class PayResp extends BaseResp {
}
