/*
 * Shows the repayment records of one loan account for one year. On creation GetLoanList fetches
 * the user's loan accounts on a worker thread, and loanHandler fills the spinner with them.
 * Selecting an account, or tapping search once accounts exist, opens a progress dialog and runs
 * Pmlsmx with the chosen account and the year typed in the box. Pmlsmx stores the summary totals
 * from the first response entry in fields and builds row maps from the remaining entries. It posts
 * those rows to msgHandler, which updates the labels, binds a new MyAdapter and dismisses the
 * dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanor.bean.SpinnerData;
import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RepaymentActivity extends Activity {
	private Spinner spinner;
	private MyAdapter mAdapter;
	private Context context;
	/**
	 * Rows shown by MyAdapter, replaced by each handled query.
	 */
	private List<Map> mDataArrays = new ArrayList<Map>();
	private ListView mListView;
	private TextView total;
	private TextView capital;
	private TextView interest;
	private TextView dinterest;
	private TextView rtotal;
	/**
	 * Spinner entries: the value is the account's hkzh, and the label carries its dkzh.
	 */
	private List<SpinnerData> hyslist = new ArrayList<SpinnerData>();
	private ArrayAdapter<SpinnerData> adapter;
	private ProgressDialog proDialog;
	private EditText paidYear;
	/**
	 * The response array and the summary fields below are written by the Pmlsmx worker and read by
	 * msgHandler after its message arrives.
	 */
	private JSONArray pmlslist = null;
	private int totalnum = 0;
	private String capitals;
	private String interests;
	private String dinterests;
	private String rtotals;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repayment_list);
		context = this;
		initView();
		initData();
	}

	public void initView() {
		mListView = (ListView) findViewById(R.id.repaymentlistview);
		mListView.setDividerHeight(20);
		paidYear = (EditText) findViewById(R.id.rm_paid_year);
		spinner = (Spinner) findViewById(R.id.rmchoose);
		total = (TextView) findViewById(R.id.repayment_total);
		capital = (TextView) findViewById(R.id.repayment_capital_text);
		interest = (TextView) findViewById(R.id.repayment_interest_text);
		dinterest = (TextView) findViewById(R.id.repayment_default_text);
		rtotal = (TextView) findViewById(R.id.repayment_total_text);
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		Date da = new Date(); // 以本机当前年份作为默认查询年份
		int year = da.getYear() + 1900;
		paidYear.setText(String.valueOf(year));
		// Once loanHandler binds a non-empty adapter, the spinner's initial selection also reaches
		// this listener, so the first query runs without a tap.
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
	}

	public void initData() {
		new Thread(new GetLoanList()).start();
	}

	public void back(View v) {
		this.finish();
	}
   
    public void search(View v){
    	// Nothing happens until at least one account has loaded, because Pmlsmx reads the selected
    	// spinner item.
    	if(hyslist.size()!=0){
		proDialog = ProgressDialog.show(this, "数据加载中....", "正在更新列表..请稍后....",
				true, true);
		new Thread(new Pmlsmx()).start();
    	}
    }
    
	class GetLoanList implements Runnable {
		@Override
		public void run() {
         // The customer number is read from the preference key spcode and sent as grzh.
         String customer=PreferencesUtil.getSharedStringData(context,"spcode");
			String validateURL = DataUrlKeys.serverurl;
			// 发送交易码与交易参数
			HttpClient hc = new HttpClient();
			// Asks for transcode 020104 with the customer number and a fixed appid entry.
			hc.add("jsonbody", "{" + "array : [" + "{grzh:'"+customer+"' },"
					+ "{appid:'FUYANG'}],transcode : '020104',appid : '" + DataUrlKeys.appid
					+ "'}");
			try {
				JSONArray contactlist = hc.submit(validateURL).asJSONObject()
						.getJSONArray("accInfoList");
				// Each entry becomes one spinner item; if parsing fails partway, the items already
				// added stay.
				for (int i = 0; i < contactlist.length(); i++) {
					// 封装SpinnerData对象并添加到list中存放
					String dm = contactlist.getJSONObject(i).getString("hkzh")
							.toString();
					String mc = "贷款账号："+contactlist.getJSONObject(i).getString("dkzh")
							.toString();
					SpinnerData c = new SpinnerData(dm, mc);
					hyslist.add(c);
				}
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The message is posted even after a failure, so the spinner is bound to whatever
			// hyslist holds, possibly nothing.
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.setData(data);
			loanHandler.sendMessage(msg);
		}
	}

	Handler loanHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter = new ArrayAdapter<SpinnerData>(context,
					android.R.layout.simple_spinner_item, hyslist);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	};

	class Pmlsmx implements Runnable {
		@Override
		public void run() {
			String sqbh;// 申请编号
			String validateURL;
			// The value stored from hkzh is sent below as dkzh.
			sqbh = ((SpinnerData) spinner.getSelectedItem()).getValue();
			String year=paidYear.getText().toString();
			validateURL = DataUrlKeys.serverurl;
			// Each query starts empty, so a failed one shows nothing of the query before.
			pmlslist = null;
			totalnum = 0;
			capitals = interests = dinterests = rtotals = "";
			// 发送交易码与交易参数
			HttpClient hc = new HttpClient();
			// The year is turned into a range from its 0101 to its 1231 by appending those digits,
			// which is the first and last day of that year as yyyyMMdd.
			hc.add("jsonbody", "{" + "array : [" + "{dkzh:'" + sqbh + "' },"
					+ "{kshkrq:'"+year+"0101'},"
					+ "{jshkrq:'"+year+"1231'},"
					+ "{appid:'FUYANG'}],transcode : '020105',appid : '" + DataUrlKeys.appid
					+ "'}");
			try {
				pmlslist = hc.submit(validateURL).asJSONObject()
						.getJSONArray("accInfoList");
				// Entry 0 holds the totals, so it is not counted: 6 entries give 5. An empty list
				// sets -1, and the read of entry 0 then throws, leaving the totals empty.
				totalnum=pmlslist.length()-1;
				capitals=pmlslist.getJSONObject(0).getString("bj").toString();
				interests=pmlslist.getJSONObject(0).getString("lx").toString();
				dinterests=pmlslist.getJSONObject(0).getString("fx").toString();
				rtotals=pmlslist.getJSONObject(0).getString("hj").toString();
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String date = "";
			String rabstract = "";
			String principal = "";
			String interest = "";
			String dinterest = "";
			String total = "";
			String balance = "";
			String remark = "";
			// Built anew, so each query replaces the previous rows instead of appending to them.
			List<Map> rows = new ArrayList<Map>();
			// Starts at 1 to skip the summary entry; a missing list yields no rows.
			for (int i = 1; pmlslist != null && i < pmlslist.length(); i++) {
				// 封装基础信息
				try {
					date = pmlslist.getJSONObject(i).optString("hkrq")
							.toString();
					rabstract = pmlslist.getJSONObject(i).optString("hklx")
							.toString();
					principal = pmlslist.getJSONObject(i).optString("bj")
							.toString();
					interest = pmlslist.getJSONObject(i).optString("lx")
							.toString();
					dinterest = pmlslist.getJSONObject(i).optString("fx")
							.toString();
					total = pmlslist.getJSONObject(i).optString("hj")
							.toString();
					balance = pmlslist.getJSONObject(i).optString("bjye")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("date", date);
				map.put("rabstract", rabstract);
				map.put("principal", principal);
				map.put("interest", interest);
				map.put("dinterest", dinterest);
				map.put("total", total);
				map.put("balance", balance);
				map.put("remark", remark);
				rows.add(map);
			}

			// The handler puts the rows in place on the main thread.
			Message msg = new Message();
			// Code 1 is used only when no array came back at all; a failure after the array parsed
			// still sends 0 with whatever rows were built.
			msg.what = pmlslist == null ? 1 : 0;
			msg.obj = rows;
			Bundle data = new Bundle();
			msg.setData(data);
			msgHandler.sendMessage(msg);
		}
	}

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(context, "查询失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			// Pmlsmx always sends its row list as obj, so the cast holds for messages from it.
			mDataArrays = (List<Map>) msg.obj;
			total.setText("合计："+totalnum+"笔");
			capital.setText("本金："+capitals);
			interest.setText("利息："+interests);
			dinterest.setText("罚息："+dinterests);
			rtotal.setText("合计："+rtotals);
			mAdapter = new MyAdapter();
			mListView.setAdapter(mAdapter);
			// Closes the dialog opened by whichever call started this query.
			proDialog.dismiss();
		};
	};

	 /**
	  * Every selection opens a progress dialog and starts a new query for the chosen account.
	  */
	 class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			proDialog = ProgressDialog.show(RepaymentActivity.this, "数据加载中....", "正在更新列表..请稍后....",
					true, true);
			new Thread(new Pmlsmx()).start();	
		}

	
		public void onNothingSelected(AdapterView<?> parent) {
			//spinner被放空执行
        }
	 }
	 
	/**
	 * Reads mDataArrays directly, so replacing that field and binding a new adapter is enough to
	 * show new rows.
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

		public void refreshData(List<Map> mData) {
			mDataArrays = mData; // 刷新数据
			notifyDataSetChanged(); // 通知adapter数据发生更改
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated on each call, and filled from the map keys Pmlsmx writes.
			View view = LayoutInflater.from(RepaymentActivity.this).inflate(
					R.layout.repayment_listview_layout, null);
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
			TextView remark = (TextView) view
					.findViewById(R.id.repayment_remark);

			date.setText((mDataArrays.get(position).get("date").toString()));
			rabstract.setText((mDataArrays.get(position).get("rabstract")
					.toString()));
			principal.setText((mDataArrays.get(position).get("principal")
					.toString()));
			interest.setText((mDataArrays.get(position).get("interest")
					.toString()));
			dinterest.setText((mDataArrays.get(position).get("dinterest")
					.toString()));
			total.setText((mDataArrays.get(position).get("total").toString()));
			balance.setText((mDataArrays.get(position).get("balance")
					.toString()));
			remark.setText((mDataArrays.get(position).get("remark").toString()));
			return view;
		}
	}
}
