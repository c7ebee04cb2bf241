/*
 * Shows the signed-in user's recent conversations in a pull-to-refresh list, one row per friend
 * with avatar, name, last message, unread count and relative time. Rows come from three sources
 * that all overwrite the one list field. On creation it uses the NotificationService's in-memory
 * list, or, when that is empty, a per-user JSON cache file followed by an encrypted POST. The
 * service can also push fresh lists through the public handler, which is registered in
 * onCreateView and cleared in onDestroy. Tapping a row opens ChatActivity for that friend and
 * clears its unread badge locally.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.SMApplication;
import com.solletia.kuaiwan.suanming.bean.NotificationModle;
import com.solletia.kuaiwan.suanming.chat.ChatActivity;
import com.solletia.kuaiwan.suanming.constants.Constants;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.service.NotificationService;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.utils.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class NotificationFragment extends BaseFragment implements
		OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	ListView lv;
	SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * onCreateView turns the options menu off, so this can stay null; stopRefresh checks it for
	 * that reason.
	 */
	MenuItem menuLoading;
	SMApplication application;
	NotificationService notificationService;

	NotificationAdapter mAdapter;
	/**
	 * The same object is handed to mAdapter.list, so every clear/addAll here is what the adapter
	 * renders; it is filled in place and never reassigned.
	 */
	List<NotificationModle.NotificationBean> list = new ArrayList<NotificationModle.NotificationBean>();
	boolean first = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.notification, menu);
		menuLoading = menu.findItem(R.id.action_ntf_pb);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The list view holds the animation wrapper, but data changes are still signalled on mAdapter
	 * itself.
	 */
	private void setCardAnimAdapter() {
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				mAdapter);
		swingBottomInAnimationAdapter.setAbsListView(lv);
		lv.setAdapter(swingBottomInAnimationAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		View rootView = inflater.inflate(R.layout.fragment_notification,
				container, false);
		lv = (ListView) rootView.findViewById(R.id.lv_notification);
		lv.setOnItemClickListener(this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.ptr_notification);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		mSwipeRefreshLayout.setColorScheme(R.color.holo_blue_light,
				R.color.holo_red_light, R.color.holo_green_light,
				R.color.holo_orange_light);

		application = (SMApplication) getActivity().getApplication();
		notificationService = application.getNTFService();

		mAdapter = new NotificationAdapter();
		// Reuses the service's list when it has rows; otherwise it shows the disk cache at once
		// and starts a network refresh with the spinner visible.
		if (notificationService.list != null
				&& notificationService.list.size() > 0) {
			// Copies the rows rather than aliasing the service's list, so later clear() calls here
			// leave the service's list untouched.
			list.addAll(notificationService.list);
		}else {
			getCacheMsg();
			mSwipeRefreshLayout.setRefreshing(true);
			onRefresh();
		}
		// getCacheMsg may already have filled list above; the adapter only gets it here, so it
		// must be set before the list view asks for a count.
		mAdapter.list = list;

		setCardAnimAdapter();
		mAdapter.notifyDataSetChanged();
		// From here on the service may post list updates to handler.
		notificationService.setHandler(handler);
		return rootView;
	}

	private void stopRefresh() {
		// Acts only while a refresh is showing, so repeated calls from the HTTP callback and the
		// handler do nothing extra.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
			if (menuLoading != null)
				menuLoading.setVisible(false);
		}
	}

	private void getCacheMsg() {
		// The path is the notification data prefix plus the user id, so each account reads only
		// its own cache.
		File cache = new File(FileUtil.DATA_NOTIFICATION
				+ Account.getUserId(getActivity()));
		if(cache.exists()){
			String data = null;
			// A read failure leaves data null, and the parse below is skipped.
			try {
				data = FileUtil.readFileToString(cache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Expects the same envelope as the server reply, {ok, data:{...}}, where the
				// friend array inside data becomes the row list.
				if (data != null && !data.equals("")) {
					JSONObject obj = new JSONObject(data);
					boolean ok = obj.getBoolean("ok");// ok 字段也需要解析
					if (ok) {
						obj = obj.getJSONObject("data");
						Gson gson = new Gson();
						NotificationModle modle = gson.fromJson(
								obj.toString(), NotificationModle.class);
						List<NotificationModle.NotificationBean> list_new = modle
								.getFriend();
						// Old rows survive a null or empty friend list, so an empty reply never
						// blanks the screen; a non-empty one replaces them entirely.
						if (list_new != null && list_new.size() > 0) {
							list.clear();
						}
						// Turning null into an empty list lets the addAll below run
						// unconditionally.
						if (list_new == null)
							list_new = new ArrayList<NotificationModle.NotificationBean>();
						list.addAll(list_new);
						mAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	private void getNewMsg() {
		FinalHttp http = HttpUtil.getHttp(getActivity());
		JSONObject jsonObject = new JSONObject();
		AjaxParams params = new AjaxParams();
		try {
			jsonObject.put("user_id", Account.getUserId(getActivity()));
			// The user id and unread=0 are serialised, AES-encrypted by AESOperator and sent as
			// the single form field data.
			jsonObject.put("unread", 0);
			String body = jsonObject.toString();
			body = AESOperator.getInstance().encrypt(body);
			params.put("data", body);
		} catch (Exception e1) {
		}
		// The callbacks repeat getCacheMsg's ok/data/friend parse. ok=false shows the server's
		// reason, while a parse error or network failure shows a string resource.
		http.post("https://api2.app.example/msg/recentlist/", params, new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						// The spinner stops before parsing, so it clears even when the parse
						// throws.
						stopRefresh();
						try {
							JSONObject obj = new JSONObject(t.toString());
							boolean ok = obj.getBoolean("ok");// ok 字段也需要解析
							if (ok) {
								obj = obj.getJSONObject("data");
								Gson gson = new Gson();
								NotificationModle modle = gson.fromJson(
										obj.toString(), NotificationModle.class);
								List<NotificationModle.NotificationBean> list_new = modle
										.getFriend();
								if (list_new != null && list_new.size() > 0) {
									list.clear();
								}
								if (list_new == null)
									list_new = new ArrayList<NotificationModle.NotificationBean>();
								list.addAll(list_new);

								mAdapter.notifyDataSetChanged();
							} else {
								loadFail(obj.getString("reason"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							loadFail(getStringText(R.string.load_fail));
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						stopRefresh();
						loadFail(getStringText(R.string.network_error));
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}

	@Override
	public void deleteItem(int position) {

	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		// 执行删除
		for (int position : reverseSortedPositions) {
			mAdapter.remove(position);
		}
	}

	@Override
	public void onRefresh() {
		getNewMsg();
	}

	/**
	 * Renders list by position; its list field must be assigned before the adapter is attached,
	 * because getCount dereferences it.
	 */
	class NotificationAdapter extends BaseAdapter {
		List<NotificationModle.NotificationBean> list;
		Typeface condensedLight;
		public NotificationAdapter() {
			// The font is loaded once per adapter and applied only when a row view is first
			// inflated; recycled views keep it.
			condensedLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Light.ttf");
		}

		@Override
		public int getCount() {
			return list.size();
		}

		// 移除列表项

		public void remove(int position) {
			list.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotificationModle.NotificationBean bean = list.get(position);
			ViewHolder holder = null;
			// New views get a ViewHolder stored as their tag, and recycled views reuse it instead
			// of looking up the children again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_notifaction, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
				holder.tv_count.setTypeface(condensedLight);
				holder.tv_time.setTypeface(condensedLight);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Starts with the no-name string and an empty image URL, and overrides them only with
			// non-null profile values.
			String title = getString(R.string.noname);
			String img = "";
			if (bean.getProfile() != null) {
				if (bean.getProfile().getNick() != null) {
					title = bean.getProfile().getNick();
				} else {
					title = getString(R.string.noname);
				}
				if (holder.iv_icon != null && bean.getProfile().getImg() != null) {
					img = bean.getProfile().getImg();
				}
			}
			// Called on every bind, even with an empty URL, so a recycled row never keeps the
			// previous friend's avatar; avatar_def is the placeholder.
			UrlImageViewHelper.setUrlDrawable(holder.iv_icon, img,
					R.drawable.avatar_def);
			holder.tv_title.setText("" + title);
			holder.tv_content.setText("" + bean.getMsg());
			// Concatenating with "" passes a String; setText with a bare int would be read as a
			// resource id.
			holder.tv_count.setText(""+bean.getUnreadcount());
			// A count of zero or less hides the badge with INVISIBLE rather than GONE, so the row
			// layout keeps its space.
			if(bean.getUnreadcount() >0){
				holder.tv_count.setVisibility(View.VISIBLE);
			}else {
				holder.tv_count.setVisibility(View.INVISIBLE);
			}
			// The send time is shown as a relative interval by TimeFormat.getInterval.
			holder.tv_time.setText(TimeFormat.getInterval(bean.getSend_time()));
			return convertView;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tv_title, tv_content, tv_count, tv_time;

			public ViewHolder(View convertView) {
				iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_notification_item_icon);
				tv_title = (TextView) convertView
						.findViewById(R.id.tv_notification_item_title);
				tv_content = (TextView) convertView
						.findViewById(R.id.tv_notification_item_content);
				tv_count = (TextView) convertView
						.findViewById(R.id.tv_notification_item_count);
				tv_time = (TextView) convertView
						.findViewById(R.id.tv_notification_item_time);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotificationModle.NotificationBean notification = list.get(position);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("id", notification.getFriendid());
		intent.putExtra("profile", notification.getProfile());
		// The unread count is zeroed on the shared bean before the chat opens, and the redraw is
		// posted 200 ms later on a new Handler instead of running immediately.
		if(notification.getUnreadcount() > 0){
			notification.setUnreadcount(0);
			list.set(position, notification);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			}, 200L);
		}
		startActivity(intent);
	}
	/**
	 * Receives list pushes from NotificationService. A null or empty list is ignored, so it never
	 * clears the rows, while a non-empty one replaces them and ends any spinner.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_WHAT_NOTIFICATION_LIST_UPDATE:

				@SuppressWarnings("unchecked")
				List<NotificationModle.NotificationBean> list_update = (List<NotificationModle.NotificationBean>) msg.obj;

				if (list_update != null && list_update.size() > 0) {
					list.clear();
					list.addAll(list_update);
					mAdapter.notifyDataSetChanged();
					stopRefresh();
				}

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onDestroy() {
		// Unregisters so the service stops posting into this fragment's list and views after
		// destruction.
		notificationService.setHandler(null);
		super.onDestroy();
	}
}
