/*
 * Builds the main activity's settings screen. It holds push and voice-notice toggles, home and
 * work station pickers, an app update check, Sina and Tencent weibo binding, and a WEIXIN-type
 * login. Home and work are rows of a setting table in the private user database, each tagged with
 * the current metro's metroAppId and a 1 or 0 flag. The static helpers open, use and close that
 * database on every call. The fragment caches the rows it last read in home and work, so
 * onActivityResult can delete the old row before inserting the new pick; refresh then redraws both
 * names. The login and weibo labels are redrawn on each onResume, and the login label also when a
 * broadcast reaches the receiver registered in onCreateView.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActivityAbstractClass;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.view.TCToggleButton;

public class CMSettingFragment extends CMBaseMainFragment
{
	/**
	 * Table name used for inserts and deletes here; the create and select statements come from
	 * string resources instead.
	 */
	private static final String TABLE_SETTING = "setting";
	
	/**
	 * Request codes that tell onActivityResult which picker returned; the two values only need to
	 * differ from each other.
	 */
	private static final int CALL_FOR_HOME = 37;
	private static final int CALL_FOR_WORK = 47;
	
	private CMApplication cmApplication;
	private CMMainActivity cmMainActivity;
	
	private TextView setting_home_name;
	/**
	 * Row last read by refresh, or null when none is stored. onActivityResult deletes the row with
	 * its id before saving a new pick, so it must be read before the picker returns.
	 */
	private CMSettingData home;
	
	private TextView setting_work_name;
	private CMSettingData work;
	
	private BroadcastReceiver cmBroadcastReceiver;
	
	private CMData.Metro metro; 
	
	private View setting_check_update_arrow;
	private TextView setting_check_update_newversion;
	/**
	 * Pending update read from the main activity by updateUpdateArea. Null means no newer version
	 * is known, and that decides whether a click opens the download link or runs a check.
	 */
	private CMMainActivity.AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement;
	
	private TextView setting_sina_username;
	private TextView setting_tencent_username;
	private View setting_sina_arrow;
	private View setting_tencent_arrow;
	
	private TextView setting_user_name;
	private View setting_user_name_arrow;
	/**
	 * Saved user from refreshLoginStatus. While it is non-null the account row ignores clicks,
	 * even if a null nickname makes the label look logged out.
	 */
	private TCUserInfo userInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view=inflater.inflate(R.layout.fragment_setting, null);
		initTCActionbarFromView(view);
		enableImmersiveMode(false);
		tc_action_bar_title.setText("设置");
		
		cmApplication=(CMApplication) getHostActivty().getApplication();
		cmMainActivity=(CMMainActivity) getHostActivty();
		
		metro=CMData.getInstance().getMetro();
		
		cmBroadcastReceiver=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Intents without this key default to 0 and fall through the switch without
				// effect.
				int broadcastEvent=intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
				
				switch (broadcastEvent)
				{
					// login state changed
					case 27:
					{
						refreshLoginStatus();
						break;
					}
				}
			}
		};
		
		// A new receiver is registered each time the view is created; onDestroyView unregisters
		// it, so the two calls must stay paired.
		getActivity().registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
		
		setLeftAction(R.drawable.cm_action_bar_my, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((CMMainActivity)getHostActivty()).showLeft();
			}
		});
		
		setRightAction(R.drawable.tc_action_bar_aboutus, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getActivity(), CMAboutUsActivity.class));
			}
		});
		
		TCToggleButton setting_push_toggle=(TCToggleButton) view.findViewById(R.id.setting_push_toggle);
		setting_push_toggle.setToggle(cmApplication.isPushEnable());
		setting_push_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner()
		{
			@Override
			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet)
			{
				// Only a change reported with fromTouchOrSet true is written back; a change
				// reported with false leaves the stored preference as it is.
				if(fromTouchOrSet)
				{
					cmApplication.setPushEnable(onOrOff);
				}
			}
		});
		
		TCToggleButton setting_notice_voice_toggle=(TCToggleButton) view.findViewById(R.id.setting_notice_voice_toggle);
		setting_notice_voice_toggle.setToggle(CMService.isCellNoticeWithVoice(cmApplication));
		setting_notice_voice_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner()
		{
			@Override
			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet)
			{
				if(fromTouchOrSet)
				{
					CMService.setCellNoticeWithVoice(cmApplication, onOrOff);
				}
			}
		});
		
		view.findViewById(R.id.setting_home_area).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(cmApplication, CMSingleStationSelectActivity.class);
				// With no saved home the intent carries no extras; otherwise the saved id,
				// coordinates and name go to the picker.
				if(home!=null)
				{
					intent.putExtra("KEY_STATION_ID", home.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", home.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", home.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", home.stationName);
				}
				startActivityForResult(intent, CALL_FOR_HOME);
			}
		});
		
		view.findViewById(R.id.setting_work_area).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(cmApplication, CMSingleStationSelectActivity.class);
				if(work!=null)
				{
					intent.putExtra("KEY_STATION_ID", work.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", work.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", work.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", work.stationName);
				}
				startActivityForResult(intent, CALL_FOR_WORK);
			}
		});
		
		// These views and metro must be set before refresh below, which writes station names into
		// the views and may look names up in metro.
		setting_home_name=(TextView) view.findViewById(R.id.setting_home_name);
		setting_work_name=(TextView) view.findViewById(R.id.setting_work_name);
		setting_user_name=(TextView) view.findViewById(R.id.setting_user_name);
		
		setting_user_name_arrow=view.findViewById(R.id.setting_user_name_arrow);
		
		refresh();
		
		view.findViewById(R.id.setting_cell_control).setVisibility(View.GONE);
		
		setting_check_update_arrow=view.findViewById(R.id.setting_check_update_arrow);
		setting_check_update_newversion=(TextView) view.findViewById(R.id.setting_check_update_newversion);
		// Passing true keeps the arrow visible when no update is known, because no check has run
		// from this screen yet.
		updateUpdateArea(true);
		view.findViewById(R.id.setting_check_update).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A known update skips the check and opens its download url directly.
				if(appUpdateInfoElement!=null)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
				}
				else
				{
					cmMainActivity.checkAppUpdate(new TCStatusListener()
					{
						@Override
						public void onTCStatus(boolean success, Object obj)
						{
							if(success)
							{
								// Re-reads the element the check left in the main activity.
								// Passing false hides the arrow and shows the up-to-date text when
								// none was found.
								updateUpdateArea(false);
								if(appUpdateInfoElement!=null)
								{
									AlertDialog.Builder builder=new AlertDialog.Builder(cmMainActivity);
									builder.setTitle("发现新版本程序");
									builder.setMessage("发现新版本"+appUpdateInfoElement.appVersionName+"\n");
									// When release notes exist, this second setMessage replaces
									// the version line, so the dialog shows only the numbered
									// list. For example, notes a and b give "1、a", a blank line,
									// then "2、b".
									if(!appUpdateInfoElement.appUpdateInfos.isEmpty())
									{
										StringBuilder msg=new StringBuilder();
										msg.append("更新内容：\n\n");
										for(int i=0;i<appUpdateInfoElement.appUpdateInfos.size();++i)
										{
											msg.append(String.valueOf(i+1)+'、'+appUpdateInfoElement.appUpdateInfos.get(i)+"\n\n");
										}
										builder.setMessage(msg);
									}
									builder.setNegativeButton(android.R.string.cancel, null);
									builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
										}
									}).show();
								}
								else
								{
									Toast.makeText(cmApplication, "当前版本已为最新版本！", Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								Toast.makeText(cmApplication, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		
		view.findViewById(R.id.setting_sina).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An authorised account asks before unbinding. Otherwise the bind screen opens
				// with BIND_TYPE SINA and a bottom-up transition.
				if(cmApplication.getTCSinaWeibo().isAuthorised())
				{
					new AlertDialog.Builder(getActivity()).setMessage("取消微博绑定？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cmApplication.getTCSinaWeibo().logOut(cmApplication);
							// Redraws both weibo rows after logOut, so the arrow comes back and
							// the name is hidden.
							checkWeiboStatus();
						}
					}).show();
				}
				else
				{
					startActivity(new Intent(getActivity(),CMBindActivity.class).putExtra("BIND_TYPE", "SINA"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		
		view.findViewById(R.id.setting_tencent).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(cmApplication.getTCTencentWeibo().isAuthorised())
				{
					new AlertDialog.Builder(getActivity()).setMessage("取消微博绑定？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cmApplication.getTCTencentWeibo().logOut(cmApplication);
							checkWeiboStatus();
						}
					}).show();
				}
				else
				{
					startActivity(new Intent(getActivity(),CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		
		view.findViewById(R.id.setting_account).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing happens when a user is already saved. Login opens only when the network
				// is available; otherwise a notice dialog is shown.
				if(userInfo==null)
				{
					if(TCUtil.isNetAvailable(getActivity()))
					{
						// The category, action and label extras travel to the bind screen with
						// BIND_TYPE. The event below records the page opening under the metro's
						// city name.
						startActivity(new Intent(getActivity(),CMBindActivity.class).putExtra("BIND_TYPE", "WEIXIN").putExtra("category", "我的页面").putExtra("action", "设置").putExtra("label", "微信登录按钮点击"));
						getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName+"我的页面", "设置", "微信登录页面打开");
					}
					else
					{
						new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
					}
				}
			}
		});
		// Looked up after the listeners are attached. checkWeiboStatus reads them, and it only
		// runs from onResume or a click, both after onCreateView returns.
		setting_sina_username=(TextView) view.findViewById(R.id.setting_sina_username);
		setting_tencent_username=(TextView) view.findViewById(R.id.setting_tencent_username);
		
		setting_sina_arrow=view.findViewById(R.id.setting_sina_arrow);
		setting_tencent_arrow=view.findViewById(R.id.setting_tencent_arrow);
		
		TCTrackAgent.onGoogleAgentScreen("设置屏幕");
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Both are redone on every resume, so a bind or login finished in another activity shows
		// up when this screen comes back.
		checkWeiboStatus();
		refreshLoginStatus();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		getActivity().unregisterReceiver(cmBroadcastReceiver);
	}
	
	private void refreshLoginStatus()
	{
		// Any exception here is swallowed. If getSavedUserInfo throws, userInfo and the labels
		// keep their previous values.
		try
		{
			userInfo=TCUserInfo.getSavedUserInfo(getActivity());
			// A saved user without a nickname still gets the logged-out label and the arrow.
			if(userInfo!=null&&userInfo.getNickname()!=null)
			{
				setting_user_name.setText(userInfo.getNickname());
				setting_user_name_arrow.setVisibility(View.GONE);
			}
			else
			{
				setting_user_name.setText("未登录");
				setting_user_name_arrow.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private void checkWeiboStatus()
	{
		if(cmApplication.getTCSinaWeibo().isAuthorised())
		{
			setting_sina_arrow.setVisibility(View.GONE);
			setting_sina_username.setVisibility(View.VISIBLE);
			// The label is filled from the obj passed to the callback, cast to String.
			cmApplication.getTCSinaWeibo().getLogonUser(getActivity().getApplicationContext(), new TCStatusListener()
			{
				@Override
				public void onTCStatus(boolean success, Object obj)
				{
					String userName=(String)obj;
					setting_sina_username.setText(userName);
				}
			});
		}
		else
		{
			setting_sina_arrow.setVisibility(View.VISIBLE);
			setting_sina_username.setVisibility(View.GONE);
			// The text is cleared as well as hidden, so a later bind does not start out showing
			// the previous name.
			setting_sina_username.setText("");
		}
		
		if(cmApplication.getTCTencentWeibo().isAuthorised())
		{
			setting_tencent_arrow.setVisibility(View.GONE);
			setting_tencent_username.setVisibility(View.VISIBLE);
			// Tencent shows a fixed bound label rather than a fetched user name.
			setting_tencent_username.setText("已绑定");
		}
		else
		{
			setting_tencent_arrow.setVisibility(View.VISIBLE);
			setting_tencent_username.setVisibility(View.GONE);
		}
	}
	
	private void updateUpdateArea(boolean showArrow)
	{
		// Always re-read from the main activity, so the cached field follows the latest check.
		appUpdateInfoElement=cmMainActivity.getAppUpdateInfoElement();
		// There are three states. A known update shows the arrow and the new version name. No
		// update with showArrow shows the arrow alone. No update without showArrow hides the arrow
		// and says the version is current.
		if(appUpdateInfoElement!=null)
		{
			setting_check_update_arrow.setVisibility(View.VISIBLE);
			setting_check_update_newversion.setText("存在新版本"+appUpdateInfoElement.appVersionName);
		}
		else
		{
			if(showArrow)
			{
				setting_check_update_arrow.setVisibility(View.VISIBLE);
				setting_check_update_newversion.setText(null);
			}
			else
			{
				setting_check_update_arrow.setVisibility(View.GONE);
				setting_check_update_newversion.setText("当前版本已为最新版本");
			}
		}
	}
	
	private void refresh()
	{
		// Both rows are re-read from the database, replacing the cached home and work that the
		// click handlers and onActivityResult use.
		home=getHome(cmApplication);
		if(home==null)
		{
			setting_home_name.setText(null);
		}
		else
		{
			// An empty stored name falls back to the current metro's stations, using stationId as
			// the key.
			if(TextUtils.isEmpty(home.stationName))
			{
				setting_home_name.setText(metro.stations.get(home.stationId).stationName);
			}
			else
			{
				setting_home_name.setText(home.stationName);
			}
		}
		
		work=getWork(cmApplication);
		if(work==null)
		{
			setting_work_name.setText(null);
		}
		else
		{
			if(TextUtils.isEmpty(work.stationName))
			{
				setting_work_name.setText(metro.stations.get(work.stationId).stationName);
			}
			else
			{
				setting_work_name.setText(work.stationName);
			}
		}
	}

	@Override
	public int getLeftBtnWidth()
	{
		// Measured first, because getMeasuredWidth returns 0 until the view has been measured.
		TCUtil.measureView(tc_action_bar_left_btn);
		return tc_action_bar_left_btn.getMeasuredWidth();
	}
	
	@Override
	public int getRightBtnWidth()
	{
		TCUtil.measureView(tc_action_bar_right_btn);
		return tc_action_bar_right_btn.getMeasuredWidth();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// the station picker was left without a result
		if(data==null)
		{
			refresh();
			return;
		}
		
		// Missing extras read as 0 or null. A stationId of 0 means no station was chosen.
		int stationId=data.getIntExtra("KEY_STATION_ID", 0);
		String stationName=data.getStringExtra("KEY_STATION_NAME");
		double stationLatitude=data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
		double stationLongitude=data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
		
		if(requestCode==CALL_FOR_HOME)
		{
			// The old row is deleted before any insert, because saveSettingData only inserts.
			// Returning with stationId 0 therefore clears home. For example, with home row id 5
			// and a pick of station 12, row 5 is deleted, a row for 12 is inserted, and refresh
			// reads it back.
			if(home!=null)
			{
				deleteSetting(cmApplication, home.id);
			}
			if(stationId!=0)
			{
				saveHome(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		}
		else if(requestCode==CALL_FOR_WORK)
		{
			if(work!=null)
			{
				deleteSetting(cmApplication, work.id);
			}
			if(stationId!=0)
			{
				saveWork(cmApplication, stationId, stationLatitude, stationLongitude, stationName);
			}
		}
		
		// Runs for any request code, so an unrecognised code only redraws the names.
		refresh();
	}
	
	/**
	 * Static, so home can be stored without this fragment. A caller must delete an existing home
	 * row first, or a second home row is added for the metro.
	 */
	public static void saveHome(Context context,int stationId,double stationLatitude,double stationLongitude,String stationName)
	{
		saveSettingData(context,true,stationId, stationLatitude, stationLongitude, stationName);
	}
	
	public static void saveWork(Context context,int stationId,double stationLatitude,double stationLongitude,String stationName)
	{
		saveSettingData(context,false,stationId, stationLatitude, stationLongitude, stationName);
	}
	
	private static void saveSettingData(Context context,boolean isHomeOrWork,int stationId,double stationLatitude,double stationLongitude,String stationName)
	{
		// Each call opens the private user database, runs the create-if-not-exists statement,
		// inserts one row and closes the database.
		SQLiteDatabase db=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
	    ContentValues values=new ContentValues();
	    values.put("metroId",CMData.getInstance().getMetro().metroAppId);
	    // Home is stored as 1 and work as 0. getSettingData formats its query with this flag and
	    // the same metroAppId.
	    values.put("isHomeOrWork", isHomeOrWork?1:0);
	    values.put("stationId",stationId);
	    values.put("stationLatitude",stationLatitude);
	    values.put("stationLongitude",stationLongitude);
	    values.put("stationName",stationName);
	    db.insert(TABLE_SETTING, null, values);
	    db.close();
	}
	
	public static void deleteSetting(Context context,int id)
	{
		SQLiteDatabase db=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		// The delete statement is a string resource formatted with the table name and the row id.
		db.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_SETTING, id));
		db.close();
	}
	
	public static CMSettingData getHome(Context context)
	{
		return getSettingData(context, true);
	}
	
	public static CMSettingData getWork(Context context)
	{
		return getSettingData(context, false);
	}
	
	private static CMSettingData getSettingData(Context context,boolean isGetHomeOrWork)
	{
		CMSettingData settingData=null;
		SQLiteDatabase db=context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.cm_db_setting_table_create_if_not_exists));
		// The query is filled with the current metro's metroAppId and 1 for home or 0 for work, so
		// each metro keeps its own home and work.
		Cursor cursor=db.rawQuery(context.getString(R.string.cm_db_setting_table_select,CMData.getInstance().getMetro().metroAppId,  isGetHomeOrWork?1:0), null);
		cursor.moveToFirst();
		// Only the first row is read. An empty result leaves settingData null, which callers treat
		// as not set.
		if(!cursor.isAfterLast())
		{
			settingData=new CMSettingData();
			settingData.id=cursor.getInt(cursor.getColumnIndex("id"));
			settingData.isHomeOrWork=isGetHomeOrWork;
			settingData.stationId=cursor.getInt(cursor.getColumnIndex("stationId"));
			settingData.stationLatitude=cursor.getDouble(cursor.getColumnIndex("stationLatitude"));
			settingData.stationLongitude=cursor.getDouble(cursor.getColumnIndex("stationLongitude"));
			settingData.stationName=cursor.getString(cursor.getColumnIndex("stationName"));
		}
		cursor.close();
		db.close();
		
		return settingData;
	}
	
	/**
	 * Plain holder for one row. id is the key deleteSetting needs, and an empty stationName makes
	 * refresh fall back to the metro's station list.
	 */
	public static class CMSettingData
	{
		public int id;
		public boolean isHomeOrWork;
		public int stationId;
		public double stationLatitude;
		public double stationLongitude;
		public String stationName;
	}
}
