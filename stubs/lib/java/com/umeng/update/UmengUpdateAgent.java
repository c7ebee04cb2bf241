// Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update): a small replacement written for this
// project. The check GETs /update/?version_code=<the app's versionCode> from the update host (the server
// replacement answers {"update", "version", "updateLog"}) and reports to the listener on the main thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class UmengUpdateAgent {

	private static boolean onlyWifi = true;
	private static boolean autoPopup = true;
	private static UmengUpdateListener listener;

	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void setUpdateOnlyWifi(boolean wifi) {
		onlyWifi = wifi;
	}

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	// The silent check at start: only on Wi-Fi when so set; pops the dialog itself when auto popup is on
	public static void update(Context context) {
		check(context, onlyWifi);
	}

	// The check a user asks for
	public static void forceUpdate(Context context) {
		// This stub still honours the only-Wi-Fi setting, unlike the Umeng agent, whose forced
		// check runs on any network.
		check(context, onlyWifi);
	}

	/**
	 * Shows only a message with an OK button, unlike the Umeng dialog, which also offers to
	 * download the new version.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("最新版本：" + response.version + "\n\n" + response.updateLog)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private static void check(final Context context, final boolean wifiOnly) {
		new Thread() {
			@Override
			public void run() {
				final UpdateResponse response = new UpdateResponse();
				int status = 3;
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					status = 3;
				} else if (wifiOnly && info.getType() != ConnectivityManager.TYPE_WIFI) {
					status = 2;
				} else {
					try {
						int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
						HttpURLConnection conn = (HttpURLConnection) new URL("http://update.umeng.example/update/?version_code=" + versionCode).openConnection();
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(15000);
						InputStream in = conn.getInputStream();
						JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
						in.close();
						conn.disconnect();
						response.hasUpdate = json.getBoolean("update");
						response.version = json.optString("version");
						response.updateLog = json.optString("updateLog");
						status = response.hasUpdate ? 0 : 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final int updateStatus = status;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (updateStatus == 0 && autoPopup) {
							showUpdateDialog(context, response);
						}
						if (listener != null) {
							listener.onUpdateReturned(updateStatus, response);
						}
					}
				});
			}
		}.start();
	}
}
