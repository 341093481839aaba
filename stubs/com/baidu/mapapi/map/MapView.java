// Stand-in for the map SDK's map view: a plain coloured area that holds the map's state; it
// draws no map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xD8));
	}

	public BaiduMap getMap() {
		return map;
	}
}
