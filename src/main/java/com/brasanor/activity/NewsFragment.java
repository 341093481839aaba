/*
 * Shows a pull-to-refresh list of news items and opens a detail screen for the one tapped.
 * onCreateView starts GetNewsList on a worker thread. GetNewsList takes the response from the
 * ACache entry or from a server request, builds up to 20 row maps into data, and wakes newsHandler
 * to rebind the adapter. Pulling down reruns GetNewsList inside RefreshDataAsynTask without the
 * cache. Load-more pages further rows out of the same contactlist in steps of 20, with minid
 * marking the last index shown. The fields obj, contactlist, data, minid and pos are shared by the
 * worker threads, the tasks and the main-thread callbacks.
 */
package com.brasanor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brasanor.adapter.MyListViewAdapter;
import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.ACache;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.widget.RefreshListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements RefreshListView.IOnRefreshListener,
		RefreshListView.IOnLoadMoreListener {
	private RefreshListView mListView;
	private ProgressDialog proDialog;
	private LoadMoreDataAsynTask mLoadMoreAsynTask;
	private RefreshDataAsynTask mRefreshAsynTask;
	/**
	 * Row maps with keys detail, title, id and, on the first load, lrrq. Each load replaces the
	 * whole list, and both the adapter and the click listener read from it.
	 */
	private LinkedList<Map> data;
	private ACache mCache;
	private MyListViewAdapter adapter;
	private Context context;
	/**
	 * Last response object and its accInfoList array; load-more reads further entries from
	 * contactlist without sending a new request.
	 */
	JSONObject obj = null;
	JSONArray contactlist = null;
	/**
	 * Key under which the whole response object is stored in ACache.
	 */
	String text = "新闻通讯";
	private int index = 5;
	/**
	 * maxid gets the dm of the first entry, while minid holds a list index into contactlist: the
	 * last entry turned into a row so far.
	 */
	private int maxid;
	private int minid;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCache = ACache.get(getActivity().getApplicationContext());
		// The view is inflated once and kept, and it is detached from any old parent so it can be
		// returned again without the container refusing a child that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.news_fragment, container,
					false);
		}
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		initView();
		// Passing "0" lets this first load use a cached response if one exists.
		getnewlist("0");
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	public void initView() {
		mListView = (RefreshListView) rootView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(newsdetaillistener);
		data = new LinkedList<Map>();
		reflashnewview();
		mListView.onLoad();

	}

	/**
	 * Any flag other than "0" clears obj, so GetNewsList asks the server instead.
	 */
	public void getnewlist(String flag) {
		if (flag.equals("0")) { // 首次进入程序的时候如果有缓存则使用缓存
			obj = mCache.getAsJSONObject(text);
		} else {
			obj = null;
		}
		// The request runs off the main thread; results come back through newsHandler.
		new Thread(new GetNewsList()).start();
	}

	public void reflashnewview() {
		context = getActivity().getApplicationContext();
		// Each call builds a new adapter over the current data list, which is how newsHandler
		// shows a freshly loaded list.
		adapter = new MyListViewAdapter(context, data);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadMoreListener(this);

	}

	class GetNewsList implements Runnable {
		@Override
		public void run() {
			String validateURL;
			// A cached object is used as is and no request is sent.
			if (obj != null) { // 若已有缓存数据则直接使用
				try {
					contactlist = obj.getJSONArray("accInfoList");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else {// 否则初始化数据
				validateURL = DataUrlKeys.serverurl;
				// 发送交易码与交易参数
				HttpClient hc = new HttpClient();
				// The body asks for transcode 020401 with id 20 plus the app id, assembled by
				// string concatenation.
				hc.add("jsonbody", "{" + "array : [" + "{id : '20' }"
						+ "],transcode : '020401',appid : '" + DataUrlKeys.appid
						+ "'}");
				try {
					obj = hc.submit(validateURL).asJSONObject();
					contactlist = obj.getJSONArray("accInfoList");
					// A failure at either of the two lines above skips this put, so only a
					// response whose accInfoList parsed gets cached.
					mCache.put(text, obj);// 将数据写进缓存
				} catch (ResponseException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			data = new LinkedList<Map>();
			String newsdetail = "";
			String newstitle = "";
			String newsid = "";
			String lrrq = "";
			// At most 20 entries become rows; a list of 35 items yields rows for indexes 0 to 19.
			// A failed first load leaves contactlist null and gives no rows.
			int newslength = contactlist == null ? 0 : contactlist.length();
			if (newslength > 20) {
				newslength = 20;
			}
			for (int i = 0; i < newslength; i++) {
				if (contactlist.length() <= 0) {
					break;
				}
				try {
					// The detail and title fields are both filled from bt.
					newsdetail = contactlist.getJSONObject(i).optString("bt")
							.toString();
					if (i == 0) {
						maxid = Integer.valueOf(contactlist.getJSONObject(i)
								.getString("dm").toString());
					}
					// Set to the last row index: with 35 entries newslength is 20, so minid
					// becomes 19.
					minid = newslength - 1;
					newstitle = contactlist.getJSONObject(i).optString("bt")
							.toString();
					newsid = contactlist.getJSONObject(i).optString("dm")
							.toString();
					lrrq = contactlist.getJSONObject(i).optString("lrrq")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 封装基础信息
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("detail", newsdetail);
				map.put("title", newstitle);
				map.put("id", newsid);
				map.put("lrrq", lrrq);
				data.add(map);
			}
			// The empty message only wakes the handler; the rows travel through the shared data
			// field, which the local Bundle named data shadows here.
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.setData(data);
			newsHandler.sendMessage(msg);
		}
	}

	Handler newsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Left before the load finished: there is no activity to show the list in.
			if (getActivity() == null)
				return;
			reflashnewview();
			mListView.onRefreshComplete();
			// More than 20 entries means rows remain for load-more, so false is passed; 20 or
			// fewer, or no list at all, pass true.
			if (contactlist != null && contactlist.length() > 20) {
				mListView.onLoadMoreComplete(false);
			} else {
				mListView.onLoadMoreComplete(true);
			}
		}
	};

	class LoadMoreDataAsynTask extends AsyncTask<Void, Void, Void> {
		// The rows are added to a copy, which onPostExecute puts in place on the main thread.
		private LinkedList<Map> more;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// 暂停1秒，模拟加载动画
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String newsdetail = "";
			String newstitle = "";
			String newsid = "";
			more = new LinkedList<Map>(data);
			// Continues from the last shown index: with minid 19 and 35 entries, i runs from 20
			// and the loop stops after i reaches 34, adding 15 rows.
			int j = minid;
			for (int i = j + 1; i < j + 1 + 20; i++) {
				pos++; // 记录条数
				// Incremented before the read, so minid equals i while the row is built.
				minid++;
				try {
					newsdetail = contactlist.getJSONObject(i)
							.optString("bt").toString();
					newstitle = contactlist.getJSONObject(i).optString("bt")
							.toString();
					newsid = contactlist.getJSONObject(i).optString("dm")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 封装基础信息
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("detail", newsdetail);
				map.put("title", newstitle);
				map.put("id", newsid);
				more.add(map);
				// The row for the last index is added before the loop stops.
				if (minid >= contactlist.length() - 1) {
					break;
				}
				System.out.println(pos);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			data = more;
			adapter.refreshData(data); // 刷新ListView的显示

			// 通知ListView数据更变
			if (minid >= contactlist.length() - 1
					|| contactlist.length() == 0) {// 如果全部加载则不显示更多
				mListView.onLoadMoreComplete(true);
			} else {
				mListView.onLoadMoreComplete(false);
			}
		}
	}

	private AdapterView.OnItemClickListener newsdetaillistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is skipped and the rest are shifted down by one, so list position 1 opens
			// data index 0.
			if (position != 0) {// 屏蔽第一项
				redirectDetailActivity(position - 1);
			}
		}
	};

	/**
	 * Passes the row's id as newsId; any exception, such as a detached fragment, is printed and no
	 * screen opens.
	 */
	private void redirectDetailActivity(int listindex) {
		Intent intent = new Intent();
		try {
			context = getActivity().getApplicationContext();
			intent.setClass(context, NewsDetailActivity.class);
			Bundle bundle = new Bundle();
			String newsId = data.get(listindex).get("id").toString();
			bundle.putString("newsId", newsId);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts entries read by load-more across calls; in this class it is only incremented and
	 * printed.
	 */
	private int pos = 0;

	// 下拉刷新列表
	@Override
	public void OnRefresh() {
		// A new task is created per pull because an AsyncTask instance can be executed only once.
		mRefreshAsynTask = new RefreshDataAsynTask();
		mRefreshAsynTask.execute(null, null, null);
	}

	class RefreshDataAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// 暂停1秒，模拟加载动画
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Fetches from the server, skipping the cache, and waits for it, so onPostExecute hands
			// the adapter the finished list.
			obj = null;
			new GetNewsList().run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// run() also posts to newsHandler, which later rebuilds the adapter over the same
			// data.
			adapter.refreshData(data);
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void OnLoadMore() {
		// Each load-more starts a fresh task, which pages on from the current minid.
		mLoadMoreAsynTask = new LoadMoreDataAsynTask();
		mLoadMoreAsynTask.execute(null, null, null);
	}
}
