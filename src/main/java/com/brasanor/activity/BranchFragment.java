/*
 * Loads a list of rows for the signed-in user and shows it in a ListView inside this fragment.
 * onCreateView reuses one cached root view, wires the row click through initView, then initData
 * opens a progress dialog and starts GetsqList on a worker thread. The worker posts the stored
 * userid, turns each entry of dataset.rows into a six-key map, and hands the new list to
 * msgHandler, which swaps it in on the main thread, attaches a fresh MyAdapter and closes the
 * dialog. Tapping any row replaces main_morecontent with a MapViewFragment on the back stack.
 */
package com.brasanor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.CommonUtil;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchFragment extends Fragment {
	
	private static final int COUNT = 6;
	
	private ListView mListView;
	private MyAdapter mAdapter;
	private Context context;
	
	View rootView;
	
	private List<Map> mDataArrays = new ArrayList<Map>();
	private ProgressDialog proDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView survives across onCreateView calls, so it is inflated only the first time;
		// after a back-stack return the same view comes back.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.branch_list, null);

		// The cached view may still sit in its previous parent, and Android throws
		// IllegalStateException when a view that has a parent is added to another, so it is
		// detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);
		
		// The application context outlives the activity; the worker uses it for preferences and
		// the adapter uses it for inflating and dialing.
		context = getActivity().getApplicationContext();
		
		initView();
		// Runs on every onCreateView, so each return from MapViewFragment reloads the list and
		// shows the dialog again.
		initData();
		return rootView;
	}

	public void initView() {
		mListView = (ListView) rootView.findViewById(R.id.branchlistview);
		mListView.setOnItemClickListener(branchlistener);

	}

	public void initData() {
		// The last two flags make the dialog indeterminate and cancelable; cancelling it does not
		// stop the worker, whose message still arrives later.
		proDialog = ProgressDialog.show(getActivity(), "数据加载中....", "正在更新列表..请稍后....", true, true);
		new Thread(new GetsqList()).start();
	}

	public void back(View v) {

	}
	
	/**
	 * position and id are not read, so every row opens the same MapViewFragment.
	 */
	private AdapterView.OnItemClickListener branchlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            Log.e("11111111111111111111", "222222222222222");
            Fragment newFragment = new MapViewFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            
            // Replace the content with this fragment
            // and add the transaction to the back stack so the user can navigate
            // back
            transaction.replace(R.id.main_morecontent, newFragment);
            // With the transaction on the back stack, Back pops it and this fragment's
            // onCreateView runs again with the cached rootView.
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    };
	

	/**
	 * Returns true for every key code; the back key only adds a log line.
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("GameFragmet事件", "OK");

		}
		return true;
	}
	


	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Left before the load finished: the activity, its views and the dialog are gone.
			if (getActivity() == null)
				return;
			// The handler replaces the list reference rather than mutating the old list, and the
			// new adapter below reads it through the field.
			mDataArrays = (List<Map>) msg.obj;
			mAdapter = new MyAdapter();
			mListView.setAdapter(mAdapter);
			proDialog.dismiss();
		}
	};

	class GetsqList implements Runnable {
		public void run() {
			// contactlist stays null when any of the three exceptions is caught; the loop guard
			// then yields no rows, and the handler still runs and closes the dialog with an empty
			// list.
			JSONArray contactlist = null;
			String validateURL = DataUrlKeys.serverurl + "api/meeting/sqmx";
			HttpClient hc = new HttpClient();
			hc.add("userid", PreferencesUtil.getSharedStringData(context, "userid"));

			try {
				JSONObject obj = hc.submit(validateURL).asJSONObject();
				 contactlist = obj.getJSONObject("dataset").getJSONArray("rows");
				 
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// These are declared outside the loop, so if getJSONObject(i) throws, that row's map
			// repeats the previous row's values, or empty strings for the first row.
			String hysname = "";
			String starttime = "";
			String endtime = "";
			String status = "";
			String zynm = "";
			String id = "";

			List<Map> rows = new ArrayList<Map>();
			for (int i = 0; contactlist != null && i < contactlist.length(); i++) {
				try {
					// optString gives "" for a missing key instead of throwing, so only
					// getJSONObject(i) can raise the JSONException here.
					hysname = contactlist.getJSONObject(i).optString("HYSNAME")
							.toString();
					starttime = contactlist.getJSONObject(i).optString(
							"STARTTIME").toString();
					endtime = contactlist.getJSONObject(i)
							.optString("ENDTIME").toString();
					status = contactlist.getJSONObject(i).optString("STATUS")
							.toString();
					zynm = contactlist.getJSONObject(i).optString("ZYNM")
							.toString();
					id = contactlist.getJSONObject(i).optString("ID").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Map map = new HashMap();
				
				map.put("hysname", hysname);
				map.put("starttime", starttime);
				map.put("endtime", endtime);
				map.put("status", status);
				map.put("zynm", zynm);
				map.put("id", id);

				rows.add(map);

			}

			// The message carries the new rows; the handler puts them in place on the main thread,
			// so the list that the shown adapter reads never changes under it.
			Message message = new Message();
			message.obj = rows;
			Bundle bundle = new Bundle();
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	/**
	 * Reads the fragment's mDataArrays field directly, so the row count is whatever list the
	 * handler last installed.
	 */
	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			return mDataArrays.size();
		}

		public Object getItem(int position) {

			return mDataArrays.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// 用于重置界面显示方法
		public void refreshData(List<Map> mData) {
			mDataArrays = mData;
			notifyDataSetChanged();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			// A new row view is inflated on each call; the recycled convertView passed in is
			// discarded.
			convertView = LayoutInflater.from(context).inflate(R.layout.branch_listview_layout, null);
			
			TextView branch_city = (TextView) convertView.findViewById(R.id.branch_city);
			TextView branch_bank = (TextView) convertView.findViewById(R.id.branch_bank);
			TextView branch_address = (TextView) convertView.findViewById(R.id.branch_address);
			final TextView branch_phone = (TextView) convertView.findViewById(R.id.branch_phone);
			
			// Every row shows these same fixed texts; the loaded maps only decide how many rows
			// there are.
			branch_city.setText("南京");
			branch_bank.setText("建行南京建宁路支行");
			branch_address.setText("南京建宁路16号");
			branch_phone.setText("025-85837602");
			
			ImageButton myphone = (ImageButton) convertView
					.findViewById(R.id.myphone);
			
			myphone.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The number is read from the row's TextView at click time and handed to
					// CommonUtil.dial.
					String num=branch_phone.getText().toString();

					CommonUtil.dial(context, num);
				}
			});

			return convertView;
		}
	}

}
