/*
 * Robolectric tests of the helper that TCActivity exposes as tcActivityAbstractClass. BarActivity
 * turns on immersive mode and then sets a layout that contains the action bar. The tests check
 * three things: onInitActionBar runs once with the bar's views bound, the status bar placeholder
 * follows immersive mode on and off, and each row of the recommend dialog calls its listener
 * method and closes the dialog.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCActivityAbstractClassTest {

	/** Turns immersive mode on before its content (with the action bar) is set. */
	public static class BarActivity extends TCActivity {

		/**
		 * Counts onInitActionBar calls; the first test expects exactly 1 after create.
		 */
		int initCalls;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Immersive mode is set before setContentView, so the placeholder test shows that a
			// mode chosen beforehand still takes effect once the bar is inflated.
			tcActivityAbstractClass.enableImmersiveMode(false);
			setContentView(R.layout.tc_simple_container_layout);
		}

		@Override
		protected void onInitActionBar() {
			initCalls++;
			tcActivityAbstractClass.setTitle("标题");
		}
	}

	@Test
	public void onInitActionBarRunsOnceTheContentIsSetWithTheBarBound() {
		BarActivity activity = Robolectric.buildActivity(BarActivity.class).create().get();
		assertEquals(1, activity.initCalls);
		assertEquals("标题", ((TextView) activity.findViewById(R.id.tc_action_bar_title)).getText().toString());
	}

	@Test
	public void immersiveModeSetBeforeTheContentShowsTheStatusBarPlaceholder() {
		BarActivity activity = Robolectric.buildActivity(BarActivity.class).create().get();
		View placeholder = activity.findViewById(R.id.tc_action_bar_statusbar_placeholder);
		// The placeholder's height is compared with statusBarHeight, so a zero height would match
		// trivially; this check rules that out.
		assertTrue(TCApplication.statusBarHeight > 0);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		assertEquals(TCApplication.statusBarHeight, placeholder.getLayoutParams().height);
		activity.tcActivityAbstractClass.disableImmersiveMode();
		assertEquals(View.GONE, placeholder.getVisibility());
	}

	@Test
	public void getRecommendDialogCallsTheRowsMethodAndCloses() {
		BarActivity activity = Robolectric.buildActivity(BarActivity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		TCUtil.TCRecommendListener listener = new TCUtil.TCRecommendListener() {

			@Override
			public void onWeixinTimeline() {
				calls.add("timeline");
			}

			@Override
			public void onWeixin() {
				calls.add("weixin");
			}

			@Override
			public void onTencentWeibo() {
				calls.add("tencent");
			}

			@Override
			public void onSinaWeibo() {
				calls.add("sina");
			}

			@Override
			public void onSMS() {
				calls.add("sms");
			}

			@Override
			public void onMail() {
				calls.add("mail");
			}
		};
		// Rows and expected calls line up by index; the cancel row is an extra seventh entry that
		// has no call of its own.
		int[] rows = { R.id.tc_recommend_dialog_mail, R.id.tc_recommend_dialog_message, R.id.tc_recommend_dialog_sina,
				R.id.tc_recommend_dialog_tencent, R.id.tc_recommend_dialog_weixin,
				R.id.tc_recommend_dialog_weixin_timeline, R.id.tc_recommend_dialog_cancel };
		String[] expected = { "mail", "sms", "sina", "tencent", "weixin", "timeline" };
		for (int i = 0; i < rows.length; i++) {
			// A new dialog is built for every row because each click closes the one that is shown.
			Dialog dialog = activity.tcActivityAbstractClass.getRecommendDialog(false, false, false, listener);
			dialog.show();
			dialog.findViewById(rows[i]).performClick();
			assertFalse(dialog.isShowing());
			// Math.min caps the count: rows 0 to 5 each add one call, and cancel at i = 6 adds
			// none, so the size stays 6.
			assertEquals(Math.min(i + 1, expected.length), calls.size());
			if (i < expected.length) {
				assertEquals(expected[i], calls.get(i));
			}
		}
	}
}
