/*
 * Hosts the main screen in a sliding three-pane container. onCreate loads the metro data off the
 * UI thread, then puts the home fragment in the middle and starts an update check. After that, the
 * left menu drives showMid, which swaps the middle fragment or starts rating and sharing actions.
 * Update data goes from a network download into a local versions file, which AppUpdateInfo parses;
 * the last entry is offered only if its code is higher than the installed one. The middleFragment
 * field is shared state that back handling, slide widths and showMid all read.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMBaseMainFragment;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSuggestionFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.net.TCNetUtil;
import com.tc.view.TCSlideFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class CMMainActivity extends CMFragmentActivity{

	/**
	 * Request codes for the bind activity. onActivityResult and doWeiboShare use the same values
	 * to pick the service to post to, so they must stay distinct.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;
	private TCSlideFragment tcSlideFragment;
	private CMBaseMainFragment middleFragment;
	
	private static final String RECOMMAND_PIC = "recommendation_pic.png";
	
	/**
	 * Slide width on tablets: 37.7% of the screen width, taken once at class load, so a 1000 px
	 * wide screen gives 377. CMMainMapActivity reads it too.
	 */
	public static final int PAD_SLIDE_WIDTH = (int) (0.377f * CMApplication.screenWidth);
	
	private static final String CHECK_UPDATE_URL = "https://service.app-updates.example/static/uploads/metro/metro2/versions";
	/**
	 * Local copy of the downloaded version list; checkAppUpdate writes it and AppUpdateInfo reads
	 * it.
	 */
	private static final String APP_VERSION = CMApplication.appFileRoot + "versions";
	
	/**
	 * The path includes the app version name, so each new version copies the picture out of the
	 * assets again; mail and weibo shares attach this file.
	 */
	private String recommandPic = CMApplication.appFileRoot + CMApplication.appVersionName + RECOMMAND_PIC;
	
	/**
	 * Parsed contents of the local versions file, with one element per key entry in document
	 * order.
	 */
	public class AppUpdateInfo{
		
		/**
		 * One version entry; appVersionCode stays 0 when no version tag follows its key.
		 */
		public class AppUpdateInfoElement{
			public String appVersionName = null;
			int appVersionCode = 0;
			public ArrayList<String> appUpdateInfos = new ArrayList<String>();
			public String url;			
		}
		
		ArrayList<AppUpdateInfoElement> appUpdateInfoElements;
		
		/**
		 * Each key tag starts a new element named by its text, and later version, url and string
		 * tags fill in the most recent element. A version, url or string tag before any key throws
		 * a NullPointerException, a non-numeric version throws NumberFormatException, and a
		 * missing file throws from the stream constructor; callers catch Exception.
		 */
		public AppUpdateInfo() throws Exception{
			FileInputStream fileInputStream = new FileInputStream(APP_VERSION);
			XmlPullParser xmlPullParser = Xml.newPullParser();				
			xmlPullParser.setInput(fileInputStream, "UTF-8"); 
			appUpdateInfoElements = new ArrayList<AppUpdateInfoElement>();
			AppUpdateInfoElement appUpdateInfoElement = null;
			int event = 0;
			// nextText leaves the parser on the end tag, so the next() at the bottom of the loop
			// steps past it before the event type is read again.
			while((event = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT){
				if(event == XmlPullParser.START_TAG){
					
					if("key".equals(xmlPullParser.getName())){
						appUpdateInfoElement = new AppUpdateInfoElement();
						appUpdateInfoElements.add(appUpdateInfoElement);
						appUpdateInfoElement.appVersionName = xmlPullParser.nextText();
					}else if("version".equals(xmlPullParser.getName())){
						appUpdateInfoElement.appVersionCode = Integer.parseInt(xmlPullParser.nextText());
					}else if("url".equals(xmlPullParser.getName())){
						appUpdateInfoElement.url = xmlPullParser.nextText();
					}else if("string".equals(xmlPullParser.getName())){
						appUpdateInfoElement.appUpdateInfos.add(xmlPullParser.nextText());
					}
				}
				xmlPullParser.next();
			}
			fileInputStream.close();
		}
		
		/**
		 * Only the last entry is compared, so the file must list the newest version last. With
		 * entries coded 10 and 12, an installed code of 11 returns the 12 entry and an installed
		 * code of 12 returns null.
		 */
		public AppUpdateInfoElement getAppUpdateInfoElement(){
			if(!appUpdateInfoElements.isEmpty()){
				AppUpdateInfoElement appUpdateInfoElement = appUpdateInfoElements.get(appUpdateInfoElements.size() - 1);
				if(appUpdateInfoElement.appVersionCode > CMApplication.appVersionCode){
					return appUpdateInfoElement;
				}
			}
			return null;
		}
	}
	
	private AppUpdateInfo appUpdateInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//call getorders in background
		String phoneNumber = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE).
				getString("KEY_PAY_PHONE", null);
		// Starts fetching orders before the layout is set; the phone number is null when none was
		// saved.
		CMMyOrdersFragment.getOrders(cmApplication, phoneNumber,null);
		
		setContentView(R.layout.activity_main);
		
		tcSlideFragment = (TCSlideFragment) fragmentManager.findFragmentById(R.id.main_tcSlideFragment);
		// Only a return to the middle from the left is handled; the other slide callbacks do
		// nothing.
		tcSlideFragment.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {
			
			@Override
			public void onRightShow(Fragment midFragment, Fragment rightFragment) {}
			
			@Override
			public void onMidShowFromRight(Fragment formerMidFragment, Fragment toShowMidFragment) {}
			
			@Override
			public void onMidShowFromLeft(Fragment formerMidFragment, Fragment toShowMidFragment) {
				// The suggestion screen keeps immersive mode off: it is turned off again when a side
				// closes back onto it.
				if(formerMidFragment instanceof CMSuggestionFragment && (toShowMidFragment instanceof CMSuggestionFragment || toShowMidFragment == null)){
					middleFragment.disableImmersiveMode();
				}
			}
			
			@Override
			public void onLeftShow(Fragment midFragment, Fragment leftFragment) {}
		});
		
		// Loads the metro data behind a progress dialog. All fragment setup waits for
		// onPostExecute, so middleFragment stays null until then.
		new AsyncTask<Void, Void, Void>() {

			CMData.Metro metro = null;
			
			@Override
			protected void onPreExecute() {
				CMProgressDialog dialog = getCMProgressDialog();			
				dialog.setMessage("加载中...");
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				metro = CMData.getInstance().getMetro();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				getCMProgressDialog().dismiss();				
				if(metro != null){				
					// Because middleFragment is already a CMMainFragment, showMid keeps this
					// instance instead of creating another.
					middleFragment = new CMMainFragment();
					showMid(CMLeftFragment.POSITION_MAINPAGE);
					
					// Parses whatever versions file is already on disk, so there is a result
					// before the network check finishes. A failure leaves appUpdateInfo null, and
					// getAppUpdateInfoElement then returns null.
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						appUpdateInfo = null;
						e.printStackTrace();
					}
					
					// The listener ignores success and reads appUpdateInfo, which the check
					// replaces only after a successful download; an entry from the earlier local
					// file can therefore still show the dialog.
					checkAppUpdate(new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean success, Object data) {
							//show update dialog
							final AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement = getAppUpdateInfoElement();
							if(appUpdateInfoElement != null){
								AlertDialog.Builder builder = new AlertDialog.Builder(CMMainActivity.this);
								builder.setTitle("发现新版本程序");
								builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName + "\n");
								// When release notes exist, a numbered list replaces the plain
								// version message; two notes give items 1 and 2.
								if(!appUpdateInfoElement.appUpdateInfos.isEmpty()){
									StringBuilder sb = new StringBuilder();
									sb.append("更新内容：\n\n");
									for(int i = 0; i < appUpdateInfoElement.appUpdateInfos.size(); i++){
										sb.append(String.valueOf(i + 1) + "、" + appUpdateInfoElement.appUpdateInfos.get(i) + "\n\n");
									}
									builder.setMessage(sb);
								}
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(appUpdateInfoElement.url)));
									}
								}).show();
							}
						}
					});
					
					TCTrackAgent.onFlurryEvent("CityStarted", "cityName", metro.cityName);
				}else{
					// A null metro means the data could not be loaded, so the user is told and the
					// app exits.
					Toast.makeText(cmApplication, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
					exit();
				}
			}
		}.execute();
		
		// Runs right away in onCreate, before the metro load completes.
		cmApplication.setMainActivityAbstractClass(tcActivityAbstractClass);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful bind for one of the two weibo request codes resumes the share; a
		// cancelled bind does nothing.
		if((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) &&
				resultCode == RESULT_OK){
			doWeiboShare(requestCode);
		}
	}
	
	/**
	 * From the middle pane (index 0), back depends on the middle fragment. The home screen asks
	 * before exiting. The orders screen first tries its own goBack and opens the left menu only
	 * when that returns false. Any other screen opens the left menu. From a side pane, back
	 * returns to the current middle fragment.
	 */
	@Override
	public void onBackPressed() {
		//当currentShow不为mid fragment的时候，允许用户使用backbutton回退
		if(tcSlideFragment.getCurrentShowingIndex() == 0){
			if(middleFragment instanceof CMMainFragment){
				new AlertDialog.Builder(CMMainActivity.this).
				setMessage("退出程序？").
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).show();
			}else if(middleFragment instanceof CMMyOrdersFragment){
				if(!((CMMyOrdersFragment)middleFragment).goBack()){
					showLeft();
				}
			}else{
				showLeft();
			}
		}else{
			tcSlideFragment.showMidFragment(middleFragment);
		}
	}
	
	/**
	 * Side panes turn immersive mode off and are built anew on each call. On phones the width
	 * comes from the middle fragment's button, so middleFragment must already be set.
	 */
	public void showLeft(){
		tcActivityAbstractClass.enableImmersiveMode(false);
		CMLeftFragment cmLeftFragment = new CMLeftFragment();
		tcSlideFragment.showLeftFragment(cmLeftFragment, 
				(CMApplication.isPad ? PAD_SLIDE_WIDTH : middleFragment.getLeftBtnWidth()));
	}
	
	/**
	 * Mirrors showLeft for the right pane, using the right button width on phones.
	 */
	public void showRight(){
		tcActivityAbstractClass.enableImmersiveMode(false);
		CMRightFragment cmRightFragment = new CMRightFragment();
		tcSlideFragment.showRightFragment(cmRightFragment, 
				(CMApplication.isPad ? PAD_SLIDE_WIDTH : middleFragment.getRightBtnWidth()));
	}
	
	/**
	 * Screen positions keep the current middle fragment when it already has the right type and
	 * replace it otherwise; rating and recommendation leave it unchanged. Every position ends by
	 * showing middleFragment, the same call onBackPressed uses to return from a side pane.
	 */
	public void showMid(int index){
		switch (index) {

		case CMLeftFragment.POSITION_MAINPAGE://主页
			if(!(middleFragment instanceof CMMainFragment)){
				middleFragment = new CMMainFragment();
			}
			break;
		case CMLeftFragment.POSITION_MY://我的订单
			if(!(middleFragment instanceof CMMyOrdersFragment)){
				middleFragment = new CMMyOrdersFragment();
			}
			break;
		case CMLeftFragment.POSITION_SETTING://设置
			if(!(middleFragment instanceof CMSettingFragment)){
				middleFragment = new CMSettingFragment();
			}
			TCTrackAgent.onFlurryEvent("MenuSetting");
			break;
		case CMLeftFragment.POSITION_REPORT://意见反馈
			if(!(middleFragment instanceof CMSuggestionFragment)){
				middleFragment = new CMSuggestionFragment();
			}
			break;
		case CMLeftFragment.POSITION_RATE://前往评分
			cmApplication.gotoAPPStore();
			
			break;
		case CMLeftFragment.POSITION_RECOMMAND://应用推荐
			//copy the recommendation picture out of the assets before sharing
			if(!TCUtil.isFileExist(recommandPic)){
				try {
					TCUtil.inputStream2File(getAssets().open(RECOMMAND_PIC), recommandPic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Each share target records an analytics event whether or not the share could start.
			// The two weixin targets differ only in their support check and the final flag.
			tcActivityAbstractClass.getRecommendDialog(false, false, false, new TCUtil.TCRecommendListener() {

				@Override
				public void onWeixinTimeline() {
					if(cmApplication.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true)){
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url), false);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
				}

				@Override
				public void onWeixin() {
					if(cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getApplicationContext(), true)){
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url), true);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
				}
				
				@Override
				public void onTencentWeibo() {
					// When not yet authorised, the share waits: the bind activity starts with this
					// request code, and onActivityResult calls doWeiboShare after it succeeds.
					if(cmApplication.getTCTencentWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_TENCENT);
					}else{
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).
								putExtra("BIND_TYPE", "TENCENT"), CALL_BIND_TENCENT);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
				}
				
				@Override
				public void onSinaWeibo() {
					if(cmApplication.getTCSinaWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_SINA);
					}else{
						//先绑定
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).
								putExtra("BIND_TYPE", "SINA"), CALL_BIND_SINA);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
				}
				
				@Override
				public void onSMS() {					
					tcActivityAbstractClass.sendSMS(CMApplication.cm_share_title + 
							getString(R.string.cm_share_content) + 
							CMApplication.cm_share_download +
							getString(R.string.cm_share_url),null);
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
				}
				
				@Override
				public void onMail() {
					tcActivityAbstractClass.sendEmail(CMApplication.cm_share_title, 
							CMApplication.cm_share_title + 
							getString(R.string.cm_share_content) + 
							CMApplication.cm_share_download +
							getString(R.string.cm_share_url),
							recommandPic,true,null);
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
				}
			}).show();
			break;
		case CMLeftFragment.POSITION_WEIXIN://微信客服
			
			if(!(middleFragment instanceof CMWeixinKFFragment)){
				middleFragment = new CMWeixinKFFragment();
			}
			
			break;	
			
		}
		tcSlideFragment.showMidFragment(middleFragment);
	}
	
	/**
	 * Shows a sending notification, then posts the share text with the recommendation picture to
	 * the service that matches the request code. Any other code leaves only the sending
	 * notification.
	 */
	private void doWeiboShare(int callBindType){
		cmApplication.showSendingNotification();
		if(callBindType == CALL_BIND_SINA){
			cmApplication.getTCSinaWeibo().sendWeibo(CMApplication.cm_share_title + 
					getString(R.string.cm_share_content) + 
					getString(R.string.cm_share_extra) +
					getString(R.string.cm_share_url), false, 0, 0,recommandPic, new TCStatusListener() {

				@Override
				public void onTCStatus(boolean success, Object data) {
					if(success){
						cmApplication.showSendSuccessNotification();
					}else{
						cmApplication.showSendFailedNotification(false);
					}
				}
			});
		}else if(callBindType == CALL_BIND_TENCENT){
			cmApplication.getTCTencentWeibo().sendWeibo(CMApplication.cm_share_title + 
					getString(R.string.cm_share_content) + 
					getString(R.string.cm_share_extra) +
					getString(R.string.cm_share_url), false, 0, 0, recommandPic, new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean success, Object data) {
							if(success){
								cmApplication.showSendSuccessNotification();
							}else{
								cmApplication.showSendFailedNotification(false);
							}
						}
					});
		}
	}
	
	/**
	 * Null when no versions file was parsed or when its last entry is not newer than the installed
	 * build.
	 */
	public AppUpdateInfo.AppUpdateInfoElement getAppUpdateInfoElement(){
		return appUpdateInfo != null ? appUpdateInfo.getAppUpdateInfoElement() : null;
	}
	
	/**
	 * Downloads into a temp file and replaces the local versions file only after that succeeds, so
	 * a failed download keeps the previous file. On success the file is parsed again on the UI
	 * thread. The listener gets the download result and the current appUpdateInfo, which keeps its
	 * old value if the new parse throws.
	 */
	public void checkAppUpdate(final TCStatusListener tcStatusListener){
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				//从网络上获取信息，先存入临时文件，再替换原文件
				InputStream is = TCNetUtil.httpGet2InputStream(CHECK_UPDATE_URL, null, false);
				if(is != null && TCUtil.inputStream2File(is, APP_VERSION + "_temp")){
					TCUtil.deleteFile(APP_VERSION);
					TCUtil.renameFile(APP_VERSION + "_temp", APP_VERSION);
					return true;
				}else{
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(tcStatusListener != null){
					tcStatusListener.onTCStatus(result, appUpdateInfo);
				}
			}
		}.execute();
	}
}
