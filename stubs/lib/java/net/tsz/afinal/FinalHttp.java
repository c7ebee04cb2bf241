// Stand-in for afinal's FinalHttp (net.tsz.afinal): a small replacement written for this project.
// Sends with java.net.HttpURLConnection (the JVM's http(s).proxyHost/http(s).proxyPort apply); the asynchronous
// calls run on their own thread and call the callback on the main thread with the body as a String.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;

public class FinalHttp {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addHeader(String name, String value) {
		if (value != null) {
			headers.put(name, value);
		}
	}

	public <T> void get(String url, AjaxCallBack<T> callBack) {
		async(url, null, null, callBack);
	}

	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		async(url, params, params.getContentType(), callBack);
	}

	public <T> void post(String url, HttpEntity entity, String contentType, AjaxCallBack<T> callBack) {
		async(url, entity, contentType, callBack);
	}

	public String postSync(String url, AjaxParams params) throws IOException {
		return send(url, params, params.getContentType());
	}

	public String postSync(String url, HttpEntity entity, String contentType) throws IOException {
		return send(url, entity, contentType);
	}

	private <T> void async(final String url, final Object body, final String contentType, final AjaxCallBack<T> callBack) {
		new Thread() {
			@Override
			public void run() {
				String result = null;
				Exception error = null;
				try {
					result = send(url, body, contentType);
				} catch (Exception e) {
					error = e;
				}
				final String text = result;
				final Exception e = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						if (e == null) {
							// Every result here is the body as a String and onLoading is never
							// called. afinal reports progress through onLoading when asked and can
							// save a download to a file.
							callBack.onSuccess((T) text);
						} else {
							callBack.onFailure(e, e instanceof StatusException ? ((StatusException) e).status : 0, e.getMessage());
						}
					}
				});
			}
		}.start();
	}

	// GET when body is null; body is an AjaxParams or an HttpEntity
	private String send(String url, Object body, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				OutputStream out = conn.getOutputStream();
				if (body instanceof AjaxParams) {
					((AjaxParams) body).writeTo(out);
				} else {
					((HttpEntity) body).writeTo(out);
				}
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					bytes.write(buf, 0, n);
				}
				in.close();
			}
			String text = bytes.toString("UTF-8");
			if (status < 200 || status >= 300) {
				throw new StatusException(status, text.length() > 0 ? text : "HTTP " + status);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}

	private static class StatusException extends IOException {
		final int status;

		StatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
