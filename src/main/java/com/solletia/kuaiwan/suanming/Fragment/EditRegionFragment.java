/*
 * Lets the user choose a province and city from two spinners and saves both ids to the account
 * edit endpoint. onCreateView parses "args" as two spinner indexes, "province,city", and loads the
 * province list and names through ProvinceBean.getCityList. It then posts message 0 to its own
 * Handler so the province spinner is filled after the view is returned. Selecting a province
 * rebuilds the city spinner from that province's cities, and the first selection restores the
 * saved city index. save() looks the chosen ids up by spinner position and returns them as
 * "province" and "city" extras on an ok reply.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.suanming.ProfileEditActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.CityBean;
import com.solletia.kuaiwan.suanming.bean.ProvinceBean;
import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.ServerErrParse;

import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRegionFragment extends BaseFragment implements Handler.Callback, ProfileEditActivity.ProfileEdit {
	private TextView tv_city, tv_province;
	private Spinner sp_city;
	private Spinner sp_province;
	/**
	 * Parallel to arr_prov: spinner position i names provinceList.get(i), and every lookup in
	 * save() relies on that.
	 */
	private List<ProvinceBean> provinceList;
	private String[] arr_prov;
	private String[] ar_city;
	/**
	 * Created with this fragment as its Callback, so its messages go to handleMessage below.
	 */
	Handler handler = new Handler(this);
	private ArrayAdapter<String> prov_adapter, city_adapter;
	private ProgressDialog pd;
	private String sessionId;

	public EditRegionFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String args = getArguments().getString("args");
		View rootView = inflater.inflate(R.layout.fragment_edit_region, container, false);
		sp_city = (Spinner) rootView.findViewById(R.id.sp_city_et);
		sp_province = (Spinner) rootView.findViewById(R.id.sp_province_et);

		tv_city = (TextView) rootView.findViewById(R.id.tv_city_et);
		tv_province = (TextView) rootView.findViewById(R.id.tv_province_et);
		pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getString(R.string.loading));
		pd.setCancelable(false);
		sessionId = Account.getSessionId(getActivity());
		// A value that is only a comma, with any spaces, means no saved region and leaves both
		// selections at 0. Otherwise "3,12" gives p_selection 3 and c_selection 12. args must be
		// non-null and contain a comma.
		if (!args.replaceAll(" ", "").equals(","))
		{
	  p_selection = Integer.parseInt(args.substring(0, args.indexOf(",")));
	  c_selection = Integer.parseInt(args.substring(args.indexOf(",") + 1));
	}
		
		// getCityList returns the ProvinceBean list at index 0 and the matching name array at
		// index 1.
		Object[] provinceObj = ProvinceBean.getCityList(getActivity());
		provinceList = (List<ProvinceBean>) provinceObj[0];
		arr_prov = (String[]) provinceObj[1];
		// Defers filling the province spinner to a later pass of the message loop instead of doing
		// it inside onCreateView.
		handler.sendEmptyMessage(0);
		return rootView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			prov_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arr_prov);
			prov_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The listener is attached before the adapter and selection, so the initial province
			// selection also reaches it and fills the city spinner.
			sp_province.setOnItemSelectedListener(provItemSelectedListener);

			sp_province.setAdapter(prov_adapter);
			sp_province.setSelection(p_selection);
			break;
		
			
		}
		return false;
	}
	
	/**
	 * True until the first province selection, so the saved city index is applied once; later
	 * province changes keep whatever selection the new city adapter gives.
	 */
	boolean firstSele  = true;
	private AdapterView.OnItemSelectedListener provItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String province = arr_prov[position];
			// For the listed names the label reads as city and the city spinner is hidden, but its
			// adapter is still filled below, so save() still reads a city id for them.
			if (province.equals("北京市") || province.equals("上海市") ||province.equals("台湾") || province.equals("天津市") || province.equals("重庆市") || province.equals("台湾") || province.equals("香港") || province.equals("澳门")) {
				tv_province.setText(getString(R.string.city));
				sp_city.setVisibility(View.INVISIBLE);	
				tv_city.setVisibility(View.INVISIBLE);
			} else {
				tv_province.setText(getString(R.string.province));
				sp_city.setVisibility(View.VISIBLE);	
				tv_city.setVisibility(View.VISIBLE);
			}
			// The city names come from the province at the same position, keeping the two spinners
			// in step.
			city_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, provinceList.get(position).getCityArr());
			city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_city.setAdapter(city_adapter);
			if (firstSele){
				sp_city.setSelection(c_selection);
				firstSele = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}

	};
	
	/**
	 * Both default to 0, so the first entries are selected when no saved region was parsed.
	 */
	int c_selection;
	int p_selection;

	@Override
	public void save() {
		// No check is made before sending; both spinners are read by their current positions.
		pd.show();
		FinalHttp http = new FinalHttp();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("province", provinceList.get(sp_province.getSelectedItemPosition()).getId()+"");
			// Relies on getCitys() listing cities in the same order as the getCityArr() names
			// shown in the city spinner, since one position indexes both.
			jsonObject.put("city", provinceList.get(sp_province.getSelectedItemPosition()).getCitys().get(sp_city.getSelectedItemPosition()).getId()+"");
			jsonObject.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ByteArrayEntity entity = new ByteArrayEntity(jsonObject.toString().getBytes());

		http.post("https://mobile.example/account/edit/", entity, Config.CONTENT_TYPE_JSON, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				pd.dismiss();
				try {
					JSONObject obj = new JSONObject(t.toString());
					if (obj.getBoolean("ok")) {
						Intent data = new Intent();
						// The ids are looked up again from the spinners when the reply arrives, in
						// the same way as the request body.
						data.putExtra("city", provinceList.get(sp_province.getSelectedItemPosition()).getCitys().get(sp_city.getSelectedItemPosition()).getId()+"");
						data.putExtra("province", provinceList.get(sp_province.getSelectedItemPosition()).getId()+"");
						getActivity().setResult(Activity.RESULT_CANCELED, data);
						getActivity().finish();
					} else {
						editFail( ServerErrParse.errparse(obj.getString("reason"), getActivity()));
					}
				} catch (Exception e) {
					e.printStackTrace();
					editFail(getString(R.string.network_error));
				}
				super.onSuccess(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				editFail(getString(R.string.network_error));
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Closes the progress dialog opened by save() and toasts the message.
	 */
	private void editFail(String msg) {
		pd.dismiss();
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
