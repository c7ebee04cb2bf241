/*
 * Builds one page of the guide pager from fragment_guide_pager, hiding its start button and
 * painting one of three backgrounds.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solletia.kuaiwan.suanming.R;

/**
 * A guide page without the start button; its background is chosen by the argument "position".
 */
public class Guide1Fragment extends BaseFragment {
	/**
	 * The empty public constructor lets the framework recreate the fragment; its state comes only
	 * from the arguments bundle.
	 */
	public Guide1Fragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must be set by whoever creates the fragment, and position must be 0, 1 or
		// 2 because it indexes guide_pix; for example, 1 picks bg_guide2.
		int position = getArguments().getInt("position");
		View rootView = inflater.inflate(R.layout.fragment_guide_pager, container, false);
		rootView.findViewById(R.id.btn_guide_start).setVisibility(View.GONE);
		int[] guide_pix = { R.drawable.bg_guide1, R.drawable.bg_guide2, R.drawable.bg_guide3 };
		rootView.setBackgroundResource(guide_pix[position]);
		return rootView;
	}
}
