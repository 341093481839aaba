/*
 * Shows one account's details, using the account id stored under the "spcode" preference. onCreate
 * binds the text views and then starts GetAccount on a worker thread. GetAccount posts a JSON
 * request body to the server and keeps the response's accInfoList array in contactlist. It signals
 * mxHandler only when the request and the parsing succeed, and mxHandler fills the views from the
 * array's first element. On failure the views keep their layout defaults.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMessageActivity extends Activity {
	private Context context;
	/**
	 * Written by the GetAccount worker before it sends the message, so mxHandler sees it filled.
	 */
	private JSONArray contactlist = null;
	private TextView code,designation,account,name,id,phone,mobile,address,payment,balance,days,salary,scale,status,cardno;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FEATURE_NO_TITLE must be requested before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.accountmessage);
		context = this;
		initView();
		initData();
	}
	 public void initView() {
		 code = (TextView) findViewById(R.id.emp_message_code);
		 designation = (TextView) findViewById(R.id.emp_message_designation);
		 account = (TextView) findViewById(R.id.emp_message_account);
		 name = (TextView) findViewById(R.id.emp_message_name);
		 id = (TextView) findViewById(R.id.emp_message_id);
		 phone = (TextView) findViewById(R.id.emp_message_phone);
		 mobile = (TextView) findViewById(R.id.emp_message_mobile);
		 address = (TextView) findViewById(R.id.emp_message_address);
		 payment = (TextView) findViewById(R.id.gjj_message_payment);
		 balance = (TextView) findViewById(R.id.gjj_message_balance);
		 days = (TextView) findViewById(R.id.gjj_message_days);
		 salary = (TextView) findViewById(R.id.gjj_message_salary);
		 scale = (TextView) findViewById(R.id.gjj_message_scale);
		 status = (TextView) findViewById(R.id.gjj_message_status);
		 cardno = (TextView) findViewById(R.id.emp_message_cardno);

	    }
	public void initData(){
		new Thread(new GetAccount()).start();
	}
	Handler mxHandler = new Handler() {       
        public void handleMessage(Message msg) {
        try {
        	// Every view reads element 0 of accInfoList; any further elements are ignored.
        	code.setText(contactlist.getJSONObject(0).getString("dwzh").toString());
        	designation.setText(contactlist.getJSONObject(0).getString("dwmc").toString());
        	account.setText(contactlist.getJSONObject(0).getString("grzh").toString());
        	name.setText(contactlist.getJSONObject(0).getString("xingming").toString());
        	id.setText(contactlist.getJSONObject(0).getString("zjhm").toString());
        	// Phone and mobile turn the literal text "null" into an empty field; the other fields
        	// show whatever string the server sent.
        	phone.setText(contactlist.getJSONObject(0).getString("lxdh").toString().equals("null")?"":contactlist.getJSONObject(0).getString("lxdh").toString());
        	mobile.setText(contactlist.getJSONObject(0).getString("sjhm").toString().equals("null")?"":contactlist.getJSONObject(0).getString("sjhm").toString());
        	address.setText(contactlist.getJSONObject(0).getString("lxdz").toString());
        	// Amounts get a "元" suffix, and the ratio field gets a "%" suffix.
        	payment.setText(contactlist.getJSONObject(0).getString("yjce").toString() + "元");
        	balance.setText(contactlist.getJSONObject(0).getString("grzhye").toString() + "元");
        	days.setText(contactlist.getJSONObject(0).getString("jzny").toString());
        	salary.setText(contactlist.getJSONObject(0).getString("grjcjs").toString() + "元");
        	scale.setText(contactlist.getJSONObject(0).getString("dwbl").toString() + "%");
        	status.setText(contactlist.getJSONObject(0).getString("grzhztmc").toString());
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
        }
    };
    class GetAccount  implements Runnable {
		public void run() {
			String spcode = PreferencesUtil.getSharedStringData(context, "spcode");
			String validateURL = DataUrlKeys.serverurl;			
			HttpClient hc = new HttpClient();
			// The body is built by string concatenation with spcode in single quotes, for example
			// {array : [{grzh:'123' }],transcode : '020101',appid : '…'} when spcode is 123.
			hc.add("jsonbody", "{array : [" + "{grzh:'" + spcode + "' }],transcode : '020101',appid : '" + DataUrlKeys.appid + "'}");
			try {
				JSONObject obj = hc.submit(validateURL).asJSONObject();
				contactlist = obj.getJSONArray("accInfoList");
				Message message = new Message();          
				Bundle bundle = new Bundle();
				message.setData(bundle);	
				// Sent only after the array is stored, so the handler never runs after a failed
				// request.
				mxHandler.sendMessage(message);	
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
	  }
	  }
	 /**
	  * Finishes this activity, returning to the previous screen.
	  */
	 public void back(View v){
		 this.finish();
	 }
}
