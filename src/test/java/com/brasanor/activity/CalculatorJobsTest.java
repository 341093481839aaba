/*
 * Robolectric tests of the calculator screens reached from MainActivity's tool grid: the repayment
 * calculator and its result page, the loan trial, and the loan estimate. Screens are opened
 * through open, values are typed into fields, count is called directly, and results are read once
 * waitFor sees them on the screen or on the activity that count starts. TestSupport.answer
 * replaces the server's replies where a test needs particular or delayed answers; one test holds
 * back a rate request with latches to show its late answer is ignored.
 */
package com.brasanor.activity;

import static com.brasanor.TestSupport.waitFor;
import static com.brasanor.TestSupport.waitPosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brasanor.TestSupport;
import com.brasanor.hfmisfy.R;
import com.brasanor.utils.DataUrlKeys;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {
	/** Starts the screen behind a grid entry of MainActivity, as a user does. */
	private static <T extends Activity> T open(int position, Class<T> cls) throws Exception {
		TestSupport.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((GridView) main.findViewById(R.id.tool_gridView)).performItemClick(null, position, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails before building anything when the grid position leads to another class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static void waitForToast(String text) throws Exception {
		// Polls because a toast may only follow a server answer; comparing with equals keeps a
		// null latest toast from throwing.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Follows count to the result page and waits until it shows the amounts. */
	private static RepaymentResultActivity result(RepaymentCalculateActivity calc) throws Exception {
		calc.count(null);
		Intent intent = shadowOf(calc).getNextStartedActivity();
		assertEquals(RepaymentResultActivity.class.getName(), intent.getComponent().getClassName());
		RepaymentResultActivity r = Robolectric.buildActivity(RepaymentResultActivity.class, intent).setup().get();
		// The result page loads its amounts itself, so the test waits for the loan field. An
		// amount of 50 shows as 50 × 10000 = 500000, 20 years as 240 months, and the rate is the
		// one the calculator showed.
		waitFor(() -> text(r, R.id.repayment_result_loan).length() > 0);
		assertEquals("500000", text(r, R.id.repayment_result_loan));
		assertEquals("2.166667‰", text(r, R.id.repayment_result_yll));
		assertEquals("240", text(r, R.id.repayment_result_months));
		return r;
	}

	@Test
	public void repaymentCalculatorShowsTheRateAndBothMethods() throws Exception {
		RepaymentCalculateActivity calc = open(5, RepaymentCalculateActivity.class);
		// 20 years = 240 months, tier 2.6 % a year: 2.6 × 10 / 12 = 2.166667 ‰ a month.
		type(calc, R.id.repayment_main_date, "20");
		// Typing the term alone fetches and shows the monthly rate; the amount is only typed after
		// that.
		waitFor(() -> "2.166667‰".equals(text(calc, R.id.month_interest)));
		type(calc, R.id.repayment_main_money, "50");

		// Equal instalments: 500000 · r(1+r)^240 / ((1+r)^240 − 1), r = 0.002166667 → 2673.9404.
		RepaymentResultActivity one = result(calc);
		assertEquals("2673.94", text(one, R.id.repayment_result_monthly));
		TableLayout table = (TableLayout) one.findViewById(R.id.repayment_result_table);
		// The equal-instalment result has a monthly row and no capital row; the equal-principal
		// result below has the opposite.
		assertNull(table.findViewById(R.id.repayment_result_capital_row));
		assertTrue(table.findViewById(R.id.repayment_result_monthly_row) != null);

		// Equal principal: 500000 / 240 = 2083.3333.
		((RadioButton) calc.findViewById(R.id.choosetwo)).setChecked(true);
		// result calls count again on the same calculator, now with choosetwo checked, so it
		// yields a second result activity.
		RepaymentResultActivity two = result(calc);
		assertEquals("2083.33", text(two, R.id.repayment_result_capital));
		table = (TableLayout) two.findViewById(R.id.repayment_result_table);
		assertNull(table.findViewById(R.id.repayment_result_monthly_row));
		assertTrue(table.findViewById(R.id.repayment_result_capital_row) != null);
	}

	@Test
	public void aRateThatAnswersAfterTheTermWasEditedIsDropped() throws Exception {
		RepaymentCalculateActivity calc = open(5, RepaymentCalculateActivity.class);
		// asked signals that the slow request has reached the server, and late holds its answer
		// until the newer rate is shown. 2 years is 24 months, hence "jkqx=24&"; 25 years is 300
		// months, which takes the other branch and is answered at once.
		CountDownLatch asked = new CountDownLatch(1), late = new CountDownLatch(1);
		TestSupport.answer(call -> {
			if (call.contains("jkqx=24&")) {
				asked.countDown();
				late.await();
				return "{yll:'1.000000'}";
			}
			return "{yll:'2.500000'}";
		});
		type(calc, R.id.repayment_main_date, "2");
		asked.await();
		type(calc, R.id.repayment_main_date, "25");
		waitFor(() -> "2.500000‰".equals(text(calc, R.id.month_interest)));
		late.countDown();
		// After late is released, waitPosted returns when the stale answer's message 0 is queued
		// on mxHandler, and idle handles it. The rate stays 2.500000‰, and count passes the same
		// value on as the interest extra.
		waitPosted(() -> calc.mxHandler.hasMessages(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2.500000‰", text(calc, R.id.month_interest));
		type(calc, R.id.repayment_main_money, "50");
		calc.count(null);
		assertEquals("2.500000‰", shadowOf(calc).getNextStartedActivity().getStringExtra("interest"));
	}

	@Test
	public void aShortRateAndAmountsWithOneDecimal() throws Exception {
		RepaymentCalculateActivity calc = open(5, RepaymentCalculateActivity.class);
		// Calls starting with /api/gjj/yhje get yhje 2500.5 and all other calls get yll 2.5. The
		// calculator shows the rate as given, 2.5‰, while the result page shows the amount with
		// two decimals, 2500.50.
		TestSupport.answer(call -> call.startsWith("/api/gjj/yhje") ? "{yhbj:'1250',yhje:'2500.5'}" : "{yll:'2.5'}");
		type(calc, R.id.repayment_main_date, "20");
		type(calc, R.id.repayment_main_money, "50");
		waitFor(() -> "2.5‰".equals(text(calc, R.id.month_interest)));
		calc.count(null);
		RepaymentResultActivity r = Robolectric.buildActivity(RepaymentResultActivity.class,
				shadowOf(calc).getNextStartedActivity()).setup().get();
		waitFor(() -> text(r, R.id.repayment_result_loan).length() > 0);
		assertEquals("2500.50", text(r, R.id.repayment_result_monthly));
	}

	@Test
	public void repaymentCalculatorChecksAmountAndTerm() throws Exception {
		RepaymentCalculateActivity calc = open(5, RepaymentCalculateActivity.class);
		// Each case is amount, term and expected toast: either field empty, or a term outside 1–30
		// years (31 and 0), is refused, and no case starts the result activity.
		String[][] cases = { { "", "20", "请输入贷款金额！" }, { "50", "", "请输入贷款期限！" },
				{ "50", "31", "输入的贷款期限必须在1-30年！" }, { "50", "0", "输入的贷款期限必须在1-30年！" } };
		for (String[] c : cases) {
			type(calc, R.id.repayment_main_money, c[0]);
			type(calc, R.id.repayment_main_date, c[1]);
			ShadowToast.reset();
			calc.count(null);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(calc).getNextStartedActivity());
		}
	}

	private static int background(Activity a, int id) {
		// Gives the resource id of the drawable the view's background came from, so image toggles
		// can be compared by id.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void loanTrialTogglesImagesAndOpensTheResult() throws Exception {
		LoanTrialActivity trial = open(6, LoanTrialActivity.class);
		View sex = trial.findViewById(R.id.select_sex);
		View house = trial.findViewById(R.id.select_house);
		// sex flips between woman and man on each call, and house flips between house_two and
		// house_one, starting from man and house_one.
		trial.sex(sex);
		assertEquals(R.drawable.woman, background(trial, R.id.select_sex));
		trial.sex(sex);
		assertEquals(R.drawable.man, background(trial, R.id.select_sex));
		trial.house(house);
		assertEquals(R.drawable.house_two, background(trial, R.id.select_house));
		trial.house(house);
		assertEquals(R.drawable.house_one, background(trial, R.id.select_house));

		// count on the trial starts LoanTrialResultActivity with nothing typed; the result screen
		// is only checked to build with content.
		trial.count(null);
		Intent intent = shadowOf(trial).getNextStartedActivity();
		assertEquals(LoanTrialResultActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(LoanTrialResultActivity.class, intent).setup().get()
				.findViewById(android.R.id.content) != null);
	}

	@Test
	public void loanEstimateWithAndWithoutSpouseThenClear() throws Exception {
		DkssActivity dkss = open(7, DkssActivity.class);
		// chooseone sends zflx 02 (ratio 0.8): 1000000 × 0.8 = 800000, capped at
		// 500000 + 800 × 240 = 692000; a retirement year already past gives qx max(1, …) = 1.
		type(dkss, R.id.dkss_zfj, "1000000");
		type(dkss, R.id.dkss_poyear, "2020");
		type(dkss, R.id.dkss_poyje, "800");
		type(dkss, R.id.dkss_pojjbl, "12");
		dkss.count(null);
		waitFor(() -> text(dkss, R.id.dkss_dkje).length() > 0);
		// The amount shows as a double's text, hence the trailing .0.
		assertEquals("692000.0", text(dkss, R.id.dkss_dkje));
		assertEquals("1", text(dkss, R.id.dkss_dkqx));

		// No spouse, choosetwo sends zflx 01 (ratio 0.7): 600000 × 0.7 = 420000 under the
		// 500000 cap, qx = maxYears 30.
		((RadioButton) dkss.findViewById(R.id.dkss_no)).setChecked(true);
		// Choosing no spouse hides the spouse section dkss_poxx.
		assertEquals(View.GONE, dkss.findViewById(R.id.dkss_poxx).getVisibility());
		((RadioButton) dkss.findViewById(R.id.choosetwo)).setChecked(true);
		type(dkss, R.id.dkss_zfj, "600000");
		dkss.count(null);
		waitFor(() -> "420000.0".equals(text(dkss, R.id.dkss_dkje)));
		assertEquals("30", text(dkss, R.id.dkss_dkqx));

		// A count that fails clears the last result.
		DataUrlKeys.serverurl = "http://127.0.0.1:1/";
		dkss.count(null);
		waitForToast("计算失败，请稍后重试！");
		// The failed count empties both results rather than leaving the previous 420000.0 and 30
		// on screen.
		assertEquals("", text(dkss, R.id.dkss_dkje));
		assertEquals("", text(dkss, R.id.dkss_dkqx));

		// clear empties every input and result field and checks dkss_yes and chooseone again,
		// which shows the spouse section once more.
		dkss.clear(null);
		for (int id : new int[] { R.id.dkss_zfj, R.id.dkss_poyear, R.id.dkss_poyje, R.id.dkss_pojjbl,
				R.id.dkss_dkje, R.id.dkss_dkqx }) {
			assertEquals("", text(dkss, id));
		}
		assertTrue(((RadioButton) dkss.findViewById(R.id.dkss_yes)).isChecked());
		assertTrue(((RadioButton) dkss.findViewById(R.id.chooseone)).isChecked());
		assertEquals(View.VISIBLE, dkss.findViewById(R.id.dkss_poxx).getVisibility());
	}

	@Test
	public void loanEstimateChecksInOrder() throws Exception {
		DkssActivity dkss = open(7, DkssActivity.class);
		// On a freshly opened screen the spouse fields are required. The checks run total price,
		// spouse retirement year, spouse monthly amount and spouse ratio, each refusal naming only
		// the first empty field.
		dkss.count(null);
		waitForToast("请输入总房价！");
		type(dkss, R.id.dkss_zfj, "1000000");
		dkss.count(null);
		waitForToast("请输入配偶退休年份！");
		type(dkss, R.id.dkss_poyear, "2050");
		dkss.count(null);
		waitForToast("请输入配偶月缴额！");
		type(dkss, R.id.dkss_poyje, "800");
		dkss.count(null);
		waitForToast("请输入配偶缴交比例！");
		// No refused count fills the amount. The stack check below compares GetEstimate's exact
		// class name, so it passes once no thread is running one of its methods.
		assertEquals("", text(dkss, R.id.dkss_dkje));
		// No refused count leaves its worker behind.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().equals(DkssActivity.GetEstimate.class.getName())));
	}
}
