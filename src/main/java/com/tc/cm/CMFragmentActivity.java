/*
 * Base activity that registers a broadcast receiver on CMApplication.BROAD_CAST_FILTER in onCreate
 * and unregisters it in onDestroy. The receiver acts on an int event extra: 7 calls the
 * onStationSelected hook, 17 sends the main activity to POSITION_MY and finishes any other screen,
 * and 27 opens in the main activity the position stored by setPositionAfterLogin. It also provides
 * a reused progress dialog, back handling for screens opened from a push, and an exit that stops
 * both services and clears application state.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCFragmentActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.fragment.CMLeftFragment;

import java.util.List;

/** fragment activity 基类 */
public class CMFragmentActivity extends TCFragmentActivity {

	/**
	 * Cast from tcApplication, so the application object must be a CMApplication.
	 */
	protected CMApplication cmApplication;
	
	private BroadcastReceiver cmBroadcastReceiver;
	
	private CMProgressDialog cmProgressDialog;
	
	// 用于 登陆后跳转
	private int mPositionAfterLogin = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmApplication = (CMApplication) tcApplication;
		
		cmBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra reads as 0 and falls to the default branch.
				int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
				switch (event) {
				case 7: {
					onStationSelected();
					break;
				}
				case 17: {
					if (CMFragmentActivity.this instanceof CMMainActivity) {
						// 若为主界面 切换到第一个中间界面
						Handler h = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								((CMMainActivity)CMFragmentActivity.this).showMid(CMLeftFragment.POSITION_MY);
							}
						};
						
						// 延迟 0.5 秒
						h.sendEmptyMessageDelayed(0, 500L);
					} else {
						// 若不为 主界面 返回主界面 finish当前界面
						finish();
					}
					break;
				}
				case 27: {
					if (CMFragmentActivity.this instanceof CMMainActivity) {
						// 若为主界面 切换到登录后要跳转的界面
						if (mPositionAfterLogin != -1) {
							Handler h = new Handler(){
								@Override
								public void handleMessage(Message msg) {
									((CMMainActivity)CMFragmentActivity.this).showMid(mPositionAfterLogin);
									// The field is read when the delayed message arrives, not when
									// the broadcast does. Resetting it means a later event 27 does
									// nothing until a new position is set.
									mPositionAfterLogin = -1;
								}
							};
							
							// 延迟 0.5 秒
							h.sendEmptyMessageDelayed(0, 500L);
						}
					}
					break;
				}
				default:
					break;
				}
			}

		};
		registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
	}
	
	public CMProgressDialog getCMProgressDialog() {
		// Created once per activity and reused. The message is cleared on each call so earlier
		// text does not carry over.
		if(cmProgressDialog == null) {
			cmProgressDialog = new CMProgressDialog(this);
		}
		cmProgressDialog.setMessage(null);
		return cmProgressDialog;
	}
	
	protected void onStationSelected() {
		// do nothing
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// super.onBackPressed has already run. For push-launched screens, if no running task is
		// based on the main activity, the cover activity is started as a launcher intent so the
		// app restarts instead of simply closing.
		if(getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo task : tasks) {
				if (task.baseActivity.equals(new ComponentName(getPackageName(), CMMainActivity.class.getName()))) {
					return;
				}
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(cmApplication, CMCoverActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The null check and reset ensure the receiver is unregistered only once.
		if(cmBroadcastReceiver != null) {
			unregisterReceiver(cmBroadcastReceiver);
			cmBroadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// The push service is started on each resume until it reports that it is working.
		if(!CMApplication.isBPushStartWork()) {
			CMApplication.startBPush(getApplicationContext());
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	// 设置登录后要跳转的位置
	public void setPositionAfterLogin(int position) {
		mPositionAfterLogin = position;
	}
	
	public void exit() {
		// Releases the notice singleton and stops both services before clearing route and business
		// data and finishing.
		CMOperationsNotice.getInstance().release();
		stopService(new Intent(this, CMService.class));
		stopService(new Intent(this, CMDownloadService.class));
		cmApplication.setRouteEmpty();
		cmApplication.clearBusinessData();
		cmApplication.setMainActivityAbstractClass(null);
		finish();
	}
}
