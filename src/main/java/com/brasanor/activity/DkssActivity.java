/*
 * Loan estimate form: collects a total house price, a type choice and optional spouse details,
 * sends them to the server and shows the returned amount and term. initView binds the widgets and
 * shows the spouse section only while yes is checked. count starts a GetEstimate worker, which
 * checks the inputs, reports missing ones through tip, builds an XML body and posts it as ic_xml.
 * The worker stores the reply in the shared obj field and signals mxHandler, which writes je and
 * qx on the main thread or reports a failure; clear resets the form.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class DkssActivity extends Activity {
	
	private LinearLayout dkss_poxx;
	private EditText dkss_poyear,dkss_poyje,dkss_pojjbl,dkss_zfj;
	private TextView dkss_dkje,dkss_dkqx;
	private RadioButton chooseone,choosetwo,choosethree;
	private RadioGroup dkss_date;
	private RadioButton yes,no;
	
	private Context context;
	/**
	 * Written by the GetEstimate worker and read by mxHandler; the worker assigns it before
	 * sending the message, so the handler sees the reply of the run that signalled it.
	 */
	private JSONObject obj = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dkss);
		// The activity itself serves as the context for toasts, both from tip and from mxHandler.
		context=this;
		initView();
	}
	
	public void initView(){
		dkss_poxx=(LinearLayout) findViewById(R.id.dkss_poxx);
		dkss_date=(RadioGroup) findViewById(R.id.dkss_date);
		chooseone=(RadioButton) findViewById(R.id.chooseone);
		choosetwo=(RadioButton)  findViewById(R.id.choosetwo);
		choosethree=(RadioButton) findViewById(R.id.choosethree);
		yes=(RadioButton) findViewById(R.id.dkss_yes);
		no=(RadioButton)  findViewById(R.id.dkss_no);
		dkss_zfj=(EditText) findViewById(R.id.dkss_zfj);
		dkss_poyear=(EditText) findViewById(R.id.dkss_poyear);
		dkss_poyje=(EditText) findViewById(R.id.dkss_poyje);
		dkss_pojjbl=(EditText) findViewById(R.id.dkss_pojjbl);
		dkss_dkje=(TextView) findViewById(R.id.dkss_dkje);
		dkss_dkqx=(TextView) findViewById(R.id.dkss_dkqx);
	
        //监听
        dkss_date.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){ 
        	
            // 重写onCheckedChanged方法，当选择按钮改变时触发 
            public void onCheckedChanged(RadioGroup group, int checkedId) { 
                // Reads yes directly rather than checkedId, so the spouse section follows yes
                // whenever the checked button in this group changes.
                if(yes.isChecked()){
                	dkss_poxx.setVisibility(View.VISIBLE);
                }else{
                	dkss_poxx.setVisibility(View.GONE);
                }
            }
        });
	}
	
	public void back(View v) {
		finish();
	}
	
	public void count(View v) {
		// Each tap starts its own worker, and each one reports separately through mxHandler.
		new Thread(new GetEstimate()).start();
	}
	 
	public void clear(View v) {
		dkss_zfj.setText("");
		dkss_poyear.setText("");
		dkss_poyje.setText("");
		dkss_pojjbl.setText("");
		dkss_dkje.setText("");
		dkss_dkqx.setText("");
		// Restores the defaults: yes checked and the first type choice.
		yes.setChecked(true);
		chooseone.setChecked(true);
	}
	
	// Shows a check's message on the main thread, since the worker has no Looper of its own.
	private void tip(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// 转义输入中的XML特殊字符
	private static String escapeXml(String s) {
		// & is replaced first so the ampersands added by the later replacements are not escaped
		// again: "<" ends as "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	class GetEstimate implements Runnable {
		public void run() {

			String fj=dkss_zfj.getText().toString();
			String txnf02=dkss_poyear.getText().toString();
			String poyje=dkss_poyje.getText().toString();
			String pojjbl=dkss_pojjbl.getText().toString();
			// Checks run in order, total price first, then the three spouse fields only when yes
			// is checked; the first empty one shows its tip and ends the run with no request sent.
			if("".equals(fj)){
				tip("请输入总房价！");
				return;
			}
			String polxjc="";
			if(yes.isChecked()){
				if("".equals(txnf02)){
					tip("请输入配偶退休年份！");
					return;
				}else if("".equals(poyje)){
					tip("请输入配偶月缴额！");
					return;
				}else if("".equals(pojjbl)){
					tip("请输入配偶缴交比例！");
					return;
				}
				polxjc="1";
			}else if(no.isChecked()){
				// If neither yes nor no is checked, polxjc stays "" and goes out as an empty
				// element.
				polxjc="0";
			}
			String zflx="";
			// The type radios map to codes: chooseone to "02", choosetwo to "01", choosethree to
			// "05"; with none checked zflx stays "".
			if(chooseone.isChecked()){
				zflx="02";
			}else if(choosetwo.isChecked()){
				zflx="01";
			}else if(choosethree.isChecked()){
				zflx="05";
			}
						
			String validateURL = DataUrlKeys.serverurl + "api/gjj/dkss";
			// Only the typed fields are escaped, since zflx and polxjc come from fixed codes.
			// Example: price 100 with chooseone and no gives
			// <ywsj><zflx>02</zflx><fj>100</fj><spcode></spcode><polxjc>0</polxjc></ywsj>.
			String xml="<ywsj><zflx>"+zflx+"</zflx><fj>"+escapeXml(fj)+"</fj><spcode></spcode><polxjc>"+polxjc+"</polxjc>";
			if(yes.isChecked()){
				xml+="<ponl>"+escapeXml(txnf02)+"</ponl><poyje>"+escapeXml(poyje)+"</poyje><pojjbl>"+escapeXml(pojjbl)+"</pojjbl>";
			}
			xml+="</ywsj>";
			HttpClient hc = new HttpClient();
			hc.add("ic_xml", xml);

			// obj is shared with mxHandler. If the request fails, obj stays null.
			obj = null;
			try {
				obj = hc.submit(validateURL).asJSONObject();
									
			} catch (ResponseException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			}

			Message message = new Message();
			Bundle bundle = new Bundle();
			message.setData(bundle);
			mxHandler.sendMessage(message);
		}
	}
	
	Handler mxHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A failed request clears the last result and says so.
			if (obj == null) {
				dkss_dkje.setText("");
				dkss_dkqx.setText("");
				Toast.makeText(context, "计算失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// If je parses but qx is missing, getInt throws after the amount is already shown,
				// and dkss_dkqx keeps its earlier text.
				dkss_dkje.setText(String.valueOf(obj.getDouble("je")));
				dkss_dkqx.setText(String.valueOf(obj.getInt("qx")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
}
