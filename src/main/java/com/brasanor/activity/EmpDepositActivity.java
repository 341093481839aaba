/*
 * Lists one year of account records for the stored spcode, with a count of entries. onCreate fills
 * the year box with the current year and initData opens a progress dialog and starts
 * GetDepositList; search repeats the same load with whatever year is typed. The worker posts a
 * jsonbody covering the first to last day of that year, turns each accInfoList entry into a map,
 * stores the entry count in totalnum and sends the rows to msgHandler, marking failure with what
 * 1. On the main thread the handler swaps in the rows, sets the total, attaches a new adapter and
 * closes the dialog.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

public class EmpDepositActivity extends Activity {

	private ListView mListView;
	private MyAdapter mAdapter;
    private ProgressDialog proDialog;
    private EditText paidYear;
    private TextView total;
    /**
     * Written by the worker before it sends its message and shown by the handler; it is the number
     * of accInfoList entries, or 0 when the request or parse failed.
     */
    private int totalnum;
    
	private List<Map> mDataArrays = new ArrayList<Map>();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.emp_deposit_list);
        initView();
        initData();
	}
	
	public void initView() {
		
		mListView = (ListView) findViewById(R.id.depositlistview);
		// Divider height is in pixels, not dp.
		mListView.setDividerHeight(20);
		total = (TextView)findViewById(R.id.deposit_total);
		
		paidYear = (EditText)findViewById(R.id.paid_year);
		
        // Date.getYear returns the year minus 1900, so adding 1900 gives the calendar year.
        int year = new Date().getYear() + 1900;
        paidYear.setText(String.valueOf(year));
		
	}
	
    public void initData() {
		
		// Each search opens a new dialog and replaces proDialog; the handler dismisses whichever
		// dialog the field then holds.
		proDialog = ProgressDialog.show(this, "数据加载中....", "正在更新列表..请稍后....",true, true);
		new Thread(new GetDepositList()).start();
		

	}
    
    
	public void back(View v) {
		finish();
	}
    
	
	public void search(View v){
		initData();
		
	}
	

	/**
	 * Runs on the main thread once the worker has built the rows. It puts them in place, sets the
	 * total, attaches a fresh adapter and closes the dialog.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
	                                                                                                                       
			// A failure only adds the toast; the rest still runs, leaving an empty list, a total
			// of 0 and the dialog closed.
			if (msg.what == 1) {
				Toast.makeText(EmpDepositActivity.this, "查询失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			mDataArrays = (List<Map>) msg.obj;
			total.setText("合计：" + totalnum+ "笔");
			mAdapter = new MyAdapter();
			mListView.setAdapter(mAdapter);
			
			proDialog.dismiss();
		}
	};

	class GetDepositList implements Runnable {
		public void run() {
			JSONArray contactlist = null;
            // The request goes to the server base URL itself; everything else travels inside the
            // jsonbody parameter.
            String validateURL = DataUrlKeys.serverurl;
            String spcode = PreferencesUtil.getSharedStringData(EmpDepositActivity.this, "spcode");
            // 转义输入中的引号，避免改变请求体结构
            String year = paidYear.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
            HttpClient hc = new HttpClient();
            // The typed year is glued to 0101 and 1231 to form the start and end of that year, so
            // year YYYY asks for YYYY0101 through YYYY1231.
            hc.add("jsonbody", "{array : [{grzh:'"+spcode+"' },{start:'"+year+"0101'},{end:'"+year+"1231'}],transcode : '020102',appid : '"+DataUrlKeys.appid+"'}" );
			try {
				JSONObject obj = hc.submit(validateURL).asJSONObject();
				 contactlist = obj.getJSONArray("accInfoList");
				
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Counts every array entry, including any whose getJSONObject call fails below, so it
			// can differ from the number of distinct records shown.
			totalnum = contactlist == null ? 0 : contactlist.length();
			
            // Declared outside the loop, so a failed entry repeats the previous entry's values;
            // remark is never assigned and is always "".
            String date =  "";
            String type = "";
            String days = "";
            String income = "";
            String expenditure = "";
            String interest = "";
            String balance = "";
            String remark = "";
            String companyname = "";
			List<Map> rows = new ArrayList<Map>();

			
			for (int i = 0; contactlist != null && i < contactlist.length(); i++) {
				try {
					
					date =  contactlist.getJSONObject(i).optString("qrrq").toString();
		            type = contactlist.getJSONObject(i).optString("cllxmc").toString();
		            days = contactlist.getJSONObject(i).optString("jzny").toString();
		            income = contactlist.getJSONObject(i).optString("sr").toString();
		            expenditure = contactlist.getJSONObject(i).optString("zc").toString();
		            interest = contactlist.getJSONObject(i).optString("lx").toString();
		            balance = contactlist.getJSONObject(i).optString("grzhye").toString();
		            companyname = contactlist.getJSONObject(i).optString("dwmc").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Map map = new HashMap();
				
				map.put("date", date);
				map.put("type", type);
				map.put("days", days);
				map.put("income", income);
				map.put("expenditure", expenditure);
				map.put("interest", interest);
				map.put("balance", balance);
				map.put("remark", remark);
				map.put("companyname", companyname);
				// Every row carries the same fixed label for the date field.
				map.put("rqname", "确认日期：");
				
				rows.add(map);

			}

			Message message = new Message();
			// what is 1 only when no array was obtained; an empty accInfoList gives what 0 with
			// zero rows and no toast.
			message.what = contactlist == null ? 1 : 0;
			message.obj = rows;
			Bundle bundle = new Bundle();
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}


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
			// A fresh row view is inflated on every call; the recycled convertView passed in is
			// discarded.
			convertView = LayoutInflater.from(EmpDepositActivity.this).inflate(R.layout.deposit_listview_item_layout, null);
			
	        TextView date;
	        TextView type;
	        TextView days;
	        TextView income;
	        TextView expenditure;
	        TextView interest;
	        TextView balance;
	        TextView remark;
	        TextView companyname;
	        TextView rqname;
						
			date = (TextView) convertView.findViewById(R.id.deposit_date);
			type = (TextView) convertView.findViewById(R.id.deposit_type);
			days = (TextView) convertView.findViewById(R.id.deposit_days);
			income = (TextView) convertView.findViewById(R.id.deposit_income);
			expenditure = (TextView) convertView.findViewById(R.id.deposit_expenditure);
			interest = (TextView) convertView.findViewById(R.id.deposit_interest);
			balance = (TextView) convertView.findViewById(R.id.deposit_balance);
			remark = (TextView) convertView.findViewById(R.id.deposit_remark);
			companyname = (TextView) convertView.findViewById(R.id.deposit_companyname);
			rqname = (TextView) convertView.findViewById(R.id.rqname);

            // Every key read here is put into each map by the worker, so get never returns null
            // for these rows.
            date.setText(mDataArrays.get(position).get("date").toString());
            type.setText(mDataArrays.get(position).get("type").toString());
            days.setText(mDataArrays.get(position).get("days").toString());
            income.setText(mDataArrays.get(position).get("income").toString());
            expenditure.setText(mDataArrays.get(position).get("expenditure").toString());
            interest.setText(mDataArrays.get(position).get("interest").toString());
            balance.setText(mDataArrays.get(position).get("balance").toString());
            remark.setText(mDataArrays.get(position).get("remark").toString());
            companyname.setText(mDataArrays.get(position).get("companyname").toString());
            rqname.setText(mDataArrays.get(position).get("rqname").toString());

			return convertView;
		}
	}
	
}
