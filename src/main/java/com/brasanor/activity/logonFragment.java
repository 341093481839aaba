package com.brasanor.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.brasanor.hfmisfy.R;
import com.brasanor.support.http.HttpClient;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import org.json.JSONObject;

/**
 * Login page: posts the account and password; on success stores the personal account number as
 * "spcode" and the user's id as "userid", sets "logonflag" to "2" and goes back to the more page.
 */
public class logonFragment extends Fragment implements View.OnClickListener {
	private EditText account, password;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login, null);
		context = getActivity().getApplicationContext();
		account = (EditText) rootView.findViewById(R.id.et_qqNum);
		password = (EditText) rootView.findViewById(R.id.et_qqPwd);
		rootView.findViewById(R.id.btn_login).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		String user = account.getText().toString().trim();
		String pwd = password.getText().toString();
		if ("".equals(user)) {
			Toast.makeText(context, "请输入公积金账号！", Toast.LENGTH_SHORT).show();
		} else if ("".equals(pwd)) {
			Toast.makeText(context, "请输入密码！", Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new LoginThread(user, pwd)).start();
		}
	}

	class LoginThread implements Runnable {
		private final String user, pwd;

		LoginThread(String user, String pwd) {
			this.user = user;
			this.pwd = pwd;
		}

		public void run() {
			Bundle bundle = new Bundle();
			HttpClient hc = new HttpClient();
			hc.add("username", user);
			hc.add("password", pwd);
			try {
				JSONObject obj = hc.submit(DataUrlKeys.serverurl + "api/gjj/login").asJSONObject();
				if ("1".equals(obj.optString("code"))) {
					bundle.putString("grzh", obj.getString("grzh"));
					bundle.putString("userid", obj.optString("userid"));
				} else {
					bundle.putString("msg", obj.optString("msg", "登录失败！"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				bundle.putString("msg", "网络连接失败！");
			}
			Message message = new Message();
			message.setData(bundle);
			loginHandler.sendMessage(message);
		}
	}

	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			String grzh = msg.getData().getString("grzh");
			if (grzh == null) {
				Toast.makeText(context, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
				return;
			}
			PreferencesUtil.setSharedStringData(context, "spcode", grzh);
			PreferencesUtil.setSharedStringData(context, "userid", msg.getData().getString("userid"));
			PreferencesUtil.setSharedStringData(context, "logonflag", "2");
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.main_morecontent, new AboutFragment());
			transaction.commit();
		}
	};
}
