// Stand-in for the Umeng update SDK's UmengUpdateListener (com.umeng.update): a small replacement written for this project.
package com.umeng.update;

public interface UmengUpdateListener {

	// updateStatus: 0 an update, 1 none, 2 not on Wi-Fi while only-Wi-Fi is set, 3 no network or no answer
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
