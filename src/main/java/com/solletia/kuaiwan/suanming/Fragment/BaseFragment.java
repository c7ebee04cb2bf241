/*
 * Gives the profile-editing fragments two helpers that are guarded by the host activity: one
 * returns empty text and the other skips its toast while the fragment is detached.
 */
package com.solletia.kuaiwan.suanming.Fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment {
	public BaseFragment() {
	}

	public String getStringText(int resID) {
		if (getActivity() != null) {
			return getString(resID);
		}
		return "";
	}

	public void loadFail(String msg) {
		if (getActivity() != null && msg != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}
