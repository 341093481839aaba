/*
 * Shows the "more" page: a login button, a logout button, and rows that clear the image cache,
 * check for an update and open the about page. The version check runs GetVersion on a worker
 * thread, which stores the server's JSON in the obj and contactlist fields and then signals
 * updateHandler. updateHandler copies the first row's version code and apk name into
 * Config.serverVersion and apkname, then calls downloadapk. Logout runs LogoutThread in the same
 * way, and logoutHandler resets the login preferences and swaps this fragment for a new one.
 */
package com.brasanor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.Response;
import com.brasanor.support.http.ResponseException;
import com.brasanor.update.Config;
import com.brasanor.update.UpdateService;
import com.brasanor.utils.AndroidUtil;
import com.brasanor.utils.DataCleanManager;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment implements View.OnClickListener {
	private static final String AUTOLOGIN = "autologin";
	private View rootView;
	private Context context;
	private TableRow row3,row6,row7;
	Button logon, logout;
	/**
	 * Stays "0" when the fragment is created without arguments, because the lookup in initView
	 * throws on the null bundle and the exception is swallowed.
	 */
	String islogout = "0";  //为1时隐藏“登录”按钮
	/**
	 * Written by updateHandler from the last version check and passed to UpdateService when the
	 * user accepts the update.
	 */
	String apkname = "";
    Boolean aa = true;
    /**
     * Both are written on the GetVersion worker thread and read later in updateHandler; a failed
     * request leaves whatever the previous check stored.
     */
    JSONObject obj = null;
    JSONArray contactlist = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		rootView = inflater.inflate(R.layout.main_about,null);
		initView();
		return rootView;
	}
	public void initView(){
		logon = (Button) rootView.findViewById(R.id.btn_login);
		logout = (Button) rootView.findViewById(R.id.btn_logout);
		row3=(TableRow) rootView.findViewById(R.id.more_page_row3);
		row6=(TableRow) rootView.findViewById(R.id.more_page_row6);
		row7=(TableRow) rootView.findViewById(R.id.more_page_row7);
		context = this.getActivity().getApplicationContext();
		logon.setOnClickListener(this);
		logout.setOnClickListener(this);
		
        Bundle bundle = this.getArguments();
		try{
			// With no arguments, getArguments returns null, and the call throws before the
			// assignment.
			islogout = bundle.getString("islogout");
		}catch(Exception e){
			;
		}
		
		// Either condition hides login by forcing its height to 0, both in the layout params and
		// through setHeight, and gives logout a height of 40dp converted to pixels for the screen
		// density.
		if(PreferencesUtil.getSharedStringData(getActivity().getApplicationContext(), "logonflag").equals("2") || islogout.equals("1")){
			LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) logon.getLayoutParams();
					linearParams.height = 0;
			logon.setLayoutParams(linearParams);
			logon.setHeight(0);
			
			LinearLayout.LayoutParams linearParams1 =(LinearLayout.LayoutParams) logout.getLayoutParams();
			linearParams1.height = AndroidUtil.dip2px(this.getActivity().getApplicationContext(), 40);
			logout.setLayoutParams(linearParams1);
			
		}
		
		row3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Passes the news image directory to DataCleanManager; the toast is shown whatever
				// the clean call does.
				DataCleanManager.cleanApplicationData(context,"/mnt/sdcard/sciencenet/images/newsitem/");
				Toast.makeText(context, "缓存已清除！", Toast.LENGTH_SHORT).show();
			}			
		});
		
		row6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				checkVersion();
			}			
		});

		row7.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				Intent intent=new Intent();
				// NewsDetailActivity receives only this "name" extra; request code 0 is used, and
				// this class defines no result callback.
				bundle.putString("name", "关于");
				intent.putExtras(bundle);
				intent.setClass(context, NewsDetailActivity.class);
				startActivityForResult(intent, 0);
			}			
		});
		
	}
	/**
	 * Asks the server for its newest version in the background; updateHandler then decides.
	 */
	public void checkVersion() {
		new Thread(new GetVersion()).start();
	}  
	
	
	public void downloadapk(){

		// For example, local 3 and server 4 opens the dialog; equal values, or a local version
		// above the server's, give the up-to-date toast.
		if((Config.localVersion < Config.serverVersion)) {   
 			Log.i("shibin", "==============================");
 			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());		
			alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.").setPositiveButton("更新",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The service gets the app-name string resource id and the apk name from the
					// last successful check.
					Intent updateIntent = new Intent(context,UpdateService.class);
					updateIntent.putExtra("titleId", R.string.app_name);
					updateIntent.putExtra("apkname", apkname);
					getActivity().getApplicationContext().startService(updateIntent);  
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
 	    }
 	    else {
 	    	Toast.makeText(context, "当前版本已是最新版本！",
 		    		Toast.LENGTH_SHORT).show();
 	    }		
	}
	

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {			
		case R.id.btn_login:       //登录
			// The flag is set to "1" before the login fragment replaces this one in
			// main_morecontent.
			PreferencesUtil.setSharedStringData(getActivity().getApplicationContext(), "logonflag","1");
			Fragment newFragment = new logonFragment();
			FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
			transaction.replace(R.id.main_morecontent, newFragment);
			transaction.commit();
			break;
			
		case R.id.btn_logout:         //注销
			new Thread(new LogoutThread()).start();
			break;
		}				
 	}
	
	
	class GetVersion implements Runnable {
	@Override
	public void run() {	
			String validateURL = new StringBuilder(DataUrlKeys.serverurl)
					.append("api/update/").toString();  	
			
			HttpClient hc = new HttpClient();
			try {
				// The update endpoint must return an object whose dataset.rows is an array; any
				// caught failure is only logged, and the handler is still signalled.
				obj = hc.submit(validateURL).asJSONObject();
				contactlist = obj.getJSONObject("dataset").getJSONArray("rows");
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		
		// The message carries an empty bundle and serves only as a signal; the data travels
		// through the fields.
		Message message = new Message();          
		Bundle bundle = new Bundle();
		message.setData(bundle);	
		updateHandler.sendMessage(message);	    
	  }
	}
	 /**
	  * Created as a field with the no-argument constructor, so its messages are handled on the
	  * thread whose looper was current when the fragment was built, where views and dialogs can be
	  * touched.
	  */
	 Handler updateHandler = new Handler() {       
		 public void handleMessage(Message msg) {
			 try {
					// Only row 0 is read. On a JSONException, Config.serverVersion and apkname
					// keep their old values and downloadapk still compares them.
					Config.serverVersion = Integer.valueOf(contactlist.getJSONObject(0).getString("VERSIONCODE").toString());
					apkname = contactlist.getJSONObject(0).getString("APKNAME").toString();
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			 downloadapk();
		 }
	 };
	 
	 
	 
	 class LogoutThread implements Runnable {
			@Override
			public void run() {
				// Stays null if the request or the parsing fails, because every exception is
				// caught here.
				String code = null;
				HttpClient hc = new HttpClient();
				String validateUrl = new StringBuilder(DataUrlKeys.serverurl).append("api/gjj/logout").toString();				
				Response res;
				try {
					res = hc.submit(validateUrl);	
					JSONObject resobj = res.asJSONObject();	
					// get returns any JSON type, so toString turns a number such as 0 into "0".
					code = resobj.get("code").toString();
					} catch (Exception e) {
					e.printStackTrace();
				}
				Message message = new Message();          
				Bundle bundle = new Bundle();
				bundle.putString("code", code);
				message.setData(bundle);
				logoutHandler.sendMessage(message);
			}
	 }	
	 
	 /**
	  * Clears the logon flag, auto-login, "spcode" and "userid" whatever code the server returned. It then
	  * swaps in a fresh AboutFragment, which has no arguments and sees a flag of "0", so it shows
	  * the login button again.
	  */
	 Handler logoutHandler = new Handler() {
			public void handleMessage(Message msg) {
				String code = msg.getData().getString("code");
				PreferencesUtil.setSharedStringData(getActivity().getApplicationContext(), "logonflag","0");
				PreferencesUtil.setSharedBooleanData(getActivity().getApplicationContext(), AUTOLOGIN,false);
 				PreferencesUtil.setSharedStringData(getActivity().getApplicationContext(), "spcode","");
 				PreferencesUtil.setSharedStringData(getActivity().getApplicationContext(), "userid","");			
 				Fragment newFragment1 = new AboutFragment();
				FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
				transaction1.replace(R.id.main_morecontent, newFragment1);
				transaction1.commit();	
			}
		 };
}
