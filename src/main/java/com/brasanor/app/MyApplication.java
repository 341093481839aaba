/*
 * Starts process-wide services when the application is created. It stores itself in a static field
 * for getInstance and records the installed version code and a server version in Config. It then
 * turns on JPush debug logging and initializes JPush and the Baidu map SDK. It also holds an exit
 * flag and a list of attachment streams that other code can read and set.
 */
package com.brasanor.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.service.textservice.SpellCheckerService;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.brasanor.update.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class MyApplication extends Application {

	public static SpellCheckerService.Session session = null;
	public static Map<String, Long> map;
	
	private static final String TAG = "JPush";
	/**
	 * Null until onCreate runs.
	 */
	private static MyApplication appInstance;
	private Context context;
	/**
	 * Static, so a value set through setExit is kept for the whole process.
	 */
	private static boolean isProgramExit=false;
	private ArrayList<InputStream> attachmentsInputStreams;
	
	
	public ArrayList<InputStream> getAttachmentsInputStreams() {
		return attachmentsInputStreams;
	}

	public void setAttachmentsInputStreams(
			ArrayList<InputStream> attachmentsInputStreams) {
		this.attachmentsInputStreams = attachmentsInputStreams;
	}

	public void setExit(boolean isexit){
		isProgramExit = isexit;
	}
	
	public boolean isExit(){
		return isProgramExit;
	}
	
	
	public static MyApplication getInstance() {
		return appInstance;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "[ExampleApplication] onCreate");
		super.onCreate();
		appInstance = this;
		context = getBaseContext();
		initGlobal();
		
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(MyApplication.this);     		// 初始化 JPush
        SDKInitializer.initialize(this);
		
	}

	public void initGlobal() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Config.localVersion = info.versionCode; // 获取当前应用版本号

			Config.serverVersion = 2; // 获取服务端应用版本号这里为虚拟版本号，实际应用时替换为具体接口
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
