/*
 * Robolectric tests of TCFragment. HostActivity provides one FrameLayout container, and host()
 * adds a BarFragment there whose inflated layout is bound as its action bar. The tests check that
 * the init listener is called exactly once, after layout, with the fragment itself. They also
 * check that setMidAction with a view removes a fragment the middle held earlier and keeps the
 * title beside the new view.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tc.cm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCFragmentTest {

	/**
	 * Id set in code on the FrameLayout that HostActivity builds; host() uses it as the
	 * transaction's container.
	 */
	static final int CONTAINER = 0x7f990001;

	public static class HostActivity extends TCFragmentActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout content = new FrameLayout(this);
			content.setId(CONTAINER);
			setContentView(content);
		}
	}

	/** A fragment whose view has an action bar. */
	public static class BarFragment extends TCFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.tc_simple_container_layout, container, false);
			// Binds the action bar fields, such as tc_action_bar_left_btn, from this view; the
			// tests read those fields afterwards.
			initTCActionbarFromView(view);
			return view;
		}
	}

	private static HostActivity host(Fragment fragment) {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// commitNow adds the fragment at once. Idling the main looper for 100 ms then lets posted
		// work, such as the init callback, run before the asserts.
		activity.getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	@Test
	public void setOnInitListenerCallsBackOnceWithTheFragmentWhenItsViewIsLaidOut() {
		final BarFragment fragment = new BarFragment();
		final List<Object> calls = new ArrayList<Object>();
		final boolean[] laidOut = new boolean[1];
		fragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object obj) {
				calls.add(obj);
				// A measured height above zero shows that the callback came after a layout pass,
				// not merely after the view was created.
				laidOut[0] = status && fragment.tc_action_bar_left_btn.getMeasuredHeight() > 0;
			}
		});
		host(fragment);
		assertEquals(1, calls.size());
		assertSame(fragment, calls.get(0));
		assertTrue(laidOut[0]);
	}

	@Test
	public void setMidActionReplacesWhatTheMiddleHeld() {
		BarFragment fragment = new BarFragment();
		host(fragment);
		Fragment searchFragment = new BarFragment();
		fragment.setMidAction(searchFragment);
		// Idling runs any work that setMidAction posted before isAdded and the title's visibility
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(searchFragment.isAdded());
		assertEquals(View.GONE, fragment.tc_action_bar_title.getVisibility());

		TextView searchView = new TextView(fragment.getActivity());
		fragment.setMidAction(searchView);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(searchFragment.isAdded());
		ViewGroup middle = fragment.tc_action_bar_middle_container;
		// After a view replaces the fragment, the middle container holds the title at index 0 and
		// the new view at index 1.
		assertEquals(2, middle.getChildCount());
		assertSame(fragment.tc_action_bar_title, middle.getChildAt(0));
		assertSame(searchView, middle.getChildAt(1));
	}
}
