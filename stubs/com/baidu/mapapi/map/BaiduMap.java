// Stand-in for the map SDK's map: keeps the centre and the markers it is given.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private MapStatus status = new MapStatus(null);
	private final List<MarkerOptions> overlays = new ArrayList<MarkerOptions>();

	public void setMapStatus(MapStatusUpdate update) {
		status = new MapStatus(update.target);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void addOverlay(MarkerOptions options) {
		overlays.add(options);
	}
}
