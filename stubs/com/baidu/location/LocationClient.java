// Stand-in for the location SDK's client: every scan span until stop() (once when the span is
// under 1000 ms) it hands the last location that Android's LocationManager knows to its
// listeners, or null when it knows none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private final Runnable scan = new Runnable() {
		public void run() {
			BDLocation found = null;
			try {
				for (String provider : manager.getProviders(true)) {
					Location l = manager.getLastKnownLocation(provider);
					if (l != null) {
						found = new BDLocation(l.getLatitude(), l.getLongitude());
						break;
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(found);
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}
}
