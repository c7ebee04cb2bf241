// Stand-in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.openapi): a small replacement written for this project.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
