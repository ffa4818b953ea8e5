/*
 * Gives the main screen's pages a shared "my" button and a way to measure the widths of their
 * action bar buttons.
 */
package com.tc.cm.fragment;

import android.view.View;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

/**
 * Base of the main screen's middle pages. The widths of their action bar buttons size the side
 * panels; disableImmersiveMode() comes from TCFragment.
 */
public abstract class CMBaseMainFragment extends TCFragment {

	/** The bar's left button: "my" (我的), opening the left panel. */
	protected void setShowLeftAction() {
		// The click casts the host to CMMainActivity, so these pages work only inside that
		// activity.
		setLeftAction(R.drawable.cm_action_bar_my, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CMMainActivity) getHostActivty()).showLeft();
			}
		});
	}

	public int getLeftBtnWidth() {
		// Measures the button first, so its width is known even before layout has run.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
}
