/*
 * Collects a feedback form and posts it to the reply endpoint. The submit button sends a message
 * to mxHandler, which checks the four fields on the main thread and shows a toast at the first
 * problem. Each value that passes is kept in a matching string field. When all four pass,
 * PostReply sends them, and its result message tells clearHandler whether to empty the form.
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
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.support.http.HttpException;
import com.brasanor.support.http.ResponseException;
import com.brasanor.utils.DataUrlKeys;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyActivity extends Activity {
	private EditText name, email, mobile, message;
	/**
	 * Captured on the main thread before PostReply starts; the worker thread reads the values from
	 * here.
	 */
	private String sname, semail, smobile, smessage;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply);
		context = ReplyActivity.this;
		initView();
	}

	public void initView() {
		name = (EditText) findViewById(R.id.reply_name);
		email = (EditText) findViewById(R.id.reply_email);
		mobile = (EditText) findViewById(R.id.reply_mobile);
		message = (EditText) findViewById(R.id.reply_message);
	}

	public void initData() {
		// Validation goes through mxHandler, so it runs on the main thread after the current click
		// callback has returned.
		Message message = new Message();
		Bundle bundle = new Bundle();
		message.setData(bundle);
		mxHandler.sendMessage(message);
	}

	public void back(View v) {
		finish();
	}

	public void submit(View v) {
		initData();
	}

	Handler mxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sname = name.getText().toString();
			// Checks run in the order name, email, mobile, message and stop at the first failure,
			// so later fields are neither read nor reported.
			if ("".equals(sname)) {
				Toast.makeText(context, "请输入姓名！", Toast.LENGTH_SHORT).show();
			} else {
				semail = email.getText().toString();
				if ("".equals(semail)) {
					Toast.makeText(context, "请输入邮箱！", Toast.LENGTH_SHORT).show();
				} else {
					Pattern pattern = Pattern
							.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
					Matcher matcher = pattern.matcher(semail);
					if (matcher.matches()) {
						smobile = mobile.getText().toString();
						if ("".equals(smobile)) {
							Toast.makeText(context, "请输入手机号码！",
									Toast.LENGTH_SHORT).show();
						} else {
							// Eleven digits: a 1, then 3, 4, 5 or 8, then nine more, as in
							// "13812345678".
							pattern = Pattern
									.compile("^[1][3458][0-9]\\d{8}$");
							if (pattern.matcher(smobile).matches()) {
								smessage = message.getText().toString();
								if ("".equals(smessage)) {
									Toast.makeText(context, "请输入反馈意见！",
											Toast.LENGTH_SHORT).show();
								} else {
									new Thread(new PostReply()).start();
								}
							} else {
								Toast.makeText(context, "手机号码不正确！",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(context, "邮箱格式不正确！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	};

	/**
	 * Runs on the main thread after the post, emptying all four fields; a failed post keeps them.
	 */
	Handler clearHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(context, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Clearing the fields does not trigger validation, because only submit sends a message
			// to mxHandler.
			name.setText("");
			email.setText("");
			mobile.setText("");
			message.setText("");
			Toast.makeText(context, "提交成功！", Toast.LENGTH_SHORT).show();
		}
	};

	class PostReply implements Runnable {
		public void run() {
			String validateURL = DataUrlKeys.serverurl + "api/gjj/reply";
			HttpClient hc = new HttpClient();
			hc.add("username", sname);
			hc.add("email", semail);
			hc.add("mobile", smobile);
			hc.add("content", smessage);
			// what stays 0 on success, and clearHandler takes 0 as the signal to clear the form.
			Message message = new Message();
			try {
				// The parsed array is discarded; only whether an exception is thrown matters here.
				hc.submit(validateURL).asJSONArray();
			} catch (ResponseException e) {
				e.printStackTrace();
				message.what = 1;
			} catch (HttpException e) {
				e.printStackTrace();
				message.what = 1;
			}

			// Also sent after a failed request, marked so that the form is kept.
			Bundle bundle = new Bundle();
			message.setData(bundle);
			clearHandler.sendMessage(message);
		}

	}
}
