/*
 * Shows another user's profile: avatar, nick, gender with follower count, birthday and region. It
 * lets the viewer follow that user or open a chat with them. The viewed id and the fromChat flag
 * come from the fragment arguments. onRefresh fetches the profile with an encrypted POST into the
 * profile field, initProfile fills the views, and updateMenu reveals the follow item only once a
 * profile exists. Province and city ids are turned into names by scanning the list from
 * ProvinceBean.getCityList.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.CityBean;
import com.solletia.kuaiwan.suanming.bean.ProfileOther;
import com.solletia.kuaiwan.suanming.bean.ProvinceBean;
import com.solletia.kuaiwan.suanming.chat.ChatActivity;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private MenuItem addMenu;
	private Button btn_chat;
	private ImageView iv_avatar;
	private TextView tv_name, tv_sex, tv_birthday, tv_region;
	/**
	 * user_id is the signed-in account and query_id is the user being viewed; both go into every
	 * request body.
	 */
	private long user_id, query_id;
	private ProgressDialog pd;
	private View v_info;
	
	FinalHttp http;
	
	/**
	 * When true, the chat button just finishes the activity, returning to the chat that opened
	 * this profile instead of starting another one.
	 */
	boolean fromChat = false;
	private List<ProvinceBean> provinceList;
	private ProfileOther profile;
	int cityIndex = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);
		setHasOptionsMenu(true);
		// Arguments must be set, since a null Bundle throws here; a missing id key reads as 0.
		query_id = getArguments().getLong("id");
		fromChat = getArguments().getBoolean("fromChat");
		btn_chat = (Button) rootView.findViewById(R.id.btn_profile_chat);
		iv_avatar = (ImageView) rootView.findViewById(R.id.iv_profile_avatar);
		tv_name = (TextView) rootView.findViewById(R.id.tv_profile_name);
		tv_sex = (TextView) rootView.findViewById(R.id.tv_profile_sex);
		tv_birthday = (TextView) rootView.findViewById(R.id.tv_profile_birthday);
		tv_region = (TextView) rootView.findViewById(R.id.tv_profile_location);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_profile);
		v_info = rootView.findViewById(R.id.rl_profile_info);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorScheme(R.color.holo_green_light,
		R.color.holo_blue_light,
		R.color.holo_red_light,
		R.color.holo_orange_light);
		// The spinner is shown and the load started as soon as the view is created.
		mSwipeRefreshLayout.setRefreshing(true);
		
		btn_chat.setOnClickListener(this);
		
		user_id = Account.getUserId(getActivity());
		pd = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString(R.string.loading));
		onRefresh();
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
		addMenu = menu.findItem(R.id.action_profile_add);
		// Stays hidden until updateMenu runs after a successful load, so the follow action can't
		// be chosen before profile, which toBeFriend reads, is set.
		addMenu.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_profile_add){
			toBeFriend();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_profile_chat) {
			if(fromChat){
				getActivity().finish();
			}else {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("id", query_id);
				intent.putExtra("profile", profile);
				intent.putExtra("fromProfile", true);
				startActivity(intent);
			}
		}
		
	}

	@Override
	public void onRefresh() {
		// Created lazily and kept, so toBeFriend reuses the same client.
		if(http == null){
			http = HttpUtil.getHttp(getActivity());
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", user_id);
			jsonObject.put("query_id", query_id);
			String body = AESOperator.getInstance()
					.encrypt(jsonObject.toString());
			AjaxParams params = new AjaxParams();
			params.put("data", body);
			
			http.post("https://api2.app.example/user/profile/", params, new AjaxCallBack<Object>() {
				

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object t) {
					try {
						// Element 0 of the returned array is the province list. It is fetched on
						// every success but stored only the first time.
						Object[] provinceObj = ProvinceBean.getCityList(getActivity());
						if (provinceList == null) {
							provinceList = (List<ProvinceBean>) provinceObj[0];
						}
						JSONObject object = new JSONObject(t.toString());
						boolean ok = object.getBoolean("ok");
						if (ok) {
							Gson gson = new Gson();
							profile = gson.fromJson(object.getJSONObject("data").toString(),
									ProfileOther.class);
							initProfile();
						} else {
							failure(object.getString("reason"));
						}
					} catch (JSONException e) {
						failure(getStringText(R.string.load_fail));
						e.printStackTrace();
					}
					super.onSuccess(t);
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					failure(getStringText(R.string.network_error));
					super.onFailure(t, errorNo, strMsg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The shared error path closes both the follow dialog and the refresh spinner, and shows a
	 * toast only while the fragment is still attached.
	 */
	private void failure(String msg){
		pd.dismiss();
		mSwipeRefreshLayout.setRefreshing(false);
		if (getActivity() != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initProfile(){
		// Skips all view work if the fragment has detached before the reply arrives.
		if (getActivity() != null) {
			mSwipeRefreshLayout.setRefreshing(false);
			v_info.setVisibility(View.VISIBLE);
			
			UrlImageViewHelper.setUrlDrawable(iv_avatar, profile.getImg(), R.drawable.avatar_def);
			tv_name.setText(profile.getNick());
			
			getActivity().setTitle(profile.getNick());
			
			// Gender, the follower label and the count are joined into one line, e.g. gender + ","
			// + label + 12.
			tv_sex.setText(profile.getGender() + ","
					+ getString(R.string.follower_count)+profile.getFollower_count());
			String birthday = profile.getBirthday();
			// A null or empty birthday becomes an "unknown" placeholder that carries its own
			// full-width colon to follow the born-in prefix.
			if (birthday == null || birthday.equals("")) {
				birthday = "：未知";
			}
			tv_birthday.setText("生于" + birthday);
			String region;
			// Only two empty ids give the unknown region text; any other pair goes to getRegion.
			if ((profile.getProvince() + profile.getCity()).equals("")) {// 省和市都为空
				region = "未知";
			} else {
				region = getRegion(profile.getCity(), profile.getProvince());
			}
			tv_region.setText("地区：" + region);
			
			updateMenu();
		}
	}
	
	/**
	 * Compares the profile's province id with each ProvinceBean id as strings. On a match, the
	 * province name replaces the argument and getCity supplies the city name. With no match, the
	 * arguments come back as given; province "11" and city "5" show as "11 5".
	 */
	public String getRegion(String city, String province) {

		if (!profile.getProvince().equals("")) {
			int provinceIndex = 0;
			for (ProvinceBean provinceBean : provinceList) {
				if ((profile.getProvince() + "").equals((provinceBean.getId() + ""))) {
					province = provinceList.get(provinceIndex).getName();
					city = getCity(provinceIndex); // 传递要查询的省的下标，得到城市String
					break;
				}
				provinceIndex++;
			}
		}
		return province + " " + city;
	}

	/**
	 * Matches the city id within the chosen province the same way. An empty id or no match yields
	 * "", so the region shows the province name and a trailing space.
	 */
	public String getCity(int provinceIndex) {
		String city = "";
		if (!profile.getCity().equals("")) {
			cityIndex = 0;
			for (CityBean cityBean : provinceList.get(provinceIndex).getCitys()) {
				if ((cityBean.getId() + "").equals((profile.getCity() + ""))) {
					city = provinceList.get(provinceIndex).getCitys().get(cityIndex).getName();
					break;
				}
				cityIndex++;
			}
		}
		return city;
	}
	private void toBeFriend(){
		// Sends only when the user is not yet followed; once followed, the action does nothing.
		if(!profile.is_followed()){
			pd.show();
			if(http == null){
				http = HttpUtil.getHttp(getActivity());
			}
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", user_id);
				jsonObject.put("follow_id", query_id);
				String body = AESOperator.getInstance()
						.encrypt(jsonObject.toString());
				AjaxParams params = new AjaxParams();
				params.put("data", body);

				http.post("https://api2.app.example/user/follow/", params, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						pd.dismiss();
						try {
							JSONObject object = new JSONObject(t.toString());
							boolean ok = object.getBoolean("ok");
							if (ok) {
								// Flips the local flag so updateMenu can show the followed title
								// and icon without reloading the profile.
								profile.setIs_followed(true);
								Toast.makeText(getActivity(), "已成为有缘人", Toast.LENGTH_SHORT).show();
								updateMenu();
							} else {
								// The server's reason code is run through ServerErrParse to get
								// display text.
								failure(ServerErrParse.errparse(object.getString("reason"), getActivity()));
							}
						} catch (JSONException e) {
							failure("添加失败");
							e.printStackTrace();
						}
						super.onSuccess(t);
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						failure(getString(R.string.network_error));
						super.onFailure(t, errorNo, strMsg);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Building or encrypting the request failed, so no callback will run to close the
				// dialog.
				pd.dismiss();
			}
		}
	}
	
	/**
	 * addMenu must already exist, meaning the options menu was created before the profile loaded.
	 */
	private void updateMenu(){
		addMenu.setVisible(true);
		if(profile.is_followed()){
			addMenu.setTitle(R.string.youyuan);
			addMenu.setIcon(R.drawable.ic_action_added);
		}else {
			addMenu.setTitle(R.string.addToFriend);
			addMenu.setIcon(R.drawable.ic_action_addfriend);
		}
	}
}
