// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location): a small replacement written for this project.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
