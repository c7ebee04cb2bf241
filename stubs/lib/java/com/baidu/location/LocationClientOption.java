// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): a small replacement written
// for this project. The stand-in LocationClient reads the network position whatever the options say.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	public void setLocationMode(LocationMode mode) {
	}

	/**
	 * Ignored here; Baidu's SDK converts coordinates to it.
	 */
	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
