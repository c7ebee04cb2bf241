/*
 * Hosts a pull-to-refresh web page whose address carries the account's session id and user id, and
 * routes one special link scheme to a native screen. onCreateView builds the address and inflates
 * the views, then initWebView attaches clients that drive the refresh spinner from load progress
 * and title the activity from the page title; the first load is posted 300 ms later. A comment
 * link opens MasterCommentActivity, the menu item opens MasterSubActivity, and either one reloads
 * the page when it returns "ok" as true. The host activity uses goBack, goForward and goBackPage
 * to move through the web history.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomButtonsController;

import com.solletia.kuaiwan.suanming.MasterCommentActivity;
import com.solletia.kuaiwan.suanming.MasterSubActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.view.MasterView;

import java.lang.reflect.Field;

public class MasterFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private MasterView wv;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Built once in onCreateView and read only by the delayed first load; reloads reuse the web
	 * view's current page, not this field.
	 */
	private String url;
	public MasterFragment() {
	}

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int CODE_COMMENT = 100;// 评论页面
	public static final int CODE_KANXIANG = 101;

	/**
	 * Set in onCreateOptionsMenu, so it stays null until the menu is built and setVisibility has
	 * no effect before then.
	 */
	private MenuItem kanXiangMenu;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.master, menu);
		kanXiangMenu = menu.findItem(R.id.action_yaokanxiang);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * 是否显示ACtionBarItem
	 */
	public void setVisibility(boolean visibility) {
		if (kanXiangMenu != null) {
			kanXiangMenu.setVisible(visibility);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);

		// Session and user id are read only when the view is created, so an account change shows
		// up only after the view is recreated.
		url = "https://web.fate-app.example/yimian/fate/list/0/?session_id="
				+ Account.getSessionId(getActivity()) + "&pub_uid="
				+ Account.getUserId(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_master, container,
				false);
		refreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.ptr_master);
		refreshLayout.setColorScheme(R.color.holo_blue_light,
				R.color.holo_red_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		refreshLayout.setOnRefreshListener(this);

		wv = (MasterView) rootView.findViewById(R.id.wv_master);
		initWebView();
		return rootView;
	}

	@SuppressLint("NewApi")
	private void initWebView() {
		WebViewClient webviewClient=new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				String title = view.getTitle();
				showTitle(title);
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing the spinner here and in onReceivedError keeps a finished or failed load
				// from leaving it spinning.
				refreshLayout.setRefreshing(false);
				String title = view.getTitle();
				showTitle(title);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				refreshLayout.setRefreshing(false);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				// For a link ending in ".../opencomment/42", splitting on "/" makes "42" the last
				// element, and that becomes fate_id; a trailing slash gives the same result
				// because split drops trailing empty strings.
				if (url.startsWith("http://ymapi.opencomment/")) {
					Intent intent = new Intent(getActivity(),
							MasterCommentActivity.class);
					String[] params = url.split("/");
					String fate_id = params[params.length - 1];
					intent.putExtra("fate_id", fate_id);
					startActivityForResult(intent, CODE_COMMENT);

					// Returning true keeps the WebView from trying to load the pseudo address
					// itself.
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		};

		WebChromeClient ChromeClient=new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Any progress below 100 shows the spinner, so loads started by links or reloads
				// also show it, not only swipes.
				if (newProgress == 100) {
					refreshLayout.setRefreshing(false);
				} else {
					refreshLayout.setRefreshing(true);
				}
				super.onProgressChanged(view, newProgress);
			}
		};
		// 必须在主线程 做webview设置
		wv.setWebViewClient(webviewClient);
		wv.setWebChromeClient(ChromeClient);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);

		// The argument is a percentage, so the page first shows at a quarter of its size.
		wv.setInitialScale(25);
		// 隐藏缩放，此方法只在3.0上以上有用
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			wv.getSettings().setDisplayZoomControls(false);
		} else {
			// 隐藏缩放，此方法只在3.0以下版本有用
			setZoomControlGone(wv);
		}



		// Load the page after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				wv.loadUrl(url);
			}
		}, 300);
	}

	private void showTitle(String title) {
		// A null or empty page title falls back to the drawer_dashi string.
		if (title == null || title.equals("")) {
			title = getString(R.string.drawer_dashi);
		}
		if (title != null) {
			// Client callbacks can arrive after the fragment is detached, when getActivity returns
			// null.
			if (getActivity() != null) {
				getActivity().setTitle(title);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_yaokanxiang) {
			Intent intent = new Intent(getActivity(), MasterSubActivity.class);
			startActivityForResult(intent, CODE_KANXIANG);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void goBack() {
		if (wv.canGoBack()) {
			wv.goBack();
		}
	}

	public void goForward() {
		if (wv.canGoForward()) {
			wv.goForward();
		}
	}

	/**
	 * Puts a new zoom controller with hidden controls into WebView's private field through
	 * reflection; if the field is missing or cannot be set, the error is printed and the default
	 * controls stay.
	 */
	public void setZoomControlGone(View view) {
		Field field;

		try {
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
					view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// The reload's progress callbacks later clear the spinner that the swipe started.
		wv.reload();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result with no Intent, as when the user backs out, causes no reload.
		if (requestCode == CODE_COMMENT && data != null) {
			boolean ok = data.getBooleanExtra("ok", false);
			if (ok) {
				wv.reload();
			}
		} else if (requestCode == CODE_KANXIANG && data != null) {
			boolean ok = data.getBooleanExtra("ok", false);
			if (ok) {
				wv.reload();
			}
		}

	}

	/**
	 * Returns whether a history step was taken, so the caller can fall back to its own back
	 * handling when this returns false.
	 */
	public boolean goBackPage() {
		boolean result = false;
		if(wv.canGoBack()){
			wv.goBack();
			result = true;
		}
		return result;
	}

}
