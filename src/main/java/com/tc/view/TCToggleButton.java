/*
 * Shows an on/off state as one of two images and reports each change to an optional listener. Taps
 * and setToggle both go through changeTo, which stores the state, swaps the image and then calls
 * the listener. The listener's second argument is true only for taps.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.cm.R;

/**
 * An on/off switch shown by the tc_on and tc_off images. A tap flips it and tells the listener
 * with fromTouchOrSet true; setToggle tells it with false.
 */
public class TCToggleButton extends ImageView {

	public interface TCToggleChangedListner {
		void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet);
	}

	private boolean on;
	private TCToggleChangedListner tcToggleChangedListner;

	public TCToggleButton(Context context) {
		this(context, null);
	}

	public TCToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setImageResource(R.drawable.tc_off);
	}

	public void setOnTCToggleChangedListner(TCToggleChangedListner tcToggleChangedListner) {
		this.tcToggleChangedListner = tcToggleChangedListner;
	}

	public void setToggle(boolean on) {
		changeTo(on, false);
	}

	@Override
	public boolean performClick() {
		changeTo(!on, true);
		return super.performClick();
	}

	/**
	 * The listener is called even when the state does not change; for example, setToggle(false) on
	 * a button that is already off still reports false.
	 */
	private void changeTo(boolean on, boolean fromTouch) {
		this.on = on;
		setImageResource(on ? R.drawable.tc_on : R.drawable.tc_off);
		if (tcToggleChangedListner != null) {
			tcToggleChangedListner.onCheckedChanged(on, fromTouch);
		}
	}
}
