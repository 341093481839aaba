package com.brasanor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one news item, loaded from the server for the "newsId" extra; with only a "name" extra
 * (the About row) it shows that name as the title and the app's name and version.
 */
public class NewsDetailActivity extends Activity {
	private TextView title;
	private WebView content;
	private JSONObject news = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail);
		title = (TextView) findViewById(R.id.textview);
		content = (WebView) findViewById(R.id.webview);
		String newsId = getIntent().getStringExtra("newsId");
		if (newsId == null) {
			title.setText(getIntent().getStringExtra("name"));
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			show(getString(R.string.app_name) + "<br/>版本：" + version);
		} else {
			new Thread(new GetNews(newsId)).start();
		}
	}

	private void show(String html) {
		content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	class GetNews implements Runnable {
		private final String newsId;

		GetNews(String newsId) {
			this.newsId = newsId;
		}

		public void run() {
			HttpClient hc = new HttpClient();
			hc.add("jsonbody", "{array : [{dm:'" + newsId + "' }],transcode : '020402',appid : '"
					+ DataUrlKeys.appid + "'}");
			try {
				JSONArray list = hc.submit(DataUrlKeys.serverurl).asJSONObject().getJSONArray("accInfoList");
				news = list.length() > 0 ? list.getJSONObject(0) : null;
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			newsHandler.sendMessage(new Message());
		}
	}

	Handler newsHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (news == null) {
				title.setText("新闻不存在或加载失败");
				return;
			}
			title.setText(news.optString("bt"));
			show(news.optString("lrrq") + "<br/>" + news.optString("nr"));
		}
	};
}
