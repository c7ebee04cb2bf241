// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.openapi): a small replacement written for this project.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
