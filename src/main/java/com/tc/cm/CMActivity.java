/*
 * Base screen that gives the application object as a CMApplication and creates its progress dialog
 * on first request, reusing it after that.
 */
package com.tc.cm;

import android.os.Bundle;

import com.tc.TCActivity;

/** activity 基类: the application and the shared progress dialog; onInitActionBar comes from TCActivity. */
public class CMActivity extends TCActivity {

	protected CMApplication cmApplication;

	private CMProgressDialog cmProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the running application is a CMApplication; tcApplication is read only
		// after super.onCreate has run.
		cmApplication = (CMApplication) tcApplication;
	}

	/** The one progress dialog of this screen; its message stays as last set. */
	public CMProgressDialog getCMProgressDialog() {
		if (cmProgressDialog == null) {
			cmProgressDialog = new CMProgressDialog(this);
		}
		return cmProgressDialog;
	}
}
