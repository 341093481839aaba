package com.brasanor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects an amount, a term in years and a repayment method. It fetches the monthly rate for that
 * term in the background and passes everything to RepaymentResultActivity.
 */
public class RepaymentCalculateActivity extends Activity {
	private TextView yll;
	private RadioButton chooseone, choosetwo;
	private Context context;
	private EditText money, date;
	/**
	 * Rate text shown in yll and forwarded to the result screen. It is null while the newest
	 * lookup has not answered, and after it failed.
	 */
	private String interest = null;
	/** Counts the lookups started; only the newest one's answer is kept. */
	private int lookups = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repaymentcalculate);
		context = RepaymentCalculateActivity.this;
		initView();
		initData();
	}

	public void initView() {
		yll = (TextView) findViewById(R.id.month_interest);
		chooseone = (RadioButton) findViewById(R.id.chooseone);
		choosetwo = (RadioButton) findViewById(R.id.choosetwo);
		money = (EditText) findViewById(R.id.repayment_main_money);
		date = (EditText) findViewById(R.id.repayment_main_date);
		// Every edit to the term starts a new lookup thread and drops the rate of the old term.
		date.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Refresh the monthly rate whenever the loan term changes
				interest = null;
				yll.setText("");
				new Thread(new GetRate()).start();
			}
		});
	}

	public void initData() {
		new Thread(new GetRate()).start();
	}

	Handler mxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An answer for a term that has since been edited is dropped.
			if (msg.arg1 == lookups) {
				interest = (String) msg.obj;
				yll.setText(interest);
			}
		}
	};

	public void back(View v) {
		finish();
	}

	public void count(View v) {
		String money = this.money.getText().toString();
		if ("".equals(money)) {
			Toast.makeText(context, "请输入贷款金额！", Toast.LENGTH_SHORT).show();
		} else {
			// Defaults to "02"; it becomes "04" only when choosetwo is checked.
			String hkfs = "02";
			if (choosetwo.isChecked()) {
				hkfs = "04";
			} else if (chooseone.isChecked()) {
				hkfs = "02";
			}
			String date = this.date.getText().toString();
			if ("".equals(date)) {
				Toast.makeText(context, "请输入贷款期限！", Toast.LENGTH_SHORT).show();
			} else {
				// The term is entered in years and sent in months, so 25 years gives 300. The
				// accepted range of 12 to 360 months matches 1 to 30 years.
				int jkys = Integer.parseInt(date)*12;
				if (jkys > 0 && jkys<=360 && interest == null) {
					Toast.makeText(context, "未取得月利率，请稍后重试！", Toast.LENGTH_SHORT).show();
				} else if (jkys > 0 && jkys<=360) {
					Intent intent = new Intent();
					// Bundle对象:
					Bundle bundle = new Bundle();
					bundle.putString("money", money);
					bundle.putString("hkfs", hkfs);
					bundle.putString("jkys", String.valueOf(jkys));
					// Forwards the rate that the newest lookup gave for this term.
					bundle.putString("interest", interest);
					intent.putExtras(bundle);
					intent.setClass(context, RepaymentResultActivity.class);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(context, "输入的贷款期限必须在1-30年！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and only acts on terms of 1 to 30 years. mxHandler then shows the
	 * rate on the main thread.
	 */
	class GetRate implements Runnable {
		// Numbered on the main thread, where the lookup is started.
		private final int lookup = ++lookups;

		public void run() {
			if (date.getText() != null
					&& !"".equals(date.getText().toString())) {
				int years = Integer.parseInt(date.getText().toString());
				if (years > 0 && years <= 30) {
					int jkqx = years * 12;
					JSONObject obj;
					String rate = null;
					// fdrq is today as yyyyMMdd, and hkym is its first six characters, yyyyMM.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					Date date = new Date();
					String fdrq = sdf.format(date);
					String hkym = fdrq.substring(0, 6);
					String fwts = "1";
					String validateURL = DataUrlKeys.serverurl + "api/gjj/yll";
					HttpClient hc = new HttpClient();
					hc.add("jkqx", String.valueOf(jkqx));
					hc.add("fdrq", fdrq);
					hc.add("hkym", hkym);
					hc.add("fwts", fwts);
					try {

						obj = hc.submit(validateURL).asJSONObject();
						// Keeps at most the first eight characters of the returned rate and adds a
						// per-mille sign. The result screen strips that sign off again.
						String value = obj.getString("yll");
						rate = value.substring(0, Math.min(8, value.length())) + "‰";

					} catch (ResponseException e) {
						e.printStackTrace();
					} catch (HttpException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Sent even when the request failed, so the label is then left empty.
					Message message = new Message();
					message.arg1 = lookup;
					message.obj = rate;
					Bundle bundle = new Bundle();
					message.setData(bundle);
					mxHandler.sendMessage(message);
				}
			}
		}
	}
}
