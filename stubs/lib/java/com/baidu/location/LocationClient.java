// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location): a small replacement written for this
// project. requestLocation hands the listeners, on the main thread, the device's last known network position
// (type 161), or an error type with no position when there is none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored in this stub, unlike the Baidu client, which takes its location mode
	 * and coordinate type from it.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	// 0 when a result is on its way (none comes once stopped), 1 when the client is not started
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		Location last = null;
		try {
			last = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		final BDLocation location = last != null ? new BDLocation(BDLocation.TypeNetWorkLocation, last.getLatitude(), last.getLongitude())
				: new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					if (started) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
		return 0;
	}
}
