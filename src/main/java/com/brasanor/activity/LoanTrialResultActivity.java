/*
 * Shows the fixed loantrialresult layout without a title bar and closes on back; it reads nothing
 * from its intent.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brasanor.hfmisfy.R;

/*
 *计算结果
 */
public class LoanTrialResultActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loantrialresult);
	}
	
	/**
	 * 点击返回事件 退出界面
	 * 
	 * @param v
	 */
	public void back(View v) {
		this.finish();
	}
}
