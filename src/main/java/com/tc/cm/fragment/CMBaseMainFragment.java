package com.tc.cm.fragment;

import com.tc.TCFragment;

/**
 * Base of the main screen's middle pages. The widths of their action bar buttons size the side
 * panels; disableImmersiveMode() comes from TCFragment.
 */
public abstract class CMBaseMainFragment extends TCFragment {

	public abstract int getLeftBtnWidth();

	public abstract int getRightBtnWidth();
}
