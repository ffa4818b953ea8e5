/*
 * Shows a fixed about page, a back button and a fixed title; the only text filled in is the app
 * name followed by " V" and the version name.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.TCActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

/** About: the app's icon, name, version and copyright. */
public class CMAboutUsActivity extends TCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		((TextView) findViewById(R.id.cm_aboutus_app_info)).setText(CMApplication.appName + " V" + CMApplication.appVersionName);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("关于我们");
	}
}
