/*
 * Builds a FinalHttp client that tags every request with two headers: a fixed app identifier and
 * the installed version name. The version name is null when the context is null or the package
 * lookup fails.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import net.tsz.afinal.FinalHttp;

public class HttpUtil {
    
	public static FinalHttp getHttp(final Context mContext) {
		String versionName = null;
		try {
			if (mContext != null) {
				versionName = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		FinalHttp net = new FinalHttp();
		net.addHeader("X-Qvod-App", "oneface");
		net.addHeader("X-Qvod-Version", versionName);
		return net;
	}
}
