/*
 * Robolectric tests of the branch, message and feedback screens opened from MainActivity's tool
 * grid. open starts the test server, builds MainActivity, taps a grid position, checks that the
 * started intent targets the expected class, and builds that activity. The branch fragment test
 * instead taps position 9 and works inside main itself. Each test waits for the screen's
 * background load, then drives rows, buttons or the form. Three tests point DataUrlKeys.serverurl
 * at an unreachable address to check how a failed request is shown.
 */
package com.brasanor.activity;

import static com.brasanor.TestSupport.waitFor;
import static com.brasanor.TestSupport.waitPosted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.brasanor.TestSupport;
import com.brasanor.hfmisfy.R;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BranchAndMessageJobsTest {
	/**
	 * Holds the current test's MainActivity; the branch fragment test reads fragments and views
	 * from it after each navigation step.
	 */
	private MainActivity main;

	/** Starts the main screen, taps the grid entry and builds the activity it started. */
	private <T extends Activity> T open(int position, Class<T> cls) throws Exception {
		TestSupport.server();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.tool_gridView)).performItemClick(null, position, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails before any activity is built when the grid position leads to a different class
		// than cls.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void branchListShowsTheServersBranchesAndDialsARow() throws Exception {
		BranchActivity branch = open(8, BranchActivity.class);
		ListView list = (ListView) branch.findViewById(R.id.branchlistview);
		// The list is treated as loaded once it has an adapter holding the four branches; the
		// fields are then read from a freshly bound row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("样板县", text(row, R.id.branch_city));
		assertEquals("样板县服务网点", text(row, R.id.branch_bank));
		assertEquals("样板县人民路6号", text(row, R.id.branch_address));
		assertEquals("0558-0000102", text(row, R.id.branch_phone));

		// The phone button of row 3 starts ACTION_DIAL with a tel: URI of that row's number, which
		// only opens the dialler and needs no call permission.
		list.getAdapter().getView(3, null, list).findViewById(R.id.myphone).performClick();
		Intent dial = shadowOf(branch).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0558-0000103", dial.getData().toString());
	}

	@Test
	public void branchTapWaitsForALocationThenOpensTheMapOnTheRow() throws Exception {
		BranchActivity branch = open(8, BranchActivity.class);
		ListView list = (ListView) branch.findViewById(R.id.branchlistview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Before any location is known, a row tap only shows the toast and starts nothing.
		list.performItemClick(null, 1, 1);
		assertEquals("系统尚未定位完成，请稍候查询!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(branch).getNextStartedActivity());

		// Grants fine location, enables GPS and gives it a last known fix at 32.89, 115.81;
		// idleFor then runs the main looper's tasks due within two seconds, after which the screen
		// has the fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) branch.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.89);
		here.setLongitude(115.81);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		list.performItemClick(null, 1, 1);
		// The map intent carries row 1's city and address and, as strings, the coordinates of the
		// fix set above.
		Intent intent = shadowOf(branch).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("阜城市", intent.getStringExtra("city"));
		assertEquals("阜城市示例路18号", intent.getStringExtra("address"));
		assertEquals("32.89", intent.getStringExtra("latitude"));
		assertEquals("115.81", intent.getStringExtra("longitude"));

		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
		// The pop-up joins city and address with one space, and the map is centred on the passed
		// coordinates, compared within 1e-9.
		assertEquals("阜城市 阜城市示例路18号", text(map.getWindow().getDecorView(), R.id.popinfo));
		LatLng centre = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
		assertEquals(32.89, centre.latitude, 1e-9);
		assertEquals(115.81, centre.longitude, 1e-9);
	}

	@Test
	public void branchFragmentListsDialsOpensTheMapAndGoesBackToTheNews() throws Exception {
		TestSupport.server();
		// The list is the logged-in user's: 799 has one row, 798 three.
		PreferencesUtil.setSharedStringData(RuntimeEnvironment.getApplication(), "userid", "799");
		// Grid position 9 shows the branch list inside main itself. The wait checks the list view,
		// its adapter and the single row for user 799 in turn, so each cast only runs once the
		// previous step is non-null.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.tool_gridView)).performItemClick(null, 9, 0);
		waitFor(() -> main.findViewById(R.id.branchlistview) != null
				&& ((ListView) main.findViewById(R.id.branchlistview)).getAdapter() != null
				&& ((ListView) main.findViewById(R.id.branchlistview)).getAdapter().getCount() == 1);
		ListView list = (ListView) main.findViewById(R.id.branchlistview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("南京", text(row, R.id.branch_city));
		assertEquals("建行南京建宁路支行", text(row, R.id.branch_bank));
		assertEquals("南京建宁路16号", text(row, R.id.branch_address));
		row.findViewById(R.id.myphone).performClick();
		// Read from the application's shadow, which records the dial intent started from the
		// fragment's row.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025-85837602", dial.getData().toString());

		// Tapping the row replaces the content of main_morecontent with MapViewFragment.
		list.performItemClick(null, 0, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_morecontent) instanceof MapViewFragment);
		// Back reloads the list; until the main thread takes the new rows, the shown ones stay.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		// Back returns BranchFragment to main_morecontent, and it reloads from the unreachable
		// address. waitPosted returns once message 0 is queued on the fragment's msgHandler, while
		// the list still shows the old row.
		main.onBackPressed();
		BranchFragment branch = (BranchFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_morecontent);
		waitPosted(() -> branch.msgHandler.hasMessages(0));
		assertEquals(1, list.getAdapter().getCount());
		// After the message is handled, the list is on screen and empty.
		waitFor(() -> list.isShown() && list.getAdapter().getCount() == 0);
		// Requests after this line reach the test server again.
		TestSupport.server();

		// The bar is the first child of the list's parent, and its first child switches
		// main_morecontent to NewsFragment.
		ViewGroup bar = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0);
		bar.getChildAt(0).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_morecontent) instanceof NewsFragment);
	}

	@Test
	public void messagesShowNewestFirstAndTheButtonReloads() throws Exception {
		InformationActivity info = open(10, InformationActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listview);
		// Five messages, in descending order of send time; row i is checked against expected[i].
		waitFor(() -> list.getAdapter().getCount() == 5);
		String[][] expected = { { "2026-12-12 08:00", "系统维护已完成，线上服务恢复。" },
				{ "2026-12-01 16:40", "年末业务较多，请提前预约办理。" }, { "2026-11-20 10:15", "您的11月缴存已到账。" },
				{ "2026-10-16 09:30", "您的贷款10月还款已扣款成功。" }, { "2026-09-03 14:05", "欢迎使用公积金手机客户端。" } };
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], text(row, R.id.tv_sendtime));
			assertEquals(expected[i][1], text(row, R.id.tv_chatcontent));
		}

		// A reload that fails leaves the list empty and closes the dialog; the next one refills it.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		// imbNewContact reloads the messages. Against the unreachable address it queues message 0
		// on msgHandler while the five rows stay shown.
		info.findViewById(R.id.imbNewContact).performClick();
		waitPosted(() -> info.msgHandler.hasMessages(0));
		assertEquals(5, list.getAdapter().getCount());
		// When the failure is handled, the progress dialog closes and the list empties; a reload
		// after TestSupport.server() brings back all five rows, newest first.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getAdapter().getCount());
		TestSupport.server();
		info.findViewById(R.id.imbNewContact).performClick();
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("系统维护已完成，线上服务恢复。", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));
	}

	@Test
	public void feedbackChecksInOrderThenPostsAndClears() throws Exception {
		ReplyActivity reply = open(11, ReplyActivity.class);
		EditText name = (EditText) reply.findViewById(R.id.reply_name);
		EditText email = (EditText) reply.findViewById(R.id.reply_email);
		EditText mobile = (EditText) reply.findViewById(R.id.reply_mobile);
		EditText message = (EditText) reply.findViewById(R.id.reply_message);
		// Each step holds name, email, mobile, message and the one toast expected. A dot-less
		// email and a number starting 128 are refused, 13800000001 passes, and every step stops at
		// the first field that fails.
		String[][] steps = { { "", "", "", "", "请输入姓名！" }, { "林一帆", "", "", "", "请输入邮箱！" },
				{ "林一帆", "lin@example", "", "", "邮箱格式不正确！" }, { "林一帆", "lin@example.com", "", "", "请输入手机号码！" },
				{ "林一帆", "lin@example.com", "12800000001", "", "手机号码不正确！" },
				{ "林一帆", "lin@example.com", "13800000001", "", "请输入反馈意见！" } };
		// The count of replies the test server already holds; later counts are compared with it,
		// not with zero.
		int before = TestSupport.server().replies().size();
		for (String[] s : steps) {
			name.setText(s[0]);
			email.setText(s[1]);
			mobile.setText(s[2]);
			message.setText(s[3]);
			// Resetting before each submit lets shownToastCount prove that each refused submit
			// shows exactly one message.
			ShadowToast.reset();
			reply.submit(null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(s[4], ShadowToast.getTextOfLatestToast());
			assertEquals(1, ShadowToast.shownToastCount());
		}
		// No refused submit reached the server.
		assertEquals(before, TestSupport.server().replies().size());

		message.setText("希望增加网点预约功能。");
		ShadowToast.reset();
		reply.submit(null);
		// The success toast follows the server's answer, so it is waited for. The newest reply
		// then holds the four values under username, email, mobile and content, and every field is
		// empty.
		waitFor(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> replies = TestSupport.server().replies();
		assertEquals(before + 1, replies.size());
		JSONObject kept = replies.get(replies.size() - 1);
		assertEquals("林一帆", kept.getString("username"));
		assertEquals("lin@example.com", kept.getString("email"));
		assertEquals("13800000001", kept.getString("mobile"));
		assertEquals("希望增加网点预约功能。", kept.getString("content"));
		for (EditText field : new EditText[] { name, email, mobile, message }) {
			assertEquals("", field.getText().toString());
		}

		// A post that fails keeps the form.
		name.setText("林一帆");
		email.setText("lin@example.com");
		mobile.setText("13800000001");
		message.setText("希望增加网点预约功能。");
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		// The failed post only shows the failure toast; the message and the other fields keep what
		// was typed.
		reply.submit(null);
		waitFor(() -> "提交失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("希望增加网点预约功能。", message.getText().toString());
	}
}
