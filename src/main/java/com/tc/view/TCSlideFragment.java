/*
 * Stacks three views: a behind container for the side fragment, an above container for the middle
 * fragment, and a transparent strip on top. Opening a side replaces the behind fragment, slides
 * the above container by an offset and moves the strip over the part of the middle still in view.
 * Closing slides back, hides the strip and removes the side fragment after the animation.
 * showingIndex and sideFragment record the open side, and the listener hears of each change.
 */
package com.tc.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tc.cm.R;

/**
 * A slide menu: the middle fragment lies above, and a left or right fragment is shown by sliding
 * the middle aside so that a strip of it, width px wide, stays in view. A tap on that strip, or
 * showMidFragment, slides it back. The fragments are children of this one.
 */
public class TCSlideFragment extends Fragment {

	public interface TCSlideFragmentListener {

		public void onRightShow(Fragment midFragment, Fragment rightFragment);

		/** toShowMidFragment is null when the user closed the side by a tap on the middle. */
		public void onMidShowFromRight(Fragment formerMidFragment, Fragment toShowMidFragment);

		public void onMidShowFromLeft(Fragment formerMidFragment, Fragment toShowMidFragment);

		public void onLeftShow(Fragment midFragment, Fragment leftFragment);
	}

	/**
	 * Values of showingIndex; the sign is the side that is open.
	 */
	public static final int SHOWING_LEFT = -1;
	public static final int SHOWING_MID = 0;
	public static final int SHOWING_RIGHT = 1;

	private static final long SLIDE_TIME = 250;

	/**
	 * Covers the visible strip of the middle while a side is open, so a tap there closes the side
	 * and does not reach the middle.
	 */
	private View aboveContainer;
	private View behindContainer;
	private View midStrip;
	private Fragment midFragment;
	private Fragment sideFragment;
	private int showingIndex = SHOWING_MID;
	private TCSlideFragmentListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		behindContainer = inflater.inflate(R.layout.tc_slide_fragment_behind_container, root, false);
		aboveContainer = inflater.inflate(R.layout.tc_slide_fragment_above_container, root, false);
		midStrip = new View(getActivity());
		midStrip.setVisibility(View.GONE);
		// Closing by tap keeps the same middle, so the listener gets null as the fragment to show.
		midStrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeSide(midFragment, null);
			}
		});
		root.addView(behindContainer);
		root.addView(aboveContainer);
		root.addView(midStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	public void setTCSlideFragmentListener(TCSlideFragmentListener listener) {
		this.listener = listener;
	}

	/** SHOWING_MID (0) while the middle shows, SHOWING_LEFT or SHOWING_RIGHT while a side is open. */
	public int getCurrentShowingIndex() {
		return showingIndex;
	}

	/** Shows this fragment in the middle (it stays if it is there already) and closes an open side. */
	public void showMidFragment(Fragment fragment) {
		if (fragment != midFragment) {
			// Replaces only if the fragment is new, so showing the current one again keeps its
			// state.
			getChildFragmentManager().beginTransaction().replace(R.id.tc_slide_fragment_above_container, fragment)
					.commitAllowingStateLoss();
		}
		Fragment formerMidFragment = midFragment;
		midFragment = fragment;
		// Closes only if a side is open; with the middle already showing, the listener is not
		// called.
		if (showingIndex != SHOWING_MID) {
			closeSide(formerMidFragment, fragment);
		}
	}

	/** Shows the fragment on the left; width px of the middle stay in view on the right. */
	public void showLeftFragment(Fragment fragment, int width) {
		showSide(fragment, width, SHOWING_LEFT);
		if (listener != null) {
			listener.onLeftShow(midFragment, fragment);
		}
	}

	/** Shows the fragment on the right; width px of the middle stay in view on the left. */
	public void showRightFragment(Fragment fragment, int width) {
		showSide(fragment, width, SHOWING_RIGHT);
		if (listener != null) {
			listener.onRightShow(midFragment, fragment);
		}
	}

	private void showSide(Fragment fragment, int width, int index) {
		getChildFragmentManager().beginTransaction().replace(R.id.tc_slide_fragment_behind_container, fragment)
				.commitAllowingStateLoss();
		sideFragment = fragment;
		showingIndex = index;
		// Before layout the view width is 0, so the screen width is used instead.
		int rootWidth = getView().getWidth() > 0 ? getView().getWidth() : getResources().getDisplayMetrics().widthPixels;
		// With rootWidth 1080 and width 200, left gives 880 (the middle slides right, leaving its
		// left 200 px in view) and right gives -880.
		int offset = index == SHOWING_LEFT ? rootWidth - width : width - rootWidth;
		if (index == SHOWING_LEFT) {
			// Padding keeps the side fragment out from under the strip of the middle that stays in
			// view.
			behindContainer.setPadding(0, 0, width, 0);
		} else {
			behindContainer.setPadding(width, 0, 0, 0);
		}
		aboveContainer.animate().cancel();
		// The listener is cleared so the end of an earlier closing animation does not run on this
		// opening one.
		aboveContainer.animate().translationX(offset).setDuration(SLIDE_TIME).setListener(null);
		// The strip is moved at once to its end place, so it covers the middle's strip during the
		// slide.
		midStrip.setTranslationX(offset);
		midStrip.setVisibility(View.VISIBLE);
	}

	/** Slides the middle back, drops the side fragment and tells the listener. */
	private void closeSide(Fragment formerMidFragment, Fragment toShowMidFragment) {
		final int closedIndex = showingIndex;
		final Fragment closedSide = sideFragment;
		// State is reset at once, so a new showSide during the animation sees the middle as
		// showing.
		showingIndex = SHOWING_MID;
		sideFragment = null;
		midStrip.setVisibility(View.GONE);
		aboveContainer.animate().cancel();
		aboveContainer.animate().translationX(0).setDuration(SLIDE_TIME).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// The removal waits for the slide to finish so the side stays visible while it is
				// covered. It is skipped if another side opened meanwhile, since sideFragment is
				// then set, or if this fragment is detached.
				if (closedSide != null && sideFragment == null && isAdded()) {
					getChildFragmentManager().beginTransaction().remove(closedSide).commitAllowingStateLoss();
				}
			}
		});
		// The listener is told at once, without waiting for the animation to finish.
		if (listener != null) {
			if (closedIndex == SHOWING_LEFT) {
				listener.onMidShowFromLeft(formerMidFragment, toShowMidFragment);
			} else {
				listener.onMidShowFromRight(formerMidFragment, toShowMidFragment);
			}
		}
	}
}
