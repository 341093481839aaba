package com.brasanor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.brasanor.hfmisfy.R;

/**
 * Shows the passed city and address and centres and marks the map on the passed latitude and
 * longitude.
 */
public class MapViewActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.popinfo)).setText(extras.getString("city") + " " + extras.getString("address"));
		LatLng point = new LatLng(Double.parseDouble(extras.getString("latitude")),
				Double.parseDouble(extras.getString("longitude")));
		BaiduMap map = ((MapView) findViewById(R.id.bmapView)).getMap();
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
		map.addOverlay(new MarkerOptions().position(point));
	}
}
