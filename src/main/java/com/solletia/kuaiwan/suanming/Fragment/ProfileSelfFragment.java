/*
 * Shows the signed-in user's profile and lets each field be edited in a separate activity.
 * onCreateView wires the views and starts a load at once. getProfile parses the server reply into
 * the shared profile field, and initProfile and itemEmputyCheck then render it and save it over
 * the local database row. A tap opens ProfileEditActivity or ChoicePhotoActivity with the field's
 * code as request code, and onActivityResult applies the returned value before rendering again. A
 * new avatar is uploaded on a worker thread, which updates both the database row and profile.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.ChoicePhotoActivity;
import com.solletia.kuaiwan.suanming.ProfileEditActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.CityBean;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.bean.ProvinceBean;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.data.DBUtil;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;
import com.solletia.kuaiwan.suanming.view.MyScrollView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class ProfileSelfFragment extends BaseFragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private TextView tv_regionTitle, tv_region, tv_birthdayTitle,
			tv_birthday, tv_genderTitle, tv_gender, tv_nicknameTitle,
			tv_nickname, tv_account;
	private ImageView iv_avatar, iv_avatar_click;
	/**
	 * Clickable row ids: findId makes this fragment the listener of each, and onClick maps them to
	 * the CODE_ values.
	 */
	private int[] itemsId = { R.id.fl_profile_et_nickname,
			R.id.fl_profile_et_gender, R.id.fl_profile_et_birthday,
			R.id.fl_profile_et_region};
	/**
	 * Request codes for startActivityForResult, also passed to ProfileEditActivity as the "type"
	 * extra so it knows which field to edit; CODE_AVATAR opens ChoicePhotoActivity instead.
	 */
	private static final int CODE_NICK = 0;
	private static final int CODE_GENDER = 1;
	private static final int CODE_BIRTHDAY = 2;
	private static final int CODE_REGION = 3;
	private static final int CODE_AVATAR = 4;
	/**
	 * Set by onRefresh when a load begins; initProfile uses it to keep the refresh spinner visible
	 * for at least 2000 ms.
	 */
	private long refreshTime;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Filled by getProfile, changed by onActivityResult and the avatar thread, and written to the
	 * database by itemEmputyCheck; it stays null until the first load succeeds.
	 */
	private Profile profile;
	private MyScrollView sv;
	private String sessionId;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile_self,
				container, false);
		findId(rootView);
		return rootView;
	}

	private void findId(View rootView) {
		tv_nicknameTitle = (TextView) rootView
				.findViewById(R.id.tv_profile_nickname_title);
		tv_nickname = (TextView) rootView
				.findViewById(R.id.tv_profile_nickname);
		tv_account = (TextView) rootView
				.findViewById(R.id.tv_profile_account);
		tv_genderTitle = (TextView) rootView
				.findViewById(R.id.tv_profile_gender_title);
		tv_gender = (TextView) rootView
				.findViewById(R.id.tv_profile_gender_content);
		tv_birthdayTitle = (TextView) rootView
				.findViewById(R.id.tv_profile_birthday_title);
		tv_birthday = (TextView) rootView
				.findViewById(R.id.tv_profile_birthday_content);
		tv_regionTitle = (TextView) rootView
				.findViewById(R.id.tv_profile_region_title);
		tv_region = (TextView) rootView
				.findViewById(R.id.tv_profile_region_content);
		iv_avatar = (ImageView) rootView.findViewById(R.id.iv_profile_avatar);
		iv_avatar_click = (ImageView) rootView.findViewById(R.id.iv_profile_avatar_click);

		for (int i = 0; i < itemsId.length; i++) {
			rootView.findViewById(itemsId[i]).setOnClickListener(this);
		}
		iv_avatar_click.setOnClickListener(this);
		
		sv = (MyScrollView) rootView.findViewById(R.id.sv_profile_self);
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.ptr_profile_edit);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorScheme(R.color.holo_blue_light,
				R.color.holo_red_light, R.color.holo_green_light,
				R.color.holo_orange_light);
		
		// Starts the first load while the view is being built; the spinner shown here is hidden
		// again by initProfile or loadFail.
		onRefresh();
		mSwipeRefreshLayout.setRefreshing(true);
		
		// chageAvatar shows this dialog, and its success path or chageFail dismisses it.
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.uploading_avatar));
		pd.setCancelable(false);
		
		// Only the first element of the returned array is used: the province list that getProvince
		// and getCity search.
		Object[] provinceObj = ProvinceBean
				.getCityList(getActivity());
		provinceList = (List<ProvinceBean>) provinceObj[0];
		
	}
	
	private void getProfile() {
		sessionId = Account.getSessionId(getActivity());
		FinalHttp finalHttp = HttpUtil.getHttp(getActivity());
		// The session id goes in the query string; both callbacks may run after the fragment has
		// been detached, so they return early when getActivity() is null.
		finalHttp.get("https://mobile.service.example/account/profile/?session_id=" + sessionId, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					// When "ok" is true, "data" is mapped onto Profile with Gson; otherwise
					// "reason" goes to loadFail. Any parse error, such as a missing key, ends in
					// the generic load_fail message.
					boolean ok = jsonObject.getBoolean("ok");
					if (ok) {
						jsonObject = jsonObject.getJSONObject("data");
						Gson gson = new Gson();
						profile = gson.fromJson(jsonObject.toString(),
								Profile.class);
						initProfile();
					} else {
						loadFail(jsonObject.getString("reason"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					loadFail(getStringText(R.string.load_fail));
				}
				super.onSuccess(t);
			}
			
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (getActivity() == null) {
					return;
				}
				loadFail(getStringText(R.string.network_error));
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * ServerErrParse.errparse turns the message into display text; the spinner is always stopped,
	 * but the toast only appears while the fragment is attached.
	 */
	public void loadFail(String errorMsg) {
		mSwipeRefreshLayout.setRefreshing(false);
		if (getActivity() != null) {
			Toast.makeText(getActivity(),
					ServerErrParse.errparse(errorMsg, getActivity()),
					Toast.LENGTH_SHORT).show();
		}
	}
	private void initProfile(){
		sv.setVisibility(View.VISIBLE);
		// Keeps the spinner up for at least two seconds after refreshTime: a reply 500 ms after
		// onRefresh schedules the hide 1500 ms later, while a reply after 2500 ms hides it at
		// once.
		long now = System.currentTimeMillis();
		if (now - refreshTime > 2000) {
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}, 2000 - (now - refreshTime));
		}
		
		tv_account.setText(profile.getUsername() + "");
		// The avatar is only replaced when the server sent a non-empty image url.
		if (profile.getImage() != null && !profile.getImage().equals("")) {
			UrlImageViewHelper.setUrlDrawable(iv_avatar, profile.getImage());
		}
		itemEmputyCheck();
	}
	
	/**
	 * Positions found by getProvince and getCity; onClick sends them as "provinceIndex,cityIndex"
	 * to the region editor. getCity uses the provinceIndex left by getProvince, so getProvince
	 * must run first.
	 */
	int provinceIndex = 0;
	int cityIndex = 0;

	public String getProvince() {
		String province = "";
		// Linear search comparing ids as strings. If no id matches, provinceIndex ends equal to
		// the list size and the empty name is returned.
		if (!profile.getProvince().equals("")) {
			provinceIndex = 0;
			for (ProvinceBean provinceBean : provinceList) {
				if ((profile.getProvince() + "").equals((provinceBean.getId() + ""))) {
					province = provinceList.get(provinceIndex).getName();
					break;
				} else {
					provinceIndex++;
				}
			}
		}
		return province;
	}

	public String getCity() {
		String city = "";
		// The size check catches the no-match case left by getProvince. Cities are searched only
		// within the chosen province, and cityIndex likewise ends at the list size when nothing
		// matches.
		if (!profile.getCity().equals("") && provinceIndex < provinceList.size()) {
			cityIndex = 0;
			for (CityBean cityBean : provinceList.get(provinceIndex).getCitys()) {
				if ((cityBean.getId() + "").equals((profile.getCity() + ""))) {
					city = provinceList.get(provinceIndex).getCitys().get(cityIndex)
							.getName();
					break;
				} else {
					cityIndex++;
				}
			}
		}
		return city;
	}

	private ProgressDialog pd;
	@Override
	public void onClick(View v) {

		// type stays CODE_NICK (0) for any id not listed. args carries the current value for the
		// editor to prefill, and stays null for the avatar.
		int type = 0;
		String args = null;
		switch (v.getId()) {
		case R.id.iv_profile_avatar_click:
			type = CODE_AVATAR;
			break;
		case R.id.fl_profile_et_nickname:
			type = CODE_NICK;
			args = profile.getNick();
			break;
		case R.id.fl_profile_et_gender:
			type = CODE_GENDER;
			args = profile.getSex();
			break;
		case R.id.fl_profile_et_birthday:
			type = CODE_BIRTHDAY;
			args = profile.getBirthday();
			break;
		case R.id.fl_profile_et_region:
			type = CODE_REGION;
			args = provinceIndex + "," + cityIndex;
			break;
		}
		Intent intent;
		if (type == CODE_AVATAR) {
			intent = new Intent(getActivity(), ChoicePhotoActivity.class);
		}else {
			intent = new Intent(getActivity(), ProfileEditActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("args", args);
		}
		// The type doubles as the request code, which onActivityResult switches on.
		startActivityForResult(intent, type);

	}

	private List<ProvinceBean> provinceList;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored. Nick, gender and birthday also need a non-null "args";
		// region and avatar read other extras, so they pass without it.
		if (data != null) {
			String args = data.getStringExtra("args");
			if (requestCode == CODE_AVATAR || requestCode == CODE_REGION
					|| args != null) {
				
				switch (requestCode) {
				case CODE_NICK:
					profile.setNick(args);
					break;
				case CODE_GENDER:
					profile.setSex(args);
					break;
				case CODE_BIRTHDAY:
					profile.setBirthday(args);
					break;
				case CODE_REGION:
					// The region editor returns ids in the "city" and "province" extras, which
					// getProvince and getCity later match against provinceList.
					profile.setCity(data.getStringExtra("city"));
					profile.setProvince(data.getStringExtra("province"));
					break;
				case CODE_AVATAR:
					// Kept in a field because both the upload thread and its UI callback read it.
					avatarUri = data.getData();
					chageAvatar();
					break;
				}
				// Text fields are rendered and saved now; for the avatar, the upload thread
				// updates the database and the image when it finishes.
				if (requestCode != CODE_AVATAR) {
					itemEmputyCheck();
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Every call resets the start of the minimum spinner time.
		refreshTime = System.currentTimeMillis();
		getProfile();
	}

	Uri avatarUri;
	private void chageAvatar() {
		pd.show();
		// kept for the thread, so that an upload that ends after the user has left is still stored
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				try {
					// The picked image is decoded from the Uri, re-encoded as JPEG at quality 100
					// and posted as a raw byte body with the session id; postSync blocks, so this
					// runs off the UI thread.
					Bitmap bitmap = FileUtil.getimage(avatarUri,
							activity, 0, 0);
					FinalHttp http = new FinalHttp();
					ByteArrayOutputStream byteArrOS = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrOS);
					ByteArrayEntity entity = new ByteArrayEntity(
							byteArrOS.toByteArray());

					String reuslt = http.postSync(
							"https://mobile.service.example/account/avatar/edit/?session_id="
									+ sessionId, entity,
							Config.CONTENT_TYPE_STREAM).toString();
					JSONObject jsonObject = new JSONObject(reuslt);
					if (jsonObject.getBoolean("ok")) {

						// On success, the first local Profile row gets the returned imageurl and
						// is updated by its id, and the in-memory profile gets the same url.
						FinalDb finalDb = DBUtil.getFinalDb(activity);
						Profile profile = finalDb.findAll(Profile.class).get(0);
						profile.setImage(jsonObject.getJSONObject("data")
								.getString("imageurl"));
						finalDb.update(profile, "id=" + profile.getId());
						ProfileSelfFragment.this.profile.setImage(profile.getImage());
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The view is given the local Uri rather than the returned url.
								pd.dismiss();
								UrlImageViewHelper.setUrlDrawable(iv_avatar,
										avatarUri.toString());
							}
						});

					} else {
						// A server reason and any exception both end in chageFail, which also
						// dismisses the dialog.
						String reason = jsonObject.getString("reason");
						chageFail(reason);
					}

				} catch (Exception e) {
					e.printStackTrace();
					chageFail("修改失败");
				}
			};

		}.start();

	}

	/**
	 * Called from the worker thread: it dismisses the dialog first, then posts the toast to the UI
	 * thread only while the fragment is attached.
	 */
	private void chageFail(final String msg) {
		pd.dismiss();
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	private void itemEmputyCheck() {
		// Each view first receives the raw value so its text can be tested for empty. An empty
		// field gets colorEmputy on title and value plus the hint string; a filled one gets
		// colorFull and the value.
		tv_nickname.setText(profile.getNick() + "");
		tv_gender.setText(profile.getSex() + "");
		tv_birthday.setText(profile.getBirthday() + "");
		tv_region.setText(getProvince() + " " + getCity());
		int colorEmputy = Color.rgb(0x99, 0x99, 0x99), colorFull = Color.rgb(
				0x26, 0x26, 0x26);
		tv_nicknameTitle.setTextColor(tv_nickname.getText().toString()
				.equals("") ? colorEmputy : colorFull);
		tv_nickname.setTextColor(tv_nickname.getText().toString().equals("") ? colorEmputy
				: colorFull);
		tv_nickname.setText(tv_nickname.getText().toString().equals("") ? getString(R.string.nickname_hint)
				: profile.getNick() + "");

		
		
		tv_genderTitle.setTextColor(tv_gender.getText().toString()
				.equals("") ? colorEmputy : colorFull);
		tv_gender.setTextColor(tv_gender.getText().toString().equals("") ? colorEmputy
				: colorFull);
		tv_gender.setText(tv_gender.getText().toString().equals("") ? getString(R.string.gender_hint)
				: profile.getSex() + "");
		// Gender is stored as a code and mapped to a label: "0" female, "1" male, "2" other. Any
		// other value is shown as it is.
		if (tv_gender.getText().toString().equals("0")) {
			tv_gender.setText(getString(R.string.female));
		}
		if (tv_gender.getText().toString().equals("1")) {
			tv_gender.setText(getString(R.string.male));
		}
		if (tv_gender.getText().toString().equals("2")) {
			tv_gender.setText(getString(R.string.other));
		}
		
		
		tv_birthdayTitle.setTextColor(tv_birthday.getText().toString()
				.equals("") ? colorEmputy : colorFull);
		tv_birthday.setTextColor(tv_birthday.getText().toString().equals("") ? colorEmputy
				: colorFull);
		tv_birthday.setText(tv_birthday.getText().toString().equals("") ? getString(R.string.birthday_hint)
				: profile.getBirthday() + "");
		
		
		// The region text is "province city", so spaces are removed before the empty test; with
		// both names empty the text is a single space and counts as empty.
		tv_regionTitle.setTextColor(tv_region.getText().toString()
				.replaceAll(" ", "").equals("") ? colorEmputy : colorFull);
		tv_region.setTextColor(tv_region.getText().toString()
				.replaceAll(" ", "").equals("") ? colorEmputy : colorFull);
		tv_region
				.setText(tv_region
						.getText()
						.toString()
						.replaceAll(" ", "")
						.equals("") ? getString(R.string.region_hint)
						: getProvince() + " " + getCity());
		
		
		// Every render saves profile over the first local Profile row, taking that row's id so the
		// update targets it; at least one stored row is required.
		FinalDb db = DBUtil.getFinalDb(getActivity());
		Profile profileOld = db.findAll(Profile.class).get(0);
		profile.setId(profileOld.getId());
		db.update(profile);
	}

}
