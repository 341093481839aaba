package com.brasanor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brasanor.hfmisfy.R;

/**
 * The map, shown inside the main screen when a branch row is tapped.
 */
public class MapViewFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map, container, false);
	}
}
