/*
 * Drives the main activity's news tab and its more page under Robolectric. Each test prepares data
 * (preferences, the ACache entry 新闻通讯, or an answer given through TestSupport.answer) and builds
 * MainActivity after TestSupport.server(). It then waits with waitFor for asynchronous loads
 * before asserting on views, started intents, toasts, dialogs and notifications. The helpers open
 * the more page through grid position 12, wait for an adapter count and read a row's text by view
 * id. The news adapter holds two rows beyond its items, so counts of 22, 28, 5, 3 and 2 stand for
 * 20, 26, 3, 1 and 0 items.
 */
package com.brasanor.activity;

import static com.brasanor.TestSupport.waitFor;
import static com.brasanor.TestSupport.waitPosted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.TestSupport;
import com.brasanor.hfmisfy.R;
import com.brasanor.update.UpdateService;
import com.brasanor.utils.ACache;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsAndMoreTest {
	/**
	 * The Robolectric application, whose shadow records the started services and the install
	 * activity, and whose context backs the preferences and the cache.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static MainActivity main() throws Exception {
		TestSupport.server();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_morecontent);
	}

	/**
	 * The fragment swap after the click is not immediate, so it is awaited before the fragment's
	 * view is read.
	 */
	private static View openMore(MainActivity main) throws Exception {
		((GridView) main.findViewById(R.id.tool_gridView)).performItemClick(null, 12, 0);
		waitFor(() -> shown(main) instanceof AboutFragment);
		return shown(main).getView();
	}

	private static ListView loadedNews(MainActivity main, int count) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.listView);
		// The count includes the two extra adapter rows.
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	private static String text(ListView list, int position, int id) {
		// Each call builds a row for the position and reads the text the adapter binds there.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String content(NewsDetailActivity detail) {
		// The detail page shows its body through loadDataWithBaseURL, and the shadow returns the
		// last HTML string passed to it.
		return shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	private String pref(String key) {
		return PreferencesUtil.getSharedStringData(app, key);
	}

	@Test
	public void newsListLoadsAndARowOpensItsDetail() throws Exception {
		MainActivity main = main();
		ListView list = loadedNews(main, 22);
		assertEquals("系统升级维护通知", text(list, 1, R.id.news_item_title));
		// The description view carries the item's date.
		assertEquals("2026-12-01", text(list, 1, R.id.news_item_description));
		assertEquals("年度结息说明", text(list, 20, R.id.news_item_title));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the item's id as newsId. The detail activity then loads the title and
		// body itself, which is why the title is polled.
		assertEquals("26", intent.getStringExtra("newsId"));
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.textview);
		waitFor(() -> "系统升级维护通知".equals(title.getText().toString()));
		// The body is the date, a <br/>, then the item's content.
		assertEquals("2026-12-01<br/>12月12日夜间系统维护，暂停线上服务。", content(detail));
	}

	@Test
	public void newsThatCannotLoadLeaveAnEmptyListWithNothingMore() throws Exception {
		TestSupport.server();
		// Set after server() and before the activity is built, so that the first news request goes
		// to a loopback port that is expected to refuse it.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
		TextView more = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.load_more_tv);
		// After the failed load the footer reads 已全部加载, and only the two extra rows remain.
		waitFor(() -> "已全部加载".equals(more.getText().toString()));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aNewsItemWithoutADateOrATitleShowsItEmpty() throws Exception {
		TestSupport.server();
		// Item B lacks lrrq and the third item lacks bt, so they become rows 2 and 3.
		TestSupport.answer(call -> "{accInfoList:[{bt:'A',dm:'1',lrrq:'2026-01-01'},{bt:'B',dm:'2'},{dm:'3',lrrq:'2026-02-02'}]}");
		ListView list = loadedNews(Robolectric.buildActivity(MainActivity.class).setup().get(), 5);
		assertEquals("", text(list, 2, R.id.news_item_description));
		assertEquals("", text(list, 3, R.id.news_item_title));
	}

	@Test
	public void leavingTheNewsBeforeTheyLoadKeepsTheAppRunning() throws Exception {
		TestSupport.server();
		// The latch holds the answer back until the more page has replaced the news fragment, so
		// the reply arrives after the fragment has left.
		CountDownLatch late = new CountDownLatch(1);
		TestSupport.answer(call -> {
			late.await();
			return "{accInfoList:[]}";
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Kept so its handler can be checked after the fragment is no longer shown.
		NewsFragment news = (NewsFragment) shown(main);
		openMore(main);
		late.countDown();
		// Waits until the late reply is posted to newsHandler as message 0. The idle that follows
		// delivers it, and the test passes if AboutFragment stays shown without a crash.
		waitPosted(() -> news.newsHandler.hasMessages(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof AboutFragment);
	}

	@Test
	public void pullToRefreshReloadsFromTheServer() throws Exception {
		// One cached item, shown before any reload, which gives a count of 3.
		ACache.get(app).put("新闻通讯",
				new JSONObject("{accInfoList:[{dm:'99',bt:'缓存的旧新闻',lrrq:'2020-01-01'}]}"));
		MainActivity main = main();
		ListView list = loadedNews(main, 3);
		assertEquals("缓存的旧新闻", text(list, 1, R.id.news_item_title));

		long t = SystemClock.uptimeMillis();
		// A drag down from the list's top edge (y 5 to y 800 over 100 ms) triggers pull to
		// refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 800, 0));
		// The refresh replaces the cached item with the 20 items from the server.
		loadedNews(main, 22);
		assertEquals("系统升级维护通知", text(list, 1, R.id.news_item_title));
	}

	@Test
	public void loadMoreAppendsTheItemsAfterTwentyWithTitlesAndIds() throws Exception {
		MainActivity main = main();
		ListView list = loadedNews(main, 22);
		// Position 21 is the footer that follows the leading row and 20 items.
		View footer = list.getAdapter().getView(21, null, list);
		assertEquals("加载更多", ((TextView) footer.findViewById(R.id.load_more_tv)).getText().toString());
		footer.performClick();
		// The six appended items follow the first 20, which makes 26 items.
		loadedNews(main, 28);
		assertEquals("贷款受理网点新增两处", text(list, 21, R.id.news_item_title));
		assertEquals("住房公积金中心服务大厅调整工作时间", text(list, 26, R.id.news_item_title));
		// The view taken before the load now reads 已全部加载, so the adapter returns this same footer
		// view and updates it once every item is in.
		assertEquals("已全部加载", ((TextView) footer.findViewById(R.id.load_more_tv)).getText().toString());

		list.performItemClick(list.getAdapter().getView(21, null, list), 21, 0);
		// Row 21 now holds the 21st item, whose id is 6.
		assertEquals("6", shadowOf(main).getNextStartedActivity().getStringExtra("newsId"));
	}

	@Test
	public void aboutRowOpensTheAboutPage() throws Exception {
		MainActivity main = main();
		// more_page_row7 is the about row; its intent names the page instead of carrying a news
		// id.
		openMore(main).findViewById(R.id.more_page_row7).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("关于", intent.getStringExtra("name"));
		NewsDetailActivity about = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		assertEquals("关于", ((TextView) about.findViewById(R.id.textview)).getText().toString());
		assertEquals("住房公积金<br/>版本：1.0", content(about));
	}

	@Test
	public void loginStoresThePersonsAccountAndShowsLogout() throws Exception {
		MainActivity main = main();
		View more = openMore(main);
		// Idling lets layout run so the heights are real; a height of 0 marks the hidden button.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(more.findViewById(R.id.btn_login).getHeight() > 0);
		assertEquals(0, more.findViewById(R.id.btn_logout).getHeight());
		more.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shown(main) instanceof logonFragment);
		View page = shown(main).getView();
		((EditText) page.findViewById(R.id.et_qqNum)).setText("100002");
		((EditText) page.findViewById(R.id.et_qqPwd)).setText("abc123");
		// This is the login page's own button, which has the same id as the one on the more page.
		page.findViewById(R.id.btn_login).performClick();

		// Success returns to a more page and stores the account, its userid and logonflag "2".
		waitFor(() -> shown(main) instanceof AboutFragment);
		assertEquals("100002", pref("spcode"));
		assertEquals("799", pref("userid"));
		assertEquals("2", pref("logonflag"));
		View back = shown(main).getView();
		// The logout button gets its height only after the new page lays out.
		waitFor(() -> back.findViewById(R.id.btn_logout).getHeight() > 0);
		assertEquals(0, back.findViewById(R.id.btn_login).getHeight());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		MainActivity main = main();
		openMore(main).findViewById(R.id.btn_login).performClick();
		waitFor(() -> shown(main) instanceof logonFragment);
		View page = shown(main).getView();
		// With both fields empty the account check fires first; with only the account filled, the
		// password check fires.
		page.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入公积金账号！", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.et_qqNum)).setText("100001");
		page.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

		((EditText) page.findViewById(R.id.et_qqPwd)).setText("abc123");
		page.findViewById(R.id.btn_login).performClick();
		// With both fields filled the request goes out and the refusal arrives later as a toast.
		// The page and the preferences stay unchanged.
		waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(main) instanceof logonFragment);
		assertEquals("", pref("spcode"));
		assertNotEquals("2", pref("logonflag"));
	}

	@Test
	public void logoutClearsTheLoginAndShowsLoginAgain() throws Exception {
		// Seeds a logged-in state with the same three keys that login writes.
		PreferencesUtil.setSharedStringData(app, "spcode", "100001");
		PreferencesUtil.setSharedStringData(app, "userid", "798");
		PreferencesUtil.setSharedStringData(app, "logonflag", "2");
		MainActivity main = main();
		View more = openMore(main);
		waitFor(() -> more.findViewById(R.id.btn_logout).getHeight() > 0);
		assertEquals(0, more.findViewById(R.id.btn_login).getHeight());
		// Logout shows a new AboutFragment, so the wait compares against this instance.
		Fragment before = shown(main);
		more.findViewById(R.id.btn_logout).performClick();

		waitFor(() -> shown(main) instanceof AboutFragment && shown(main) != before);
		assertEquals("", pref("spcode"));
		assertEquals("", pref("userid"));
		assertNotEquals("2", pref("logonflag"));
		View after = shown(main).getView();
		waitFor(() -> after.findViewById(R.id.btn_login).getHeight() > 0);
		assertEquals(0, after.findViewById(R.id.btn_logout).getHeight());
	}

	@Test
	public void clearCacheEmptiesTheCachedNews() throws Exception {
		MainActivity main = main();
		loadedNews(main, 22);
		// The cache holds all 26 items even though only 20 are shown.
		assertEquals(26, ACache.get(app).getAsJSONObject("新闻通讯").getJSONArray("accInfoList").length());
		openMore(main).findViewById(R.id.more_page_row3).performClick();
		// The toast and the removal take effect within the click, with no wait.
		assertEquals("缓存已清除！", ShadowToast.getTextOfLatestToast());
		assertNull(ACache.get(app).getAsJSONObject("新闻通讯"));
	}

	@Test
	public void checkVersionOffersTheUpdateWhichDownloadsAndInstalls() throws Exception {
		MainActivity main = main();
		openMore(main).findViewById(R.id.more_page_row6).performClick();
		// The version check answers asynchronously with a dialog offering the update.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the click start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("hfmisfy.apk", start.getStringExtra("apkname"));

		// The service is built from the captured intent because Robolectric only records started
		// services. startCommand(0, 1) passes no flags and start id 1.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		// The download is complete once the service stops itself.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must match, byte for byte, the package beside the server class.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/stubserver/hfmisfy.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// There is a single notification, and its content view shows completion at 100%.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		View shownView = n.contentView.apply(app, null);
		assertEquals("下载完成", ((TextView) shownView.findViewById(R.id.notificationTitle)).getText().toString());
		assertEquals("100%", ((TextView) shownView.findViewById(R.id.notificationPercent)).getText().toString());
	}
}
