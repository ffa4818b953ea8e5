/*
 * Fragment base whose layout includes its own tc_action_bar: the subclass binds it with
 * initTCActionbarFromView, then styles it with the static routines of TCActivityAbstractClass. The
 * middle of the bar holds either a plain view or a child fragment, and midFragment tracks the
 * latter so switching back to a view removes it. Immersive mode is delegated to the host
 * TCFragmentActivity, and an optional listener hears when the view is ready.
 */
package com.tc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.cm.R;

/** Fragment base: its own action bar (a tc_action_bar in its view), status bar mode, init callback. */
public class TCFragment extends Fragment {

	/**
	 * Null until initTCActionbarFromView is called; the setters and getTCActionbarHeight use them
	 * unchecked.
	 */
	protected ImageView tc_action_bar_left_btn;
	protected ImageView tc_action_bar_right_btn;
	protected TextView tc_action_bar_title;
	protected ViewGroup tc_action_bar_middle_container;
	protected View tc_action_bar_statusbar_placeholder;

	private TCStatusListener onInitListener;
	private Fragment midFragment;

	public TCFragmentActivity getHostActivty() {
		return (TCFragmentActivity) getActivity();
	}

	/** Binds the action bar inside the fragment's view (the include may carry another id). */
	public void initTCActionbarFromView(View root) {
		tc_action_bar_left_btn = (ImageView) root.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_right_btn = (ImageView) root.findViewById(R.id.tc_action_bar_right_btn);
		tc_action_bar_title = (TextView) root.findViewById(R.id.tc_action_bar_title);
		tc_action_bar_middle_container = (ViewGroup) root.findViewById(R.id.tc_action_bar_middle_container);
		tc_action_bar_statusbar_placeholder = root.findViewById(R.id.tc_action_bar_statusbar_placeholder);
	}

	/** The left button with this icon, background colour resource (or -7 for none) and click. */
	public void setLeftAction(int iconRes, int bgColorRes, View.OnClickListener listener) {
		TCActivityAbstractClass.setAction(tc_action_bar_left_btn, iconRes, bgColorRes, listener);
	}

	public void setRightAction(int iconRes, int bgColorRes, View.OnClickListener listener) {
		TCActivityAbstractClass.setAction(tc_action_bar_right_btn, iconRes, bgColorRes, listener);
	}

	/** Puts the view in the middle of the bar, in place of the title and of what was there. */
	public void setMidAction(View view) {
		// The fragment is removed only while the child manager still holds it;
		// commitAllowingStateLoss lets this run even after the state was saved.
		if (midFragment != null && getChildFragmentManager().getFragments().contains(midFragment)) {
			getChildFragmentManager().beginTransaction().remove(midFragment).commitAllowingStateLoss();
		}
		midFragment = null;
		TCActivityAbstractClass.setMidView(tc_action_bar_middle_container, tc_action_bar_title, view);
	}

	/** Shows the fragment (a child of this one) in the middle of the bar, in place of what was there. */
	public void setMidAction(Fragment fragment) {
		TCActivityAbstractClass.clearMidView(tc_action_bar_middle_container, tc_action_bar_title);
		// The container must keep the id tc_action_bar_middle_container inside this fragment's
		// view, as replace finds it by id; replace also drops any fragment shown there before.
		getChildFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, fragment)
				.commitAllowingStateLoss();
		midFragment = fragment;
	}

	/** The height of the fragment's action bar, its status bar placeholder included. */
	public int getTCActionbarHeight() {
		// The bar is taken to be the placeholder's parent, so the placeholder must sit directly
		// inside the bar; the bar is measured here because it may not be laid out yet.
		View bar = (View) tc_action_bar_statusbar_placeholder.getParent();
		TCUtil.measureView(bar);
		return bar.getMeasuredHeight();
	}

	public int getStatusBarHeight() {
		return TCApplication.statusBarHeight;
	}

	/** The host's immersive mode (see TCActivityAbstractClass), with this bar's placeholder filled. */
	public boolean enableImmersiveMode(boolean translucentNavigation) {
		// The host's helper sets the window flags and fills its own placeholder; this fragment's
		// placeholder is filled only when that succeeded, i.e. from KitKat on.
		boolean enabled = getHostActivty().tcActivityAbstractClass.enableImmersiveMode(translucentNavigation);
		if (enabled) {
			TCActivityAbstractClass.showStatusBarPlaceholder(tc_action_bar_statusbar_placeholder, true);
		}
		return enabled;
	}

	public void disableImmersiveMode() {
		getHostActivty().tcActivityAbstractClass.disableImmersiveMode();
		TCActivityAbstractClass.showStatusBarPlaceholder(tc_action_bar_statusbar_placeholder, false);
	}

	/**
	 * The listener gets (true, this fragment) once the fragment's view is created and laid out;
	 * it may be set before the fragment is added. Subclasses that override onViewCreated call super.
	 */
	public void setOnInitListener(TCStatusListener listener) {
		onInitListener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (onInitListener != null) {
			// Copied into a final local so the posted call uses the listener set at this moment.
			final TCStatusListener listener = onInitListener;
			// post delays the call until the view is attached and the main thread's pending work,
			// layout included, has run.
			view.post(new Runnable() {

				@Override
				public void run() {
					listener.onTCStatus(true, TCFragment.this);
				}
			});
		}
	}
}
