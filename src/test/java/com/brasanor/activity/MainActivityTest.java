/*
 * Builds the main activity under Robolectric after TestSupport.server() and checks the application
 * class, the local version, a tool grid of 13 entries and a loaded news list. It then clicks two
 * grid entries: position 1 must start AccountMessageActivity by intent, and position 12 must put
 * AboutFragment into the main_morecontent container.
 */
package com.brasanor.activity;

import static com.brasanor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanor.TestSupport;
import com.brasanor.app.MyApplication;
import com.brasanor.hfmisfy.R;
import com.brasanor.update.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsThroughTheApplicationWithEveryEntryAndTheNews() throws Exception {
		// Runs before the activity is built, because the news list begins loading during setup().
		TestSupport.server();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertEquals(1, Config.localVersion);
		GridView grid = (GridView) main.findViewById(R.id.tool_gridView);
		assertEquals(13, grid.getAdapter().getCount());
		ListView news = (ListView) main.findViewById(R.id.listView);
		// The news load is asynchronous, so the count is polled. The adapter holds two rows beyond
		// the items (an empty list counts 2), so 22 means 20 news items.
		waitFor(() -> news.getAdapter().getCount() == 22);
		// Row 1 is the first news item, because row 0 is the extra leading row.
		TextView title = (TextView) news.getAdapter().getView(1, null, news).findViewById(R.id.news_item_title);
		assertTrue(title.getText().length() > 0);

		// Activities start by intent; fragments replace the container.
		grid.performItemClick(null, 1, 0);
		assertEquals(AccountMessageActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(null, 12, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_morecontent) instanceof AboutFragment);
	}
}
