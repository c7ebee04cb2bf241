/*
 * Shows nearby users one at a time in a ViewPager and limits how many pages can be browsed. When
 * the saved time tag differs from the current one, it gets a location fix, posts encrypted
 * coordinates and the user id, caches the JSON reply in a file and resets the remaining count to
 * the list size. Otherwise it restores the cached list and opens at the first page not yet seen.
 * The static nearbyModel is shared by the adapter, the page-change handler and the click handlers.
 * onPageSelected lowers the stored remaining count as the user pages forward and disables Next at
 * zero. Any failure goes to loadFail, whose view restarts the location request when tapped.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.ProfileActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.SMApplication;
import com.solletia.kuaiwan.suanming.bean.NearbyModel;
import com.solletia.kuaiwan.suanming.bean.ProfileOther;
import com.solletia.kuaiwan.suanming.chat.ChatActivity;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.service.NotificationService;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;
import com.solletia.kuaiwan.suanming.utils.TimeUtils;
import com.solletia.kuaiwan.suanming.view.RoundImageView;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  1.通过定位信息查询附近的人
 *  2.程序重新启动后,只显示当前剩余的用户信息
 */
public class NearbyFragment extends BaseFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	/**
	 * Static, so it outlives this fragment instance; the adapter, onPageSelected and onClick all
	 * assume it holds a non-null list before the pager has an adapter.
	 */
	private static NearbyModel nearbyModel;

	private View loadFail;
	private TextView tv_distance, tv_yuan, tv_wang, tv_count;
	private ProgressBar pb;
	private ViewPager vp;
	private View detail;
	private View bottomBar, avatarClick, ll_yuan, ll_wang;
	private TextView btn_sayHi, btn_next;

	private String path = "file:///android_asset/img/";
	private String[] photos = new String[12];

	/**
	 * Fills photos with face1.jpg through face12.jpg under the asset img folder.
	 */
	public NearbyFragment() {
		for (int i = 0; i < photos.length; i++) {
			photos[i] = path + "face" + (i + 1) + ".jpg";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_nearby, container,
				false);

		loadFail = rootView.findViewById(R.id.neaby_loadfail);
		tv_distance = (TextView) rootView.findViewById(R.id.tv_near_distance);
		tv_yuan = (TextView) rootView.findViewById(R.id.tv_near_yuan);
		tv_wang = (TextView) rootView.findViewById(R.id.tv_near_wang);
		detail = rootView.findViewById(R.id.fl_near_detail);
		tv_count = (TextView) rootView.findViewById(R.id.tv_near_count);
		btn_sayHi = (TextView) rootView.findViewById(R.id.tv_near_sayhi);
		btn_next = (TextView) rootView.findViewById(R.id.tv_near_next);
		bottomBar = rootView.findViewById(R.id.near_bottombar);
		avatarClick = rootView.findViewById(R.id.iv_nearby_click);
		ll_yuan = rootView.findViewById(R.id.ll_yuan);
		ll_wang = rootView.findViewById(R.id.ll_wang);
		btn_sayHi.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		avatarClick.setOnClickListener(this);
		loadFail.setOnClickListener(this);
		// 连接layout与控件，绑定监听
		vp = (ViewPager) rootView.findViewById(R.id.vp_nearby);
		pb = (ProgressBar) rootView.findViewById(R.id.pb_near);
		vp.setOnPageChangeListener(this);

		// Chooses between a network fetch and the file cache based on the saved time tag.
		if(isNewDay()){
			initLocation();
		}else{
			getCacheData();
		}



		// 此处保证通知服务没有被销毁
		SMApplication application = (SMApplication) getActivity()
				.getApplication();
		// The service is bound and its cache cleared each time this view is created.
		if (application != null) {
			application.bindNTFService();
			NotificationService notificationService = application
					.getNTFService();
			if (notificationService != null) {
				notificationService.cleanCache();
			}
		}

		return rootView;
	}

	private boolean isNewDay() {
		String timeTag = PrefsUtil.getInstance(getActivity())
				.getDataStringValue(PrefsUtil.DATA_LAST_GET_NEARBY_DATE);
		// No saved tag means nothing was ever fetched, so a fetch is forced.
		if(timeTag==null){
			return true;
		}else{
			// Any difference between the saved tag and the tag for the current time counts as a
			// new period.
			if(TimeUtils.getTimeTag(System.currentTimeMillis()).equals(timeTag)){
				return false;
			}else{
				return true;
			}
		}
	}

	private void initLocation() {
		// The client is created and started only once; a retry from the failure view reuses it and
		// only requests a new fix.
		if (mLocationClient == null) {
			// -----------location config ------------
			mLocationClient = new LocationClient(getActivity()); // 声明LocationClient类
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
			option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
			option.setIsNeedAddress(false);// 不需要地址信息
			option.setNeedDeviceDirect(false);// 不需要手机机头的方向
			mLocationClient.setLocOption(option);
			mLocationClient.start();
		}

		// When the client does not report itself started, no request is sent and only an error is
		// logged.
		if (mLocationClient != null && mLocationClient.isStarted()){
			mLocationClient.requestLocation();
		}else{
			Log.e("LocSDK3", "locClient is null or not started");
		}
	}

	/**读取缓存的附近数据
	 */
	private void  getCacheData(){
		String data = null;
		try {

			 File cacheFile = new File(FileUtil.DATA_NEARBY);
			if(!cacheFile.exists()){
				return;
			}
			data = FileUtil.readFileToString(new File(FileUtil.DATA_NEARBY));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty cache, or a read that threw, falls back to a fresh location request.
		if(data!=null&&!data.equals("")){
			Gson gson = new Gson();
			nearbyModel = gson.fromJson(data, NearbyModel.class);
			if(nearbyModel!=null&&nearbyModel.getData()!=null){
				NearbyPagerAdapter adapter = new NearbyPagerAdapter();
				vp.setOffscreenPageLimit(5);
				vp.setAdapter(adapter);

				int rest = PrefsUtil.getInstance(getActivity()).getDataIntValue(PrefsUtil.DATA_NEARBY_REST_COUNT);
				// With 20 cached users and 7 remaining, both calls get 20-7-1 = 12. The explicit
				// onPageSelected fills the labels even when the target is page 0, because
				// setCurrentItem does not report a page that is already current.
				onPageSelected(nearbyModel.getData().size()-rest-1);
				vp.setCurrentItem(nearbyModel.getData().size()-rest-1,false);
			}else{
				initLocation();
			}
			pb.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
			detail.setVisibility(View.VISIBLE);
			avatarClick.setVisibility(View.VISIBLE);
		}else{
			initLocation();
		}

	}


	private double latitude, lontitude;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			StringBuilder sb = new StringBuilder();
			if (location != null) {
				sb.append("code=" + location.getLocType() + "\n");
				sb.append("latitude=" + location.getLatitude());
				sb.append("lontitude=" + location.getLongitude());
			}
			// Only network, GPS or cached fixes are accepted; any other type is treated as a
			// failure with an empty message.
			if (location == null || (location.getLocType() != BDLocation.TypeNetWorkLocation
					&& location.getLocType() != BDLocation.TypeGpsLocation
					&& location.getLocType() != BDLocation.TypeCacheLocation)) {
				loadFail("");
			} else {
				latitude = location.getLatitude();
				lontitude = location.getLongitude();
				// 获取Nearby新数据
				getNewData();
			}

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	};

	/**
	 * Builds a JSON object with lat, lng and id, encrypts it with AESOperator and posts it as the
	 * form field "data".
	 */
	private void getNewData() {
		AjaxParams params = new AjaxParams();
		FinalHttp http = HttpUtil.getHttp(getActivity());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lat", latitude);
			jsonObject.put("lng", lontitude);
			jsonObject.put("id", Account.getUserId(getActivity()));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String body = jsonObject.toString();
		try {
			body = AESOperator.getInstance().encrypt(body);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		params.put("data", body);
		http.post("https://api2.fate-app.example/nearby/", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				pb.setVisibility(View.GONE);
				if (t != null) {
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						// The reply must contain a boolean "ok"; when it is false, its "reason"
						// text is shown through loadFail.
						boolean ok = jsonObject.getBoolean("ok");
						if(!ok){
							loadFail(jsonObject.getString("reason")+"");
							return;
						}else{
							ll_wang.setVisibility(View.VISIBLE);
							detail.setVisibility(View.VISIBLE);
							Gson gson = new Gson();
							nearbyModel = gson.fromJson(t.toString(),
									NearbyModel.class);
							if(nearbyModel.getData()!=null){
								// Resets the remaining count to the full list and saves the
								// current time tag, so isNewDay returns false until the tag
								// changes.
								PrefsUtil.getInstance(getActivity()).putDataIntValue(PrefsUtil.DATA_NEARBY_REST_COUNT, nearbyModel.getData().size());
								PrefsUtil.getInstance(getActivity()).putDataStringValue(PrefsUtil.DATA_LAST_GET_NEARBY_DATE, TimeUtils.getTimeTag(System.currentTimeMillis()));
								NearbyPagerAdapter adapter = new NearbyPagerAdapter();
								vp.setOffscreenPageLimit(5);
								vp.setAdapter(adapter);
								onPageSelected(0);
								bottomBar.setVisibility(View.VISIBLE);
								avatarClick.setVisibility(View.VISIBLE);
							}
							// The raw reply is stored so getCacheData can rebuild the same list
							// later.
							FileUtil.writeStringToFile(new File(FileUtil.DATA_NEARBY), t.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadFail("加载失败");
					}

					super.onSuccess(t);
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				loadFail("网络错误:" + strMsg);
			}
		});
	}

	@Override
	public void loadFail(String msg) {
		pb.setVisibility(View.GONE);
		if (msg != null)
			tv_yuan.setText("" + msg);
		ll_wang.setVisibility(View.GONE);
		loadFail.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_nearby_click:
			// 跳转用户详细资料
			Intent profileIntent = new Intent(getActivity(),
					ProfileActivity.class);
			// The pager's current index is used directly as the list index, because the adapter
			// builds pages in list order.
			profileIntent.putExtra("id", nearbyModel.getData().get(vp.getCurrentItem()).getUser_id());
			startActivity(profileIntent);
			break;
		case R.id.neaby_loadfail:
			loadFail.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			initLocation();
			break;
		case R.id.tv_near_sayhi:
			// 进入聊天,打招呼
			Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
			ProfileOther profile=new ProfileOther();
			profile.setImg(nearbyModel.getData().get(vp.getCurrentItem()).getImg());
			chatIntent.putExtra("id",
					nearbyModel.getData().get(vp.getCurrentItem()).getUser_id());
			chatIntent.putExtra("profile",profile);
			startActivity(chatIntent);
			break;
		case R.id.tv_near_next:
			// 切换到下一个用户
			int position = vp.getCurrentItem();
			// Next stops at the last page; the remaining count usually stops it earlier by
			// disabling the button in onPageSelected.
			if (position < vp.getAdapter().getCount() - 1) {
				vp.setCurrentItem(position + 1,false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The page count comes from the shared static list, and each page is a FrameLayout holding the
	 * avatar and an overlay ImageView, both in a centered nearby_pager_height square.
	 */
	class NearbyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return nearbyModel.getData().size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page object is the FrameLayout itself, so destroyItem removes it directly and
			// isViewFromObject compares by identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final NearbyModel.NearbyBean bean = nearbyModel.getData().get(position);
			ImageView riv;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				riv = new RoundImageView(getActivity());
			else
				riv = new RoundImageView(getActivity());
			ImageView circle = new ImageView(getActivity());
			FrameLayout fl = new FrameLayout(getActivity());
			fl.setTag(position+"");
			riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			FrameLayout.LayoutParams lp_iv = new FrameLayout.LayoutParams(
					getResources().getDimensionPixelOffset(
							R.dimen.nearby_pager_height),
					getResources().getDimensionPixelOffset(
							R.dimen.nearby_pager_height), Gravity.CENTER);

			riv.setLayoutParams(lp_iv);
			circle.setLayoutParams(lp_iv);
			fl.setLayoutParams(lp);
			fl.addView(riv);
			fl.addView(circle);
			// 设置头像
			UrlImageViewHelper.setUrlDrawable(riv, bean.getImg(),
					R.drawable.avatar_def);
			container.addView(fl, 0);
			return fl;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int rest = PrefsUtil.getInstance(getActivity())
				.getDataIntValue(PrefsUtil.DATA_NEARBY_REST_COUNT);
		int count = nearbyModel.getData().size();
		// With count 20 and rest 7, position 12 gives 8 > 7 and keeps showing 7, while position 13
		// gives 7, not above 7, so it shows and stores 6. Paging back to 12 then shows the stored
		// 6, so going back does not raise the count.
		if (count -position> rest) {
			tv_count.setText("今日可翻阅 " + rest);
		} else {
			tv_count.setText("今日可翻阅 " + (count - position - 1));
			PrefsUtil.getInstance(getActivity()).putDataIntValue(
					PrefsUtil.DATA_NEARBY_REST_COUNT, count - position -1);
		}
		NearbyModel.NearbyBean bean = nearbyModel.getData().get(position);

		tv_distance.setVisibility(View.VISIBLE);
		tv_distance.setText(getResources().getString(R.string.distance_me)
				+ bean.getDistance() + "km");
		tv_yuan.setText(bean.getSimilar());
		tv_wang.setText(bean.getTips());
		// The check reads the displayed text, so Next is disabled only when the label says exactly
		// zero; nothing here enables it again.
		if (tv_count.getText().equals("今日可翻阅 0")) {
			btn_next.setTextColor(getResources().getColor(R.color.gray_kk));
			btn_next.setEnabled(false);
			btn_next.setClickable(false);
		}
	}

	@Override
	public void onDestroy() {
		// 停止定位
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}
}
