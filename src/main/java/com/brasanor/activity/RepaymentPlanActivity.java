/*
 * Shows a repayment plan as a list. onCreate opens a progress dialog and starts a worker thread
 * that posts the intent's hkzh value to the replyplan endpoint and stores the returned JSON array
 * in pmlslist. The worker then messages loanHandler on the main thread, which builds the adapter
 * and closes the dialog. The adapter turns each array element into one list row.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class RepaymentPlanActivity extends Activity {
	private ListView mListView;
	private MyAdapter mAdapter;
	private Context context;
	private ProgressDialog proDialog;
	/**
	 * Holds one JSON object per plan row. The worker thread writes it before messaging
	 * loanHandler, and the adapter is only created after that message, so it stays null when the
	 * request fails.
	 */
	private JSONArray pmlslist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repaymentplan);
		initView();
		initData();
	}

	public void initView() {
		context = this;
		mListView = (ListView) findViewById(R.id.planlistview);
	}

	public void initData() {
		// The two true flags make the dialog indeterminate and cancelable; loanHandler dismisses
		// it once the worker reports back.
		proDialog = ProgressDialog.show(this, "数据加载中....", "正在更新列表..请稍后....",
				true, true);
		new Thread(new GetPlan()).start();
	}

	Handler loanHandler = new Handler() {
		// The message carries nothing; its arrival only means the request has finished, whether or
		// not pmlslist was filled.
		public void handleMessage(Message message) {
			mAdapter = new MyAdapter(); // 显示列表
			mListView.setAdapter(mAdapter);
			proDialog.dismiss();
		};
	};

	public void back(View v) {
		finish();
	}

	class GetPlan implements Runnable {
		@Override
		public void run() {
			// Reads the account number from the intent that opened this screen and sends it as the
			// hkzh parameter.
			String hkzh = getIntent().getStringExtra("hkzh");
			String validateURL = DataUrlKeys.serverurl + "api/gjj/replyplan";
			HttpClient hc = new HttpClient();
			hc.add("hkzh", hkzh);
			try {
				pmlslist = hc.submit(validateURL).asJSONArray();
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
			// Sent after success and after either caught failure, so the dialog is closed in both
			// cases.
			Message message = new Message();
			Bundle bundle = new Bundle();
			message.setData(bundle);
			loanHandler.sendMessage(message);
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The plan stays null when the request failed
			return pmlslist == null ? 0 : pmlslist.length();
		}

		@Override
		public Object getItem(int position) {
			Object item;
			try {
				// Returns null instead of throwing when position lies outside the array.
				item = pmlslist.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
				item = null;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call and fills it from element position. A missing key
		 * throws, which stops filling at that field and leaves the later views empty.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 页面布局转换成View对象:
			View view = LayoutInflater.from(RepaymentPlanActivity.this)
					.inflate(R.layout.plan_listview_layout, null);
			// 获得控件:
			TextView date = (TextView) view.findViewById(R.id.repayment_date);
			TextView rabstract = (TextView) view
					.findViewById(R.id.repayment_abstract);
			TextView principal = (TextView) view
					.findViewById(R.id.repayment_principal);
			TextView interest = (TextView) view
					.findViewById(R.id.repayment_interest);
			TextView dinterest = (TextView) view
					.findViewById(R.id.repayment_default_interest);
			TextView total = (TextView) view.findViewById(R.id.repayment_total);
			TextView balance = (TextView) view
					.findViewById(R.id.repayment_balance);
			// Two decimals with thousands grouping, so 1234.5 becomes "1,234.50"; the second
			// pattern keeps six decimals for the rate.
			DecimalFormat df = new DecimalFormat("###,###,###.00");
			DecimalFormat dfll = new DecimalFormat("###,###,###.000000");
			// 给控件设置值：
			try {
				date.setText(pmlslist.getJSONObject(position).getString("YM"));
				rabstract.setText(pmlslist.getJSONObject(position).getString(
						"RQ"));// RQ
				Double yll = Double.parseDouble(pmlslist.getJSONObject(position).getString(
						"YLL"));// YLL
				// The YLL rate gets six decimals and a per-mille sign, so 3.25 becomes
				// "3.250000‰".
				principal.setText(dfll.format(yll)+"‰");
				Double bj = Double.parseDouble(pmlslist.getJSONObject(position).getString(
						"BJ"));// BJ
				interest.setText(df.format(bj));
				Double lx = Double.parseDouble(pmlslist.getJSONObject(position).getString("LX"));// LX
				dinterest.setText(df.format(lx));
				// The total is BJ plus LX, so 800 and 200.5 give "1,000.50".
				Double hj = bj + lx;
				total.setText(df.format(hj));
				// YE is shown as sent, with no formatting.
				balance.setText(pmlslist.getJSONObject(position).getString("YE"));// YE
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 返回View对象:
			return view;
		}
	}

}
