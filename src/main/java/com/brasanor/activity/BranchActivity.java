/*
 * Lists service branches from the server and tracks the device location so that a branch can be
 * opened on a map. onCreate binds the list, starts GetBranchList on a worker thread behind a
 * progress dialog, and starts the location client. GetBranchList rebuilds mDataArrays and signals
 * msgHandler, which attaches a fresh adapter and closes the dialog. The location listener rewrites
 * latitude and longitude on each fix. Tapping a row sends the branch's city and address, plus the
 * current position, to MapViewActivity, or shows a toast while no fix has arrived yet.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.CommonUtil;
import com.brasanor.utils.DataUrlKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BranchActivity extends Activity {
	private MyAdapter mAdapter;
	private ProgressDialog proDialog;
	private Context context;
	private static final int COUNT = 6;
	private ListView mListView;  
	/**
	 * Filled on the worker thread and read by the adapter only after msgHandler has attached it;
	 * each map holds the keys city, bank, address and phone.
	 */
	private List<Map> mDataArrays = new ArrayList<Map>(); 
	LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Both stay empty until the first non-null location arrives, and the row click checks for
     * that.
     */
    String latitude = "";
	String longitude = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.branch_list);
		context = this;
		initView();
		initData();
		initLocation();
	}
	public void initView(){
		mListView = (ListView)findViewById(R.id.branchlistview);
		mListView.setOnItemClickListener(branchlistener);
	}
	public void initData(){
		// Indeterminate and cancelable, so the user can close it with back before msgHandler
		// dismisses it.
		proDialog = ProgressDialog.show(this, "数据加载中....", "正在更新列表..请稍后....", true, true);
		new Thread(new GetBranchList()).start();
	}


	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			mAdapter = new MyAdapter();
			mListView.setAdapter(mAdapter);
     		proDialog.dismiss();
		}
	};
	
	 
	 private AdapterView.OnItemClickListener branchlistener = new AdapterView.OnItemClickListener() {  
		  
		  @Override  
		  public void onItemClick(AdapterView<?> parent, View view,  
		    int position, long id) {
			  
			  if(latitude.equals("") || longitude.equals("")){
				  Toast.makeText(context, "系统尚未定位完成，请稍候查询!",
					      Toast.LENGTH_SHORT).show(); 
			  }else{
				  Intent intent = new Intent();
			      Bundle bundle = new Bundle(); 
	    	      // The position indexes mDataArrays directly, matching the adapter's getItem.
	    	      bundle.putString("city", mDataArrays.get(position).get("city").toString());
	    	      bundle.putString("address", mDataArrays.get(position).get("address").toString());
			      bundle.putString("latitude", latitude);
		    	  bundle.putString("longitude", longitude);
			      intent.putExtras(bundle);
			      intent.setClass(context, MapViewActivity.class);
		    	  startActivityForResult(intent, 0);
			  }
		  }

	 };

	public void back(View v){
		this.finish();
	}
	
	class GetBranchList  implements Runnable {  
		public void run() {	
			String validateURL = new StringBuilder(DataUrlKeys.serverurl)
					  .append("api/gjj/branch").toString();  
			JSONArray contactlist = null;
			HttpClient hc = new HttpClient();
			try {
	  			 contactlist = hc.submit(validateURL).asJSONArray();
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} 
			// Cleared before refilling, so each run replaces the list rather than appending to it.
			mDataArrays.clear();
			// Declared outside the loop. If element i is not a JSON object, the exception leaves
			// the previous row's values, and that row is added again.
			String city = "";
			String bank = "";
			String address = "";
			String phone = "";
			// a failed request leaves the list empty
			for(int i=0;contactlist != null && i<contactlist.length();i++)
		    {
		    	// If a key is missing, the row is still added, with that value empty.
		    	try {
					city=contactlist.getJSONObject(i).optString("CITY").toString();
					bank=contactlist.getJSONObject(i).optString("BANK").toString();
					address=contactlist.getJSONObject(i).optString("ADDRESS").toString();
					phone=contactlist.getJSONObject(i).optString("PHONE").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map map = new HashMap();
				map.put("city",city);
				map.put("bank",bank);
				map.put("address",address);
				map.put("phone",phone);
		    	mDataArrays.add(map);
			}
			Message message = new Message();          
			Bundle bundle = new Bundle();
			message.setData(bundle);	
			msgHandler.sendMessage(message);	    
	  }
	} 
	
	private class MyAdapter extends BaseAdapter {
		@Override  
		public int getCount() {  
		   // The row count follows the list, which is empty when the request failed.
		   return mDataArrays.size();  
		 }  
		  
		  @Override  
		 public Object getItem(int position) {  
		   return mDataArrays.get(position);  
		 }  
		  
		  @Override  
		  public long getItemId(int position) {  
		    // The id is the position itself; the rows have no other stable id.
		    return position;  
		  }  
		  
		  public void refreshData(List<Map> mData){
			  
			  // Swaps the backing list reference; notifyDataSetChanged then makes the ListView ask
			  // for its rows again.
			  mDataArrays = mData;
			 
			  notifyDataSetChanged();
		  }
		  
		  
		  @Override  
		 public View getView(final int position, View view, ViewGroup parent) {  
		  // A new row is inflated on every call, and the passed-in view is not reused.
		  view = LayoutInflater.from(BranchActivity.this).inflate(R.layout.branch_listview_layout, null);
	      final TextView branchCity = (TextView) view.findViewById(R.id.branch_city); 
	      final TextView branchBank = (TextView) view.findViewById(R.id.branch_bank); 
	      final TextView branchAddress = (TextView) view.findViewById(R.id.branch_address); 
	      final TextView branchPhone = (TextView) view.findViewById(R.id.branch_phone);
	      
	      branchCity.setText(mDataArrays.get(position).get("city").toString());
	      branchBank.setText(mDataArrays.get(position).get("bank").toString());
	      branchAddress.setText(mDataArrays.get(position).get("address").toString());
	      branchPhone.setText(mDataArrays.get(position).get("phone").toString());
		  
		  ImageButton myphone = (ImageButton)view.findViewById(R.id.myphone);
          myphone.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                	
                	// The number is read from the row's phone text at tap time, so it matches what
                	// is shown.
                	String num =branchPhone.getText().toString(); 
                	CommonUtil.dial(context, num);
                }
           });
		    
		return view;  		  
		  }  
 }
	
	
	
//创建定位监听类
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null location is ignored, and the previous coordinates are kept.
            if (location != null) {
   		      	 
   		      	// Stored as decimal strings, for example 39.9 becomes "39.9", and passed unchanged
   		      	// to the map screen.
   		      	latitude = String.valueOf(location.getLatitude());
   		      	longitude = String.valueOf(location.getLongitude());
   		      	
   		     } 
        }

        /**
         * Left empty; only onReceiveLocation updates the coordinates.
         */
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
 
    public void initLocation() {
	    // The listener must be registered before start so that it receives the first fix.
	    mLocClient = new LocationClient(this);
	    mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);  //开启gps
        option.setCoorType("bd09ll");  //百度加密
        option.setScanSpan(1000);   //定位间隔，单位毫秒
        option.setIsNeedAddress(true);   //返回包含地址信息
		mLocClient.setLocOption(option);
		mLocClient.start();
    }
	
	 @Override  
	 protected void onDestroy() {  
	         super.onDestroy();  
	         
	         // Stops the periodic fixes started in initLocation once the activity is destroyed.
	         mLocClient.stop();
	     }  
}
