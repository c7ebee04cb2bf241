/*
 * Main screen of the app, with two layouts chosen by sign-in state in onCreate. Signed in, it
 * builds a navigation drawer over four stacked containers, adds each section's fragment the first
 * time it is picked, and switches sections by changing container visibility. Signed out, it shows
 * a full-screen welcome fragment with the drawer locked and no action bar. The unread-notification
 * count reaches the drawer badge through the Handler, which is handed to the application and the
 * notification service. A relogin broadcast, registered in onResume, finishes the screen.
 */
package com.solletia.kuaiwan.suanming;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.Fragment.MasterFragment;
import com.solletia.kuaiwan.suanming.Fragment.NearbyFragment;
import com.solletia.kuaiwan.suanming.Fragment.NotificationFragment;
import com.solletia.kuaiwan.suanming.Fragment.SettingFragment;
import com.solletia.kuaiwan.suanming.Fragment.WelcomeFragment;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.constants.Constants;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.service.DailyNotificationReceiver;
import com.solletia.kuaiwan.suanming.service.NotificationService;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private NearbyFragment nearbyFragment;
	private NotificationFragment notificationFragment;
	private SettingFragment settingFragment;
	private MasterFragment masterFragment;
	/**
	 * Parallel to containerId: index i holds the container for drawer row i + 1, so row 3 (master)
	 * uses index 2.
	 */
	private FrameLayout[] fragmentContainer;
	private int containerId[] = { R.id.container_main,
			R.id.container_notification, R.id.container_master,
			R.id.container_setting };
	private ListView lv_drawer;
	private DrawerAdapter drawerAdapter;
	private ImageView iv_avatar;
	private TextView tv_name;
	private Profile profile;
	private SMApplication application;
	private NotificationService notificationService;
	/**
	 * Written by the handler and read by DrawerAdapter.getView, which shows it as the badge on
	 * drawer row 2.
	 */
	private int unread_count;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// unread notification count changed
			case Constants.MSG_WHAT_NOTIFICATION_LIST_UPDATE:
				unread_count = msg.getData().getInt("unread_count");
				drawerAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FileUtil.CreateDirs();
		// A recreated screen is built afresh as well: its fragments are added below, not restored.
		savedInstanceState = null;
		// Always taken, because the bundle was cleared just above.
		if (savedInstanceState == null) {
			if (Account.isLogin(this)) {
				// The theme is set before super.onCreate so it applies to the window and action
				// bar created there.
				setTheme(R.style.AppThemeBlue);
				application = (SMApplication) getApplication();
				// The handler is handed over before the views exist, so a message arriving first
				// would reach drawerAdapter while it is still null.
				application.SetDefaulthandler(handler);
				super.onCreate(savedInstanceState);

				final ActionBar actionBar = getSupportActionBar();
				setContentView(R.layout.activity_welcome);
				fragmentContainer = new FrameLayout[containerId.length];
				for (int i = 0; i < containerId.length; i++) {
					fragmentContainer[i] = (FrameLayout) findViewById(containerId[i]);

				}
				iv_avatar = (ImageView) findViewById(R.id.iv_drawer_avatar);
				tv_name = (TextView) findViewById(R.id.tv_drawer_name);
				findViewById(R.id.drawer_cover).setOnClickListener(this);
				lv_drawer = (ListView) findViewById(R.id.left_listview_drawer);
				lv_drawer.setOnItemClickListener(this);
				drawerAdapter = new DrawerAdapter();
				lv_drawer.setAdapter(drawerAdapter);
				actionBar.setTitle(getString(R.string.near_title));

				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				// Only the nearby section is added up front, into container 0, which matches the
				// adapter's default selected row 1.
				nearbyFragment = new NearbyFragment();
				getSupportFragmentManager().beginTransaction()
						.add(containerId[0], nearbyFragment).commit();
				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
						R.drawable.ic_navigation_drawer, R.string.drawer_open,
						R.string.drawer_close) {
					@Override
					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
					}

					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}
				};
				mDrawerLayout.setDrawerListener(mDrawerToggle);

				// Needs at least one stored Profile row; with an empty table get(0) throws
				// IndexOutOfBoundsException.
				profile = DBUtil.getFinalDb(this).findAll(Profile.class).get(0);
				// The nickname is preferred; a null or empty nickname falls back to the username.
				if (profile.getNick() != null && !profile.getNick().equals("")) {
					tv_name.setText(profile.getNick());
				} else {
					tv_name.setText(profile.getUsername());
				}
				if (iv_avatar != null && profile != null
						&& profile.getImage() != null) {
					// avatar_def is shown until the image at the profile URL loads, or if it
					// fails.
					UrlImageViewHelper.setUrlDrawable(iv_avatar,
							profile.getImage(), R.drawable.avatar_def);
				}
			} else {
				// Signed-out path: only the drawer layout is looked up, so mDrawerToggle,
				// drawerAdapter, fragmentContainer and application stay null, hence the null
				// checks elsewhere.
				setTheme(R.style.FullBleedTheme);
				super.onCreate(savedInstanceState);

				final ActionBar actionBar = getSupportActionBar();
				setContentView(R.layout.activity_welcome);

				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				// Locked closed, so a swipe cannot open the drawer on the welcome screen.
				mDrawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				actionBar.setTitle("");
				// Alpha 0 gives a fully transparent drawable for both the logo and the bar
				// background.
				ColorDrawable colorDrawable = new ColorDrawable(Color.argb(0,
						0, 0, 0));
				actionBar.setLogo(colorDrawable);
				actionBar.setBackgroundDrawable(colorDrawable);
				actionBar.hide();
				getSupportFragmentManager()
						.beginTransaction()
						.add(containerId[0], new WelcomeFragment())
						.commit();
			}
		}

		// The update check runs on both paths and, with wifi-only off, on any network.
		UmengUpdateAgent.setUpdateCheckConfig(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// The guide opens on top of this screen whenever the setting is on; this screen stays
		// underneath.
		if (PrefsUtil.getInstance(this).getBooleanValueForSetting(
				PrefsUtil.SETTING_SHOW_GUIDE)) {
			Intent intent = new Intent(this, GuidActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Null on the signed-out path, where no toggle is created.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home button opens or closes the drawer; if the toggle does not handle it, the item
		// falls through to super.
		if (id == android.R.id.home) {
			if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		} else if (id == R.id.action_main_friends) {
			Intent intent = new Intent(this, FriendsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Account.isLogin(this))
			getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(reloginReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Sent on every resume, not just on first start.
		registDailyBR();
		IntentFilter filter = new IntentFilter(Config.ACTION_RELOGIN);
		// Registered in every onResume and unregistered in onDestroy.
		registerReceiver(reloginReceiver, filter);
		if (Account.isLogin(this)) {
			// Rereads the profile on each resume, so name and avatar changes saved while away show
			// up on return.
			profile = DBUtil.getFinalDb(this).findAll(Profile.class).get(0);
			if (profile.getNick() != null && !profile.getNick().equals("")) {
				tv_name.setText(profile.getNick());
			} else {
				tv_name.setText(profile.getUsername());
			}
			if (iv_avatar != null && profile != null
					&& profile.getImage() != null) {
				UrlImageViewHelper.setUrlDrawable(iv_avatar,
						profile.getImage(), R.drawable.avatar_def);
			}
			// application is set only in the signed-in branch of onCreate, so this stays null on a
			// screen first built signed out.
			if (application != null) {
				notificationService = application.getNTFService();
				if (notificationService != null) {
					notificationService.setDefaultHandler(handler);
				}
			}
		}

		super.onResume();
	}

	/**
	 * Any ACTION_RELOGIN broadcast received while registered closes this screen.
	 */
	private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	public void registDailyBR() {
		Intent NotificationIntent = new Intent();
		NotificationIntent
				.setAction(DailyNotificationReceiver.ACTION_START);
		sendBroadcast(NotificationIntent);
	}

	/**
	 * Builds a JSON string with "mac" and "device_id". The id falls back from the telephony device
	 * id, to the MAC, to ANDROID_ID: if the device id and MAC are both empty, ANDROID_ID is used.
	 * A null MAC removes the "mac" key, per JSONObject.put. Any exception, for example from a
	 * missing permission, is printed and null is returned.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes a container index (drawer row minus one); the title is read at position + 1. For
	 * position 2 the title is text[3], container_master alone becomes visible, and the master
	 * fragment is told it is visible.
	 */
	private void setFragmentVisiable(int position) {
		getSupportActionBar().setTitle(drawerAdapter.getTitle(position + 1));
		for (int i = 0; i < fragmentContainer.length; i++) {
			if (position == i) {
				fragmentContainer[i].setVisibility(View.VISIBLE);
			} else {
				fragmentContainer[i].setVisibility(View.GONE);
			}
			if (position == 2) {
				if (masterFragment != null) {
					masterFragment.setVisibility(true);
				}
			} else {
				if (masterFragment != null) {
					masterFragment.setVisibility(false);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Drawer rows: 0 opens the camera, 1 to 4 pick a section in container row - 1, and 5 signs
		// out.
		switch (position) {

		case 0:
			// The runnable runs 300 ms later, after closeDrawer below; it starts the camera and
			// then finishes this screen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WelcomeActivity.this,
							CameraActivity.class);
					WelcomeActivity.this.startActivity(intent);
					WelcomeActivity.this.finish();
				}
			}, 300);
			break;
		case 1:
			drawerAdapter.selected(position);
			// The field is already set when signed in, because onCreate adds this fragment; the
			// add happens only if it is null.
			if (nearbyFragment == null) {
				nearbyFragment = new NearbyFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(containerId[position - 1], nearbyFragment)
						.commit();
			}
			setFragmentVisiable(position - 1);
			break;
		case 2:
			drawerAdapter.selected(position);
			if (notificationFragment == null) {
				// The fragment is added only after the delay, so notificationFragment stays null
				// until the runnable runs. The container is made visible at once and is empty
				// until then; a second tap meanwhile adds no second fragment.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (notificationFragment != null) {
							return;
						}
						notificationFragment = new NotificationFragment();
						getSupportFragmentManager()
								.beginTransaction()
								.add(containerId[position - 1],
										notificationFragment).commit();
					}
				}, 500);

			}
			setFragmentVisiable(position - 1);
			break;
		case 3:
			drawerAdapter.selected(position);
			if (masterFragment == null) {

				// Same deferred add as the notification row, with a 100 ms delay; the guard stops
				// a second add if the row is tapped twice before it runs.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (masterFragment != null) {
							return;
						}
						masterFragment = new MasterFragment();
						getSupportFragmentManager().beginTransaction()
								.add(containerId[position - 1], masterFragment)
								.commit();
					}
				}, 100);

			}
			setFragmentVisiable(position - 1);
			break;
		case 4:
			drawerAdapter.selected(position);
			// Added at once on the first selection and kept afterwards; later taps only toggle
			// visibility.
			if (settingFragment == null) {
				settingFragment = new SettingFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(containerId[position - 1], settingFragment)
						.commit();
			}
			setFragmentVisiable(position - 1);
			break;
		// Sign-out only shows a confirmation; nothing changes until the positive button is
		// pressed.
		case 5:
			loginOut();
			break;
		}
		// Runs for every row, including 0 and 5.
		mDrawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * Built on the first sign-out request and reused; the same dialog is shown again each time.
	 */
	AlertDialog singinOutDialog;

	public void loginOut() {
		if (singinOutDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_tishi)
					.setMessage(R.string.siginout_confirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// After signing out, a fresh WelcomeActivity starts and runs
									// the Account.isLogin check in onCreate again; finish removes
									// this one.
									singinOutDialog.dismiss();
									Account.signOut(WelcomeActivity.this);
									Intent intent = new Intent(
											WelcomeActivity.this,
											WelcomeActivity.class);
									startActivity(intent);
									finish();
								}
							}).setNegativeButton(R.string.no, null);
			singinOutDialog = builder.create();
		}
		singinOutDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the drawer header is wired to this listener; it opens the profile screen with
		// editing allowed.
		if (v.getId() == R.id.drawer_cover) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("editable", true);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Acts only on a non-repeated back key-up; other keys go straight to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// An open drawer takes the first back press: it closes, and super is not called, so
			// the screen stays.
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
				return false;
			}
			// While the master section is visible, a true result from goBackPage skips super, so
			// the default back handling does not run for that press.
			if (masterFragment != null
					&& fragmentContainer[2].getVisibility() == View.VISIBLE) {

				return masterFragment.goBackPage()
						? false
						: super.onKeyUp(keyCode, event);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	class DrawerAdapter extends BaseAdapter {
		/**
		 * icons and text are parallel six-entry arrays indexed by drawer row, the same index
		 * onItemClick switches on.
		 */
		int icons[] = { R.drawable.drawer_icon_upload,
				R.drawable.drawer_icon_account,
				R.drawable.drawer_icon_notifications,
				R.drawable.drawer_icon_dashi, R.drawable.drawer_icon_preferences,
				R.drawable.drawer_icon_signout };
		int text[] = { R.string.drawer_suangua, R.string.drawer_youyuan,
				R.string.drawer_notification, R.string.drawer_dashi,
				R.string.drawer_setting, R.string.drawer_siginout };
		/**
		 * Starts at 1, the nearby row, whose fragment onCreate adds.
		 */
		private int selected_position = 1;
		/**
		 * The font is loaded once per adapter and applied only to the unread badge.
		 */
		Typeface typeface = Typeface.createFromAsset(
				WelcomeActivity.this.getAssets(),
				"fonts/RobotoCondensed-Light.ttf");

		public DrawerAdapter() {
		}

		public void selected(int position) {
			this.selected_position = position;
			notifyDataSetChanged();
		}

		/**
		 * Takes a drawer row index, not a container index; setFragmentVisiable adds one before
		 * calling it.
		 */
		public String getTitle(int position) {
			return getString(text[position]);
		}

		@Override
		public int getCount() {
			return text.length;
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
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(WelcomeActivity.this)
						.inflate(R.layout.list_item_drawer, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_drawer_item_text);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.iv_drawer_item_icon);
				holder.tv_unread_count = (TextView) convertView
						.findViewById(R.id.tv_drawer_unread_count);
				holder.tv_unread_count.setTypeface(typeface);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The background is set on every bind, since a recycled row may carry the selected
			// background from another position.
			if (position == selected_position) {
				convertView.setBackgroundResource(R.drawable.bg_drawer_selected);
			} else {
				convertView.setBackgroundResource(R.drawable.list_item_selector);
			}
			// Only the notification row shows a badge, and only for a positive count; INVISIBLE
			// keeps its space so the row layout does not shift.
			if (position == 2 && unread_count > 0) {
				holder.tv_unread_count.setVisibility(View.VISIBLE);
				holder.tv_unread_count.setText(String.valueOf(unread_count));
			} else {
				holder.tv_unread_count.setVisibility(View.INVISIBLE);
			}
			holder.tv.setText(getString(text[position]));
			holder.iv.setImageResource(icons[position]);
			return convertView;
		}

		class ViewHolder {
			TextView tv;
			ImageView iv;
			TextView tv_unread_count;
		}

	}
}
