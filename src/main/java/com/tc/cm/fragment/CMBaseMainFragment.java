package com.tc.cm.fragment;

import com.tc.TCFragment;
import com.tc.TCUtil;

/**
 * Base of the main screen's middle pages. The widths of their action bar buttons size the side
 * panels; disableImmersiveMode() comes from TCFragment.
 */
public abstract class CMBaseMainFragment extends TCFragment {

	public int getLeftBtnWidth() {
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}

	public int getRightBtnWidth() {
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
}
