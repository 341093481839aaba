/*
 * Shows the loan contracts of the stored user and the details of the one picked in the spinner.
 * initData runs initspinner on a worker thread, which posts a request with transcode 020104 and
 * the saved spcode as grzh, keeps the returned accInfoList in contactlist and adds one hyslist
 * entry per loan account. loanHandler then gives the spinner its adapter on the main thread, and a
 * selection makes SpinnerSelectedListener copy the object at that index of contactlist into the
 * text fields. The plan button opens RepaymentPlanActivity with the hkzh now shown.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasanor.bean.SpinnerData;
import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LoanMessageActivity extends Activity {
	private Context context;
	private Spinner spinner;
	private Button plan;
	private TextView code;
	private TextView date;
	private TextView status;
	private TextView money;
	private TextView time;
	private TextView repayment;
	private TextView lending;
	private TextView card;
	private TextView account;
	private TextView rates;
	private TextView methods;
	private TextView principal;
	private TextView empaccount;
	private TextView empname;
	// 合同顺序dm mc 集合
	private List<SpinnerData> hyslist = new ArrayList<SpinnerData>();
	private ArrayAdapter<SpinnerData> adapter;
	/**
	 * Result of the pmlshtinfo request; mxHandler reads only its object at index 0.
	 */
	private JSONArray pmlslist = null;
	/**
	 * Contract objects in the same order as hyslist, so one spinner position indexes both.
	 */
	JSONArray contactlist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loanmessage);
		// Kept so the worker thread and handlers can reach the activity as a Context.
		this.context = this;
		initView();
		initData();
	}

	/**
	 * 资源绑定、控件初始化
	 */
	public void initView() {
		spinner = (Spinner) findViewById(R.id.loanchoose);
		code = (TextView) findViewById(R.id.loan_message_code);
		date = (TextView) findViewById(R.id.loan_message_date);
		status = (TextView) findViewById(R.id.loan_message_status);
		money = (TextView) findViewById(R.id.loan_message_money);
		time = (TextView) findViewById(R.id.loan_message_time);
		repayment = (TextView) findViewById(R.id.loan_message_repayment);
		lending = (TextView) findViewById(R.id.loan_message_lending);
		card = (TextView) findViewById(R.id.loan_message_card);
		account = (TextView) findViewById(R.id.loan_message_account);
		rates = (TextView) findViewById(R.id.loan_message_rates);
		methods = (TextView) findViewById(R.id.loan_message_methods);
		principal = (TextView) findViewById(R.id.loan_message_principal);
		empaccount = (TextView) findViewById(R.id.loan_message_empaccount);
		empname = (TextView) findViewById(R.id.emp_message_empname);
		plan = (Button) findViewById(R.id.loan_plan);

		// The listener has nothing to show until loanHandler gives the spinner an adapter built
		// from hyslist.
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
	}

	/**
	 * 数据初始化
	 */
	public void initData() {
		// 新建一个线程 取网络数据
		new Thread(new initspinner()).start();
	}

	/**
	 * 点击返回事件 退出界面
	 * 
	 * @param v
	 */
	public void back(View v) {
		this.finish();
	}

	/**
	 * plan 点击查看还款计划
	 * 
	 * @param view
	 */
	public void plan(View view) {
		// The hkzh of the contract currently shown, passed on to RepaymentPlanActivity under the
		// key "hkzh".
		String hkzh = (String) account.getText();

		// 生成页面跳转
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 添加传递数据
		bundle.putString("hkzh", hkzh);

		intent.putExtras(bundle);
		intent.setClass(context, RepaymentPlanActivity.class);
		// Request code 0; the plan screen receives only the hkzh extra.
		this.startActivityForResult(intent, 0);
	}

	/**
	 * 处理合约信息
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Writes the selected position to standard output.
			System.out.println(position);

			// getJSONObject throws JSONException for an index outside contactlist; the catch below
			// then leaves the remaining fields unchanged.
			try {
				// A missing key shows its field empty, so no field keeps the previous contract's
				// value.
				code.setText(contactlist.getJSONObject(position)
						.optString("sqbh").toString());
				date.setText(contactlist.getJSONObject(position)
						.optString("fdrq").toString());
				status.setText(contactlist.getJSONObject(position)
						.optString("htstatus").toString());
				// Spaces are stripped only from the amount strings jkje, yhje and dkye.
				money.setText(contactlist.getJSONObject(position)
						.optString("jkje").toString().replace(" ", ""));
				// The 年 suffix is added to jkqx, so an empty value shows as 年 alone.
				time.setText(contactlist.getJSONObject(position)
						.optString("jkqx").toString()
						+ "年");
				repayment.setText(contactlist.getJSONObject(position)
						.optString("yhje").toString().replace(" ", ""));
				// The lending date shows fdrq, the same key the date field uses above.
				lending.setText(contactlist.getJSONObject(position)
						.optString("fdrq").toString());
				// Always cleared; no key of the contract feeds the card field.
				card.setText("");
				account.setText(contactlist.getJSONObject(position)
						.optString("hkzh").toString());
				rates.setText(contactlist.getJSONObject(position)
						.optString("dklv").toString());
				methods.setText(contactlist.getJSONObject(position)
						.optString("hkfs").toString());
				principal.setText(contactlist.getJSONObject(position)
						.optString("dkye").toString().replace(" ", ""));
				empaccount.setText(contactlist.getJSONObject(position)
						.optString("grzh").toString());
				empname.setText(contactlist.getJSONObject(position)
						.optString("xm").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * 初始化列表
	 */
	class initspinner implements Runnable {

		@Override
		public void run() {
			// The spcode saved in shared preferences is the grzh sent to the server.
			String Sgrzh = PreferencesUtil.getSharedStringData(context, "spcode");
			String validateURL = DataUrlKeys.serverurl;
			HttpClient hc = new HttpClient();
			// jsonbody is a hand-built string with unquoted keys and single-quoted values; Sgrzh
			// is placed inside the grzh quotes.
			hc.add("jsonbody", "{array : [{grzh:'" + Sgrzh
					+ "' },{appid:'YOUR_APP_ID'}],transcode : '020104',appid : '"
					+ DataUrlKeys.appid + "'}");
			try {
				// A missing accInfoList key throws JSONException, so contactlist keeps its old
				// value and hyslist gets no entries.
				contactlist = hc.submit(validateURL).asJSONObject()
						.getJSONArray("accInfoList");
				// Both dm and mc come from dkzh, mc with a prefix; e.g. dkzh 123 gives mc
				// 贷款账号：123. A getString failure mid-loop keeps the entries added before it.
				for (int i = 0; i < contactlist.length(); i++) {
					String dm = contactlist.getJSONObject(i).getString("dkzh")
							.toString();
					String mc = "贷款账号："
							+ contactlist.getJSONObject(i).getString("dkzh")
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
			// Sent after failures too, so the handler still sets an adapter, possibly over an
			// empty list.
			Message message = new Message();
			Bundle bundle = new Bundle();
			message.setData(bundle);
			loanHandler.sendMessage(message);
		}
	}

	/**
	 * Handler 合同信息Handler
	 */
	Handler loanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理适配器 给主界面赋值
			adapter = new ArrayAdapter<SpinnerData>(context, android.R.layout.simple_spinner_item, hyslist);
			// 设置下拉列表的风格
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// ArrayAdapter shows each SpinnerData through its toString in both the closed and the
			// dropdown view.
			spinner.setAdapter(adapter);
			// The plan button is shown only when at least one contract was loaded; otherwise it
			// stays as the layout set it.
			if (hyslist.size() > 0) {
				 plan.setVisibility(View.VISIBLE);
			}
		};
	};

	/**
	 * 取借款明细 数据 (废弃)
	 */
	class Pmlsmx implements Runnable {

		@Override
		public void run() {
			// The selected item's getValue is the sqbh sent with the request.
			String Sqbh = ((SpinnerData) spinner.getSelectedItem()).getValue();
			String validateURL = DataUrlKeys.serverurl + "api/gjj/pmlshtinfo";
			HttpClient hc = new HttpClient();
			hc.add("sqbh", Sqbh);

			try {
				// The message is sent only when the request succeeds; on failure mxHandler is not
				// called and the fields keep their values.
				pmlslist = hc.submit(validateURL).asJSONArray();

				Message message = new Message();
				Bundle bundle = new Bundle();
				message.setData(bundle);
				mxHandler.sendMessage(message);
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handler 借款明细Handler (废弃)
	 */
	Handler mxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理适配器 给主界面梓昂表格赋值
			try {
				// Only the first object fills the fields, using upper-case keys; getString throws
				// JSONException on a missing key, which skips every field after it.
				code.setText(pmlslist.getJSONObject(0).getString("SQBH")
						.toString());
				date.setText(pmlslist.getJSONObject(0).getString("SQRQ")
						.toString());
				status.setText(pmlslist.getJSONObject(0).getString("STATUS")
						.toString());
				money.setText(pmlslist.getJSONObject(0).getString("JKJE")
						.toString());
				time.setText(pmlslist.getJSONObject(0).getString("JKQX")
						.toString());
				repayment.setText(pmlslist.getJSONObject(0).getString("YHJE")
						.toString());
				lending.setText(pmlslist.getJSONObject(0).getString("FDRQ")
						.toString());
				card.setText(pmlslist.getJSONObject(0).getString("XYKH")
						.toString());
				account.setText(pmlslist.getJSONObject(0).getString("HKZH")
						.toString());
				rates.setText(pmlslist.getJSONObject(0).getString("JKYLL")
						.toString());
				methods.setText(pmlslist.getJSONObject(0).getString("HKFS")
						.toString());
				principal.setText(pmlslist.getJSONObject(0).getString("BJYE")
						.toString());
				empaccount.setText(pmlslist.getJSONObject(0)
						.getString("SPACCOUNT").toString());
				empname.setText(pmlslist.getJSONObject(0).getString("SPNAME")
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
}
