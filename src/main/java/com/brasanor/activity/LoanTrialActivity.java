/*
 * Backs the loan trial screen: two image buttons flip between two pictures on each tap, and count
 * opens LoanTrialResultActivity. The flags sexImage and houseImage track which picture each button
 * shows; count passes no values on to the result screen.
 */
package com.brasanor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.brasanor.hfmisfy.R;

/*
 *贷款试算
 */
public class LoanTrialActivity extends Activity {
	private Context context;
	/**
	 * sexImage is 1 while the woman image is shown and 0 for man. houseImage is 1 while house_two
	 * is shown and 0 for house_one.
	 */
	int sexImage = 0;
	int houseImage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loantrial);
	}
	
	public void back(View v) {
		this.finish();
	}
	
	public void sex(View v)
	{
		ImageButton ibf=(ImageButton)findViewById(R.id.select_sex);
		// Starting from 0, the first tap shows woman and sets 1, and the next tap shows man and
		// sets 0 again.
		if(sexImage==0){
			ibf.setBackgroundResource(R.drawable.woman);
			sexImage=1;
		}else{
			ibf.setBackgroundResource(R.drawable.man);
			sexImage=0;
		}
	}
	
	public void house(View v)
	{
		ImageButton ibh=(ImageButton)findViewById(R.id.select_house);
		if(houseImage==0){
			ibh.setBackgroundResource(R.drawable.house_two);
			houseImage=1;
		}else{
			ibh.setBackgroundResource(R.drawable.house_one);
			houseImage=0;
		}
	}
	
	public void count(View v)
	{
		Intent intent = new Intent();
		// context is assigned here on each click, not in onCreate.
		context = this;		
		intent.setClass(context, LoanTrialResultActivity.class);
		this.startActivityForResult(intent, 0);
	}
}
