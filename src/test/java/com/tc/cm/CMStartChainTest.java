package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The start chain: launcher, welcome pages, city list, a download, and the main screen of that city. */
@RunWith(RobolectricTestRunner.class)
public class CMStartChainTest {

	@Test
	public void freshInstallReachesTheMainScreenOfADownloadedCity() throws Exception {
		CMHost.boot();
		Activity activity = CMHost.follow(CMHost.start(new Intent(RuntimeEnvironment.getApplication(), CMCoverActivity.class)), 2000);
		assertTrue(activity instanceof CMWelcomeActivity);

		ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		pager.setCurrentItem(1);
		CMHost.idle();
		View lastPage = pager.getChildAt(0).findViewById(R.id.welcome_item_opt).isShown() ? pager.getChildAt(0) : pager.getChildAt(1);
		assertTrue(lastPage.findViewById(R.id.welcome_item_opt_go).performClick());
		activity = CMHost.follow(activity, 2000);
		assertTrue(activity instanceof CMDownloadActivity);

		final ListView list = (ListView) activity.findViewById(R.id.tc_simple_listview);
		final View row = rowOf(list, "柳湾");
		row.findViewById(R.id.cm_download_right).performClick();
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CMHost.texts(rowOf(list, "柳湾")).contains("打开");
			}
		});
		list.performItemClick(rowOf(list, "柳湾"), list.indexOfChild(rowOf(list, "柳湾")), 0);
		activity = CMHost.follow(activity, 2000);
		assertTrue(activity instanceof CMMainActivity);
		assertEquals("柳湾", CMData.getInstance().getMetro().cityName);
		assertTrue(CMHost.texts(activity.getWindow().getDecorView()).contains("柳湾"));
	}

	private static View rowOf(ListView list, String city) {
		CMHost.idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (CMHost.texts(list.getChildAt(i)).contains(city)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(city + " not listed");
	}
}
