/*
 * Adds no behavior to ListView; both constructors pass straight through so layouts can inflate it.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list the layouts name for the home page: a ListView, used with a header view.
 */
public class TCListView extends ListView {

	public TCListView(Context context) {
		super(context);
	}

	public TCListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
