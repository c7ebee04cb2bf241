/*
 * Shows one page of the guide pager. The "position" argument picks one of three guide backgrounds.
 * The start button, always made visible here, records that the guide should no longer be shown and
 * finishes the host activity.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

public class Guide3Fragment extends BaseFragment implements View.OnClickListener {
	public Guide3Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int position = getArguments().getInt("position");
		View rootView = inflater.inflate(R.layout.fragment_guide_pager, container, false);
		View btn = rootView.findViewById(R.id.btn_guide_start);
		btn.setOnClickListener(this);

		btn.setVisibility(View.VISIBLE);
		// position indexes this array, so it must be 0, 1 or 2.
		int[] guide_pix = { R.drawable.bg_guide1, R.drawable.bg_guide2, R.drawable.bg_guide3 };
		rootView.setBackgroundResource(guide_pix[position]);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_guide_start) {
			// The setting is stored before finishing, so the guide is not shown again.
			PrefsUtil.getInstance(getActivity()).putBooleanValueForSetting(PrefsUtil.SETTING_SHOW_GUIDE, false);
			getActivity().finish();
		}
	}

}
