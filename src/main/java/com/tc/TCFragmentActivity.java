/*
 * Base fragment activity that mirrors TCActivity: it owns a TCActivityAbstractClass, rebinds the
 * action bar and calls onInitActionBar on each content change, and keeps the support fragment
 * manager in fragmentManager; TCFragment reaches the helper through it.
 */
package com.tc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/** Fragment activity base: as TCActivity, plus the support fragment manager. */
public class TCFragmentActivity extends FragmentActivity {

	protected TCApplication tcApplication;

	protected FragmentManager fragmentManager;

	public TCActivityAbstractClass tcActivityAbstractClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Made before super.onCreate so it exists before any content view is set.
		tcActivityAbstractClass = new TCActivityAbstractClass(this);
		super.onCreate(savedInstanceState);
		tcApplication = (TCApplication) getApplication();
		fragmentManager = getSupportFragmentManager();
	}

	/** Each time the content view is set: binds its action bar, then runs onInitActionBar. */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		tcActivityAbstractClass.initActionBar();
		onInitActionBar();
	}

	/** Sets up the action bar; runs right after the content view is set. */
	protected void onInitActionBar() {
	}
}
