/*
 * Base activity that creates a TCActivityAbstractClass for itself and, whenever a content view is
 * set, binds that view's action bar and then calls onInitActionBar, where subclasses set titles
 * and buttons.
 */
package com.tc;

import android.app.Activity;
import android.os.Bundle;

/** Activity base: the application, the action bar helper and the onInitActionBar hook. */
public class TCActivity extends Activity {

	protected TCApplication tcApplication;

	public TCActivityAbstractClass tcActivityAbstractClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so that it exists before any content view is set, since
		// onContentChanged uses it.
		tcActivityAbstractClass = new TCActivityAbstractClass(this);
		super.onCreate(savedInstanceState);
		tcApplication = (TCApplication) getApplication();
	}

	/** Each time the content view is set: binds its action bar, then runs onInitActionBar. */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Bound before the hook runs, so onInitActionBar can already use the helper's fields.
		tcActivityAbstractClass.initActionBar();
		onInitActionBar();
	}

	/** Sets up the action bar; runs right after the content view is set. */
	protected void onInitActionBar() {
	}
}
