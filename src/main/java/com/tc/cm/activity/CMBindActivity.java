/*
 * Picks a sign-in flow from BIND_TYPE in onCreate. For WEIXIN it shows a login page whose button
 * starts the login through the application's TCWeiXin object. SINA and TENCENT start an
 * authorisation at once, answered by the shared bindListener. The progress dialog is shown before
 * each call and dismissed in its callback. Every exit goes through finish, which plays the
 * top-down close animation. Any other BIND_TYPE, or none, sets no content.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;

/**
 * Sign-in and binding. Extra BIND_TYPE: "WEIXIN" shows the WeChat login page; its login saves the
 * user, sends broadcast 27 and returns RESULT_OK; close or back returns RESULT_CANCELED.
 * "SINA" and "TENCENT" authorise that Weibo and return RESULT_OK, or RESULT_CANCELED when it
 * fails. Extras category, action and label: the tracking of the login tap.
 */
public class CMBindActivity extends CMActivity {

	public static final String BIND_TYPE = "BIND_TYPE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bindType = getIntent().getStringExtra(BIND_TYPE);
		if ("WEIXIN".equals(bindType)) {
			setContentView(R.layout.tc_weixin_login_layout);
			findViewById(R.id.tc_weixin_login_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tracking happens on the tap, before the outcome is known.
					trackLogin();
					getCMProgressDialog().show();
					cmApplication.getTCWeiXin().login(new TCStatusListener() {

						@Override
						public void onTCStatus(boolean readyOrFinished, Object obj) {
							// The dialog is dismissed on both outcomes; after a failed login the
							// page stays open for another try.
							getCMProgressDialog().dismiss();
							if (readyOrFinished) {
								// TCWeiXin has saved the user.
								sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 27));
								setResult(RESULT_OK);
								finish();
							} else {
								Toast.makeText(cmApplication, "微信登录失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			findViewById(R.id.tc_weixin_close).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The close button takes the same path as the back key: RESULT_CANCELED, then
					// finish.
					onBackPressed();
				}
			});
		} else if ("SINA".equals(bindType)) {
			getCMProgressDialog().show();
			// The result arrives through bindListener, which finishes the activity on either
			// outcome.
			cmApplication.getTCSinaWeibo().authorize(this, bindListener);
		} else if ("TENCENT".equals(bindType)) {
			getCMProgressDialog().show();
			cmApplication.getTCTencentWeibo().authorize(this, bindListener);
		}
	}

	/**
	 * This is a field initialiser, so the listener exists before onCreate hands it to authorize,
	 * even though it is declared below onCreate.
	 */
	private TCStatusListener bindListener = new TCStatusListener() {

		@Override
		public void onTCStatus(boolean readyOrFinished, Object obj) {
			getCMProgressDialog().dismiss();
			Toast.makeText(cmApplication, readyOrFinished ? R.string.tc_bind_success : R.string.tc_bind_failed,
					Toast.LENGTH_SHORT).show();
			// RESULT_OK only on success; on failure the caller sees RESULT_CANCELED.
			setResult(readyOrFinished ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	};

	/** The caller's category (after the city name), action and label; without an action, the action is the tap. */
	private void trackLogin() {
		String category = getIntent().getStringExtra("category");
		// Without a category extra nothing is tracked.
		if (category != null) {
			CMData.Metro metro = CMData.getInstance().getMetro();
			String action = getIntent().getStringExtra("action");
			String label = getIntent().getStringExtra("label");
			// The event category is the city name followed by the caller's category, or the
			// category alone when no metro is loaded. City "X" and category "Y" give "XY".
			TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + category,
					action != null ? action : "微信登录按钮点击", label);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// This runs for every finish, so success, cancel and back all close with the same
		// animation.
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}
}
