/*
 * Walks a fresh install from CMCoverActivity to the last welcome page, where a checkbox decides
 * whether the go button also shares to the WeChat timeline. WXAPIFactory.SENT records each
 * request, and timelineShares counts the timeline shares among them. The first test then downloads
 * a city, opens it and checks that CMMainActivity loaded that city's metro. The second test lowers
 * WXAPIFactory.supportAPI and checks that nothing is shared.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** The start chain: launcher, welcome pages and their share, city list, a download, and the main screen of that city. */
@RunWith(RobolectricTestRunner.class)
public class CMStartChainTest {

	/** Starts the app on a fresh install and turns to the last welcome page. */
	private static View lastWelcomePage() throws Exception {
		CMHost.boot();
		// SENT is static and outlives each test, so it is cleared here to make timelineShares
		// count only this run's requests.
		WXAPIFactory.SENT.clear();
		Activity activity = CMHost.follow(CMHost.start(new Intent(RuntimeEnvironment.getApplication(), CMCoverActivity.class)), 2000);
		assertTrue(activity instanceof CMWelcomeActivity);

		ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		pager.setCurrentItem(1, false);
		CMHost.idle();
		// A ViewPager's child order need not match its page order, so the page whose option area
		// is shown is chosen instead of assuming child 1.
		return pager.getChildAt(0).findViewById(R.id.welcome_item_opt).isShown() ? pager.getChildAt(0) : pager.getChildAt(1);
	}

	/** The timeline shares sent to the WeChat stand-in. */
	private static int timelineShares() {
		int shares = 0;
		for (BaseReq req : WXAPIFactory.SENT) {
			if (req instanceof SendMessageToWX.Req && ((SendMessageToWX.Req) req).scene == SendMessageToWX.Req.WXSceneTimeline) {
				shares++;
			}
		}
		return shares;
	}

	@Test
	public void freshInstallReachesTheMainScreenOfADownloadedCity() throws Exception {
		View lastPage = lastWelcomePage();
		Activity activity = (Activity) lastPage.getContext();
		// With the default supportAPI the box starts selected, so one click on go both shares once
		// to the timeline and moves on to the download list.
		assertTrue(lastPage.findViewById(R.id.welcome_item_opt_checkbox).isSelected());
		assertTrue(lastPage.findViewById(R.id.welcome_item_opt_go).performClick());
		assertEquals(1, timelineShares());
		activity = CMHost.follow(activity, 2000);
		assertTrue(activity instanceof CMDownloadActivity);

		final ListView list = (ListView) activity.findViewById(R.id.tc_simple_listview);
		final View row = rowOf(list, "柳湾");
		List<String> texts = CMHost.texts(row);
		// Row texts come in view order: index 1 is the data line, 2 the size and 3 the button
		// label.
		assertEquals("11K", texts.get(2));
		assertTrue(texts.get(1).startsWith("数据日期 2026-11-"));
		assertEquals("下载", texts.get(3));
		row.findViewById(R.id.cm_download_right).performClick();
		// The download completes only after the click returns, so the test polls until the row's
		// label turns to 打开.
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

	@Test
	public void withoutTimelineTheShareBoxIsClearAndNothingIsShared() throws Exception {
		// supportAPI is a static field, so the finally block sets it back to 0x21020001 even when
		// an assertion fails, so that later tests see that value.
		WXAPIFactory.supportAPI = 0x21020000;
		try {
			View lastPage = lastWelcomePage();
			assertFalse(lastPage.findViewById(R.id.welcome_item_opt_checkbox).isSelected());
			lastPage.findViewById(R.id.welcome_item_opt_go).performClick();
			assertEquals(0, timelineShares());
		} finally {
			WXAPIFactory.supportAPI = 0x21020001;
		}
	}

	/**
	 * Idles the looper and lays out the list so its rows exist as children, then returns the first
	 * child whose texts contain the city. Rows outside the laid-out area are not searched, and a
	 * missing city fails the test.
	 */
	static View rowOf(ListView list, String city) {
		CMHost.idle();
		CMHost.layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (CMHost.texts(list.getChildAt(i)).contains(city)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(city + " not listed");
	}
}
