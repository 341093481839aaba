/*
 * Shows a list of messages fetched from the server's api/msg/ endpoint. onCreate binds the views
 * and starts a load, and the new-contact button starts another. Each load shows a progress dialog
 * and runs GetMsgList on a new thread. That thread turns the JSON array into ChatMsgEntity rows
 * and posts them to msgHandler, which on the main thread swaps in the rows, builds a new adapter
 * and dismisses the dialog.
 */
package com.brasanor.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brasanor.adapter.ChatMsgEntity;
import com.brasanor.adapter.ChatMsgViewAdapter;
import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InformationActivity extends FragmentActivity {
	private ImageButton imbNewContact;
	private ListView mListView;
	private static final int COUNT = 6;// 默认的主线程显示个数
	/**
	 * Replaced whole by msgHandler with each load's rows rather than edited in place.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Dialog from the latest initData call; msgHandler dismisses it once rows arrive.
	 */
	private ProgressDialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_msg);
		initView();
		// Each tap reloads the whole list from the server.
		imbNewContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
		initData();
	}

	/**
	 * 界面控件初始化
	 */
	public void initView() {
		imbNewContact = (ImageButton) this.findViewById(R.id.imbNewContact);
		mListView = (ListView) findViewById(R.id.listview);
		// Bound to the empty list first, so the ListView has an adapter before the first load
		// ends.
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 数据初始化
	 */
	public void initData() {
		// Indeterminate and cancelable, so the user can close it while the load thread keeps
		// running.
		proDialog = ProgressDialog.show(this, "数据加载中....", "正在更新消息列表..请稍后....",
				true, true);
		new Thread(new GetMsgList()).start();
	}

	class GetMsgList implements Runnable {

		@Override
		public void run() {
			JSONArray contactlist = null;
			String validateURL = DataUrlKeys.serverurl + "api/msg/";
			HttpClient hc = new HttpClient();
			// On a ResponseException or HttpException contactlist stays null, which the loop test
			// below treats as zero rows.
			try {
				contactlist = hc.submit(validateURL).asJSONArray();
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
			// A row missing DATE or CONTENT shows it empty.
			String date = "";
			String content = "";

			List<ChatMsgEntity> rows = new ArrayList<ChatMsgEntity>();
			// 请求失败时列表为空
			for (int i = 0; contactlist != null && i < contactlist.length(); i++) {
				ChatMsgEntity entity = new ChatMsgEntity();
				try {
					date = contactlist.getJSONObject(i).optString("DATE")
							.toString();
					content = contactlist.getJSONObject(i).optString("CONTENT")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				entity.setDate(date);
				// Every row gets the same fixed sender name and message type true; only date and
				// text come from the server.
				entity.setName("示例单位");
				entity.setMsgType(true);
				entity.setText(content);
				rows.add(entity);
			}
			// The message carries the new rows, which the handler puts in place on the main thread,
			// so the list that the shown adapter reads never changes under it.
			Message message = new Message();
			message.obj = rows;
			Bundle bundle = new Bundle();
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理适配器 给主界面梓昂表格赋值
			mDataArrays = (List<ChatMsgEntity>) msg.obj;
			mAdapter = new ChatMsgViewAdapter(InformationActivity.this,
					mDataArrays);
			mListView.setAdapter(mAdapter);
			// 关闭等待条
			proDialog.dismiss();
		};
	};

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void back(View v) {
		this.finish();
	}
}
