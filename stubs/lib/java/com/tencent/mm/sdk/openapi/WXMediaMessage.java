// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi): a small replacement written for this project.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;
}
