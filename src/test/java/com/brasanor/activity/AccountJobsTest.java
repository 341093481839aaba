/*
 * Robolectric tests of four account screens opened from MainActivity's tool grid: account
 * information, deposits, loan contracts with their repayment plan, and repayment records. Each
 * test gets an intent from open, builds the expected activity class from it, and waits for the
 * screen's background query to fill its views before asserting them. The deposit and repayment
 * tests then point DataUrlKeys.serverurl at an unreachable address to check how a failed search is
 * shown. The last test uses account 999999, for which every screen stays empty.
 */
package com.brasanor.activity;

import static com.brasanor.TestSupport.waitFor;
import static com.brasanor.TestSupport.waitPosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasanor.TestSupport;
import com.brasanor.hfmisfy.R;
import com.brasanor.utils.DataUrlKeys;
import com.brasanor.utils.PreferencesUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/** Logs the person in as login does and returns the intent the grid entry starts. */
	private static Intent open(String grzh, int position) throws Exception {
		// TestSupport.server() is the first step, so the grid tap and every query that the screens
		// started from the returned intent make go to the test server.
		TestSupport.server();
		PreferencesUtil.setSharedStringData(RuntimeEnvironment.getApplication(), "spcode", grzh);
		// The number passed in is stored under spcode, and it becomes the account the screens show
		// and query: for 100001 it appears as emp_message_account.
		PreferencesUtil.setSharedStringData(RuntimeEnvironment.getApplication(), "logonflag", "2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.tool_gridView)).performItemClick(null, position, 0);
		// Only the intent is returned, and this helper does not check which screen the grid
		// position leads to; the caller builds the class it expects.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position, int id) {
		// Asks the adapter for a freshly bound row (convertView null), so the text is what the
		// adapter binds for that position whether or not the ListView has laid the row out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void accountInfoShowsThePersonAndABlankForANullPhone() throws Exception {
		Intent intent = open("100001", 1);
		Activity a = Robolectric.buildActivity(AccountMessageActivity.class, intent).setup().get();
		// The name is the only field waited for, so every other field asserted below is expected
		// to be filled in the same update.
		waitFor(() -> text(a, R.id.emp_message_name).equals("林一帆"));
		assertEquals("200001", text(a, R.id.emp_message_code));
		assertEquals("阜城市示例科技有限公司", text(a, R.id.emp_message_designation));
		assertEquals("100001", text(a, R.id.emp_message_account));
		assertEquals("340100199001010011", text(a, R.id.emp_message_id));
		assertEquals("0558-0000001", text(a, R.id.emp_message_phone));
		assertEquals("13800000001", text(a, R.id.emp_message_mobile));
		assertEquals("阜城市示例路1号", text(a, R.id.emp_message_address));
		assertEquals("1200.00元", text(a, R.id.gjj_message_payment));
		assertEquals("47199.15元", text(a, R.id.gjj_message_balance));
		assertEquals("202611", text(a, R.id.gjj_message_days));
		assertEquals("5000.00元", text(a, R.id.gjj_message_salary));
		assertEquals("12%", text(a, R.id.gjj_message_scale));
		assertEquals("正常", text(a, R.id.gjj_message_status));

		// Account 100002 is the null-phone case from the test name: its phone field must read as
		// an empty string while its mobile still shows a number.
		Activity b = Robolectric.buildActivity(AccountMessageActivity.class, open("100002", 1)).setup().get();
		waitFor(() -> text(b, R.id.emp_message_name).equals("苏小禾"));
		assertEquals("", text(b, R.id.emp_message_phone));
		assertEquals("13900000002", text(b, R.id.emp_message_mobile));
	}

	@Test
	public void depositsLoadTheCurrentYearAndSearchAnother() throws Exception {
		EmpDepositActivity a = Robolectric.buildActivity(EmpDepositActivity.class, open("100001", 2)).setup().get();
		EditText year = (EditText) a.findViewById(R.id.paid_year);
		// The year field starts at the current year, read here through Calendar the same way, so
		// the check holds whichever year the test runs in; the first load only has to produce some
		// "合计：" total.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year.getText().toString());
		waitFor(() -> text(a, R.id.deposit_total).startsWith("合计："));

		// search is called directly with the year field as its view; for 2025 the total line reads
		// 合计：14笔, matching the adapter's 14 rows.
		year.setText("2025");
		a.search(year);
		waitFor(() -> text(a, R.id.deposit_total).equals("合计：14笔"));
		ListView list = (ListView) a.findViewById(R.id.depositlistview);
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("2025-01-15", row(list, 0, R.id.deposit_date));
		assertEquals("汇缴", row(list, 0, R.id.deposit_type));
		assertEquals("202501", row(list, 0, R.id.deposit_days));
		assertEquals("1200.00", row(list, 0, R.id.deposit_income));
		assertEquals("24800.00", row(list, 0, R.id.deposit_balance));
		assertEquals("阜城市示例科技有限公司", row(list, 0, R.id.deposit_companyname));

		// A search that fails says so; the shown rows stay until the main thread takes the new ones.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		a.search(year);
		// waitPosted returns once failure message 1 is queued on msgHandler; the unchanged count
		// of 14 right after shows that the adapter is only replaced when the main thread handles
		// that message.
		waitPosted(() -> a.msgHandler.hasMessages(1));
		assertEquals(14, list.getAdapter().getCount());
		// After the message is handled the failure has replaced the data with nothing: the total
		// is 0笔, the adapter is empty and the failure toast has been shown.
		waitFor(() -> text(a, R.id.deposit_total).equals("合计：0笔"));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("查询失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loanContractsPickOneAndOpenItsPlan() throws Exception {
		LoanMessageActivity a = Robolectric.buildActivity(LoanMessageActivity.class, open("100001", 3)).setup().get();
		Spinner spinner = (Spinner) a.findViewById(R.id.loanchoose);
		// Waiting on the repayment account means the first contract's details are in place; the
		// spinner holds both loan accounts, DK2024080001 first.
		waitFor(() -> text(a, R.id.loan_message_account).equals("HK2024080001"));
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("贷款账号：DK2024080001", spinner.getAdapter().getItem(0).toString());
		assertEquals("贷款账号：DK2024110002", spinner.getAdapter().getItem(1).toString());
		assertEquals("SQ2024070012", text(a, R.id.loan_message_code));
		assertEquals("400000.00", text(a, R.id.loan_message_money));
		assertEquals("20年", text(a, R.id.loan_message_time));
		assertEquals("2188.47", text(a, R.id.loan_message_repayment));
		assertEquals("364187.76", text(a, R.id.loan_message_principal));
		assertEquals("林一帆", text(a, R.id.emp_message_empname));
		// The plan button is visible with two loans here; the unknown-account test expects GONE
		// when there are none.
		assertEquals(View.VISIBLE, a.findViewById(R.id.loan_plan).getVisibility());

		// No waitFor follows the selection, only an idle of the main looper, so the second
		// contract's fields are filled on the main thread from data already loaded with the list.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("HK2024110002", text(a, R.id.loan_message_account));
		assertEquals("SQ2024100031", text(a, R.id.loan_message_code));
		assertEquals("2024-11-20", text(a, R.id.loan_message_date));
		assertEquals("5年", text(a, R.id.loan_message_time));
		assertEquals("等额本金", text(a, R.id.loan_message_methods));
		assertEquals("1784.17", text(a, R.id.loan_message_repayment));
		assertEquals("59999.92", text(a, R.id.loan_message_principal));

		// plan starts RepaymentPlanActivity with hkzh set to the selected contract, HK2024110002,
		// not to the first one.
		a.plan(a.findViewById(R.id.loan_plan));
		Intent planIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(RepaymentPlanActivity.class.getName(), planIntent.getComponent().getClassName());
		assertEquals("HK2024110002", planIntent.getStringExtra("hkzh"));

		// The plan of that loan, one row a month for 5 years.
		Activity p = Robolectric.buildActivity(RepaymentPlanActivity.class, planIntent).setup().get();
		ListView list = (ListView) p.findViewById(R.id.planlistview);
		waitFor(() -> list.getAdapter() != null);
		// 5 years × 12 = 60 rows, and row 0 is 202412, the month after the loan date. Its numbers
		// fit 100000 repaid in equal parts: 100000 / 60 = 1666.67, 100000 × 1.958333‰ = 195.83,
		// 1666.67 + 195.83 = 1862.50, and 100000 − 1666.67 = 98333.33.
		assertEquals(60, list.getAdapter().getCount());
		assertEquals("202412", row(list, 0, R.id.repayment_date));
		assertEquals("2024-12-20", row(list, 0, R.id.repayment_abstract));
		assertEquals("1.958333‰", row(list, 0, R.id.repayment_principal));
		assertEquals("1,666.67", row(list, 0, R.id.repayment_interest));
		assertEquals("195.83", row(list, 0, R.id.repayment_default_interest));
		assertEquals("1,862.50", row(list, 0, R.id.repayment_total));
		assertEquals("98333.33", row(list, 0, R.id.repayment_balance));
	}

	@Test
	public void repaymentRecordsOfTheFirstLoanForAYear() throws Exception {
		RepaymentActivity a = Robolectric.buildActivity(RepaymentActivity.class, open("100001", 4)).setup().get();
		Spinner spinner = (Spinner) a.findViewById(R.id.rmchoose);
		// Right after opening, before any search, the first contract is selected and the year
		// field holds the current year.
		waitFor(() -> text(a, R.id.repayment_total).startsWith("合计："));
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("贷款账号：DK2024080001", spinner.getSelectedItem().toString());
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
				text(a, R.id.rm_paid_year));

		EditText year = (EditText) a.findViewById(R.id.rm_paid_year);
		year.setText("2025");
		a.search(year);
		// The summary lines must agree for the 2025 search on the first loan: 15200.88 + 11060.76
		// + 6.57 = 26268.21, over 12 rows.
		waitFor(() -> text(a, R.id.repayment_capital_text).equals("本金：15200.88"));
		assertEquals("合计：12笔", text(a, R.id.repayment_total));
		assertEquals("利息：11060.76", text(a, R.id.repayment_interest_text));
		assertEquals("罚息：6.57", text(a, R.id.repayment_default_text));
		assertEquals("合计：26268.21", text(a, R.id.repayment_total_text));
		ListView list = (ListView) a.findViewById(R.id.repaymentlistview);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("2025-01-15", row(list, 0, R.id.repayment_date));
		assertEquals("2025-05-21", row(list, 4, R.id.repayment_date));
		assertEquals("逾期还款", row(list, 4, R.id.repayment_abstract));

		// A search that fails shows nothing of the last one; its rows stay until the main thread
		// takes the new ones.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		a.search(year);
		// As with deposits, the failure message is queued while the adapter still holds the 12
		// rows of the last search.
		waitPosted(() -> a.msgHandler.hasMessages(1));
		assertEquals(12, list.getAdapter().getCount());
		waitFor(() -> text(a, R.id.repayment_total).equals("合计：0笔"));
		assertEquals(0, list.getAdapter().getCount());
		// The capital line falls back to its bare label, so no amount from the 2025 search remains
		// on screen.
		assertEquals("本金：", text(a, R.id.repayment_capital_text));
		assertEquals("查询失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownAccountLeavesTheScreensEmpty() throws Exception {
		// Account info is checked last, once its worker has ended.
		Activity acc = Robolectric.buildActivity(AccountMessageActivity.class, open("999999", 1)).setup().get();
		// Repayments: no loans, so search starts no query (no dialog, no crash).
		RepaymentActivity r = Robolectric.buildActivity(RepaymentActivity.class, open("999999", 4)).setup().get();
		Spinner rs = (Spinner) r.findViewById(R.id.rmchoose);
		waitFor(() -> rs.getAdapter() != null);
		r.search(rs);
		// No dialog has been shown in this test so far, including by search on a screen with no
		// loans.
		assertNull(ShadowDialog.getLatestDialog());
		// The total keeps its empty text instead of 合计：0笔, because search returned before starting
		// a query.
		assertEquals("", text(r, R.id.repayment_total));

		EmpDepositActivity d = Robolectric.buildActivity(EmpDepositActivity.class, open("999999", 2)).setup().get();
		// Unlike repayments, deposits of an unknown account do finish a query, ending with 合计：0笔
		// and an empty list.
		waitFor(() -> text(d, R.id.deposit_total).equals("合计：0笔"));
		assertEquals(0, ((ListView) d.findViewById(R.id.depositlistview)).getAdapter().getCount());

		LoanMessageActivity l = Robolectric.buildActivity(LoanMessageActivity.class, open("999999", 3)).setup().get();
		Spinner ls = (Spinner) l.findViewById(R.id.loanchoose);
		waitFor(() -> ls.getAdapter() != null);
		// With no loans the spinner gets an empty adapter, and the plan button and contract fields
		// stay hidden or empty.
		assertEquals(0, ls.getAdapter().getCount());
		assertEquals(View.GONE, l.findViewById(R.id.loan_plan).getVisibility());
		assertEquals("", text(l, R.id.loan_message_account));

		// Account info: the empty answer is only logged; the fields keep the layout's text.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
				.anyMatch(f -> f.getClassName().startsWith(AccountMessageActivity.class.getName()))));
		// The wait above passes only when no thread has a stack frame from AccountMessageActivity
		// or from its nested classes, whose names start with the same prefix. Idling then runs
		// anything that worker posted, so the empty fields read next are final.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(acc, R.id.emp_message_name));
		assertEquals("", text(acc, R.id.gjj_message_balance));
	}
}
