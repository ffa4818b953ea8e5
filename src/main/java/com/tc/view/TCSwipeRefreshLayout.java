/*
 * Hands mostly horizontal drags to the layout's children instead of starting a refresh. Each
 * gesture's down point is stored. Once a move goes farther sideways than both the touch slop and
 * its vertical distance, interception is refused for the rest of that gesture.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull to refresh that leaves mostly horizontal drags to its content (the banner pager in the
 * list's header): the support layout ignores a ListView's requests not to intercept.
 */
public class TCSwipeRefreshLayout extends SwipeRefreshLayout {

	private int touchSlop;
	private float downX;
	private float downY;
	private boolean horizontalDrag;

	public TCSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			horizontalDrag = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// The flag is cleared only on ACTION_DOWN, so a drag that later turns vertical still
			// belongs to the child until the finger lifts.
			if (!horizontalDrag && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				horizontalDrag = true;
			}
			break;
		}
		if (horizontalDrag) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
