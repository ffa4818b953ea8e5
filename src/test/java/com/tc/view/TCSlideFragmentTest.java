/*
 * Hosts a slide fragment in a test activity and drives it through left, middle and right pages. It
 * checks the showing index, how far the above container slides, which pages stay attached, and the
 * listener calls in order. Every show call is followed by settle(), which runs the main looper a
 * second ahead so animations and fragment transactions finish before the asserts. Listener calls
 * are recorded as strings built from page labels, so one assert at the end checks the whole
 * sequence.
 */
package com.tc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tc.TCApplication;
import com.tc.TCFragmentActivity;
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
public class TCSlideFragmentTest {

	/**
	 * The host's content layout takes this fixed id, and the slide fragment is added into it under
	 * the same id.
	 */
	static final int CONTAINER = 0x7f990001;

	/**
	 * Adds the slide fragment with commitNow in onCreate, so its view exists once setup() returns
	 * and the test can read its width and children.
	 */
	public static class HostActivity extends TCFragmentActivity {

		TCSlideFragment slide = new TCSlideFragment();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout content = new FrameLayout(this);
			content.setId(CONTAINER);
			setContentView(content);
			fragmentManager.beginTransaction().add(CONTAINER, slide).commitNow();
		}
	}

	/**
	 * A labelled page with an empty view. name() reads the label back, and gives "null" for an
	 * absent fragment.
	 */
	public static class PageFragment extends Fragment {

		String label;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new View(getActivity());
		}
	}

	private static String name(Fragment f) {
		return f == null ? "null" : ((PageFragment) f).label;
	}

	private static PageFragment page(String label) {
		PageFragment page = new PageFragment();
		page.label = label;
		return page;
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showingIndexAndListenerFollowTheShownSide() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		TCSlideFragment slide = activity.slide;
		final List<String> events = new ArrayList<String>();
		slide.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {

			@Override
			public void onRightShow(Fragment midFragment, Fragment rightFragment) {
				events.add("right " + name(midFragment) + " " + name(rightFragment));
			}

			@Override
			public void onMidShowFromRight(Fragment formerMidFragment, Fragment toShowMidFragment) {
				events.add("midFromRight " + name(formerMidFragment) + " " + name(toShowMidFragment));
			}

			@Override
			public void onMidShowFromLeft(Fragment formerMidFragment, Fragment toShowMidFragment) {
				events.add("midFromLeft " + name(formerMidFragment) + " " + name(toShowMidFragment));
			}

			@Override
			public void onLeftShow(Fragment midFragment, Fragment leftFragment) {
				events.add("left " + name(midFragment) + " " + name(leftFragment));
			}
		});
		PageFragment mid = page("mid");
		PageFragment otherMid = page("otherMid");
		PageFragment left = page("left");
		PageFragment right = page("right");
		View above = slide.getView().findViewById(R.id.tc_slide_fragment_above_container);
		// The slide distances below are measured from this width, less the 100 passed to the show
		// calls.
		int width = slide.getView().getWidth();

		slide.showMidFragment(mid);
		settle();
		assertEquals(0, slide.getCurrentShowingIndex());
		assertTrue(mid.isAdded());

		slide.showLeftFragment(left, 100);
		settle();
		assertEquals(TCSlideFragment.SHOWING_LEFT, slide.getCurrentShowingIndex());
		assertTrue(left.isAdded());
		// Opening the left side moves the above container right by width - 100; for a 1080 wide
		// view that is 980, leaving a 100 strip of it in view.
		assertEquals(width - 100, above.getTranslationX(), 0.5);

		// Showing the same middle page again closes the left side: the container slides back to 0,
		// the left page is detached and midFromLeft is reported with mid as both pages.
		slide.showMidFragment(mid);
		settle();
		assertEquals(0, slide.getCurrentShowingIndex());
		assertEquals(0, above.getTranslationX(), 0.5);
		assertFalse(left.isAdded());
		assertTrue(mid.isAdded());

		slide.showRightFragment(right, 100);
		settle();
		assertEquals(TCSlideFragment.SHOWING_RIGHT, slide.getCurrentShowingIndex());
		// The right side slides the other way, to 100 - width; for a 1080 wide view that is -980.
		assertEquals(100 - width, above.getTranslationX(), 0.5);

		// a tap on the strip of the middle that stays in view closes the side
		((ViewGroup) slide.getView()).getChildAt(2).performClick();
		settle();
		assertEquals(0, slide.getCurrentShowingIndex());
		assertFalse(right.isAdded());

		// Swapping the middle page while no side is open detaches the old page.
		slide.showMidFragment(otherMid);
		settle();
		assertTrue(otherMid.isAdded());
		assertFalse(mid.isAdded());

		// There are four events, one per side opened and one per side closed. The first
		// showMidFragment(mid) and the swap to otherMid report nothing, and closing by the tap
		// gives null as the new middle page.
		assertEquals("[left mid left, midFromLeft mid mid, right mid right, midFromRight mid null]", events.toString());
	}
}
