/*
 * Computes repayment amounts for a loan on a worker thread and shows them next to the inputs.
 * initData reads the amount, method code, month count and rate text from the intent. GetAmounts
 * then posts these to the yhje endpoint and stores the truncated yhbj and yhje. Its message makes
 * mxHandler fill the labels and remove the row that the chosen method does not use.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class RepaymentResultActivity extends Activity {
	private TextView loan, yll, months, capital, monthly;
	private TableRow capitalRow, monthlyRow;
	/**
	 * Shared between threads. The first three and hkfs come from the intent; the worker sets yhbj
	 * and yhje, which stay null if its request fails.
	 */
	private String money, interest, jkys, yhbj, yhje, hkfs;
	private TableLayout table;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repaymentresult);
		initView();
		initData();
	}

	public void initView() {
		loan = (TextView) findViewById(R.id.repayment_result_loan);
		yll = (TextView) findViewById(R.id.repayment_result_yll);
		months = (TextView) findViewById(R.id.repayment_result_months);
		capital = (TextView) findViewById(R.id.repayment_result_capital);
		monthly = (TextView) findViewById(R.id.repayment_result_monthly);
		capitalRow = (TableRow) findViewById(R.id.repayment_result_capital_row);
		monthlyRow = (TableRow) findViewById(R.id.repayment_result_monthly_row);
		table = (TableLayout) findViewById(R.id.repayment_result_table);
	}

	public void initData() {
		// Appends four zeros, so an integer entry such as "25" is sent and shown as "250000".
		money = getIntent().getStringExtra("money")+"0000";
		hkfs = getIntent().getStringExtra("hkfs");
		jkys = getIntent().getStringExtra("jkys");
		interest = getIntent().getStringExtra("interest");

		new Thread(new GetAmounts()).start();
	}

	Handler mxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loan.setText(money);
			yll.setText(interest);
			months.setText(jkys);
			capital.setText(yhbj);
			monthly.setText(yhje);
			// A null amount means the request or parsing failed. The labels are still filled, and
			// the missing amounts show as empty.
			if (yhbj == null || yhje == null) {
				Toast.makeText(RepaymentResultActivity.this, "计算失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
			// Method "02" keeps only the monthly row and "04" only the capital row; any other code
			// keeps both.
			if ("02".equals(hkfs)) {
				table.removeView(capitalRow);
			} else if ("04".equals(hkfs)) {
				table.removeView(monthlyRow);
			}
		}
	};

	public void back(View v) {
		finish();
	}

	class GetAmounts implements Runnable {

		@Override
		public void run() {
			JSONObject obj;
			String validateURL = DataUrlKeys.serverurl + "api/gjj/yhje";
			HttpClient hc = new HttpClient();
			hc.add("jkje", money);
			// The rate added next drops its last character and is divided by 1000, so "3.25‰" is
			// sent as 0.00325.
			hc.add("jkys", jkys);
			// Strip the trailing per-mille sign and convert to a plain rate
			hc.add("yll", String.valueOf(Double.parseDouble(interest.substring(
					0, interest.length() - 1)) / 1000));
			hc.add("hkfs", hkfs);
			try {

				obj = hc.submit(validateURL).asJSONObject();
				// If yhje is missing, yhbj is already set while yhje stays null, and the handler
				// still reports a failure.
				yhbj = obj.getString("yhbj");
				// Both amounts are cut to two decimals by truncation, not rounding, so "1234.5678"
				// becomes "1234.56" and "1234.5" becomes "1234.50".
				yhbj = new BigDecimal(yhbj).setScale(2, RoundingMode.DOWN).toPlainString();
				yhje = obj.getString("yhje");
				yhje = new BigDecimal(yhje).setScale(2, RoundingMode.DOWN).toPlainString();
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Also sent after a failed request; the handler then says so.
			Message message = new Message();
			Bundle bundle = new Bundle();
			message.setData(bundle);
			mxHandler.sendMessage(message);
		}

	}
}
