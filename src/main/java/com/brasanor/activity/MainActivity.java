package com.brasanor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.brasanor.hfmisfy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start screen: a grid with an entry for every screen above the fragment container, which
 * shows the news at start.
 */
public class MainActivity extends FragmentActivity {
	private static final String[] NAMES = { "新闻通讯", "个人账户", "缴存明细", "贷款信息", "还款明细",
			"还款计算器", "贷款试算", "贷款额度", "服务网点", "网点地图", "消息", "意见反馈", "更多" };
	private static final Class<?>[] SCREENS = { NewsFragment.class, AccountMessageActivity.class,
			EmpDepositActivity.class, LoanMessageActivity.class, RepaymentActivity.class,
			RepaymentCalculateActivity.class, LoanTrialActivity.class, DkssActivity.class,
			BranchActivity.class, BranchFragment.class, InformationActivity.class, ReplyActivity.class,
			AboutFragment.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_layout);
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (String name : NAMES) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("itemName", name);
			items.add(item);
		}
		GridView grid = (GridView) findViewById(R.id.tool_gridView);
		grid.setAdapter(new SimpleAdapter(this, items, R.layout.grid, new String[] { "itemName" },
				new int[] { R.id.itemName }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Fragment.class.isAssignableFrom(SCREENS[position])) {
					try {
						show((Fragment) SCREENS[position].newInstance());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					startActivity(new Intent(MainActivity.this, SCREENS[position]));
				}
			}
		});
		if (savedInstanceState == null) {
			show(new NewsFragment());
		}
	}

	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.main_morecontent, fragment).commit();
	}

	/** The back button of a page shown inside this screen (branch_list) returns to the news. */
	public void back(View v) {
		show(new NewsFragment());
	}
}
