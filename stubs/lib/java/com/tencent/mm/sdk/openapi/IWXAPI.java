// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi): a small replacement written for this project.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
