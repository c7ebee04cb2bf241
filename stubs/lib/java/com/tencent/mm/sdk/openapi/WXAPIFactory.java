// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi): a small replacement written for this
// project, standing in for the WeChat app. sendReq accepts, after registerApp, a request whose message is an
// existing image file with a thumbnail, and keeps the last accepted one in lastRequest for tests to read.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.io.File;

public class WXAPIFactory {

	public static SendMessageToWX.Req lastRequest;

	/**
	 * context, appId and checkSignature are ignored here. With checkSignature true, the WeChat SDK
	 * checks the signature of the installed WeChat app.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean registered;

			@Override
			public boolean registerApp(String appId) {
				registered = appId != null;
				return registered;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!registered || !(req instanceof SendMessageToWX.Req)) {
					return false;
				}
				WXMediaMessage message = ((SendMessageToWX.Req) req).message;
				if (message == null || !(message.mediaObject instanceof WXImageObject) || message.thumbData == null || message.thumbData.length == 0) {
					return false;
				}
				String path = ((WXImageObject) message.mediaObject).imagePath;
				if (path == null || !new File(path).isFile()) {
					return false;
				}
				lastRequest = (SendMessageToWX.Req) req;
				return true;
			}
		};
	}
}
