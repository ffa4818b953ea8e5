/*
 * Shows the map screen in the same sliding layout, with a map fragment in the middle and an
 * optional right pane. Once the map fragment reports that it is initialised, the intent picks the
 * mode. The default is metro mode; otherwise a business mode takes its type and data from an index
 * in the intent.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMainMapFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.view.TCSlideFragment;

public class CMMainMapActivity extends CMFragmentActivity{
	
	private TCSlideFragment tcSlideFragment;
	private CMMainMapFragment middleFragment;
	
	public static final String KEY_IS_METRO_OR_BUSINESS_MODE = "KEY_IS_METRO_OR_BUSINESS_MODE";
	public static final String KEY_BUSINESS_ARRAY_INDEX = "KEY_BUSINESS_ARRAY_INDEX";
	
	public CMDownloadService cmDownloadService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tcActivityAbstractClass.enableImmersiveMode(false);
		
		setContentView(R.layout.activity_main);
		
		tcSlideFragment = (TCSlideFragment) fragmentManager.findFragmentById(R.id.main_tcSlideFragment);
		
		middleFragment = new CMMainMapFragment();
		
		middleFragment.setOnInitListener(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean success, Object data) {
				
				// A missing extra means metro mode.
				if(getIntent().getBooleanExtra(KEY_IS_METRO_OR_BUSINESS_MODE, true)){
					middleFragment.setMapMode(true, null, null);
					
					TCTrackAgent.onGoogleAgentScreen("地铁图屏幕");
				}else{
					getCMProgressDialog().show();
					// Business mode is applied after a 500 ms delay behind a progress dialog. The
					// index defaults to 0 and selects both the type name and the matching business
					// data entry, so it must be in range for both.
					new Handler(){
						@Override
						public void handleMessage(Message msg) {
							int businessTypeIndex = getIntent().getIntExtra(KEY_BUSINESS_ARRAY_INDEX, 0);
							middleFragment.setMapMode(false, CMMainFragment.BUSINESS_TYPE[businessTypeIndex],
							cmApplication.businessDatas[businessTypeIndex]);
							getCMProgressDialog().dismiss();
							
							TCTrackAgent.onGoogleAgentScreen(CMMainFragment.BUSINESS_TYPE[businessTypeIndex].equals("hotel") ? "酒店屏幕" : "美食屏幕");
						}
					}.sendEmptyMessageDelayed(0, 500);
					
				}
			}
		});
		
		tcSlideFragment.showMidFragment(middleFragment);
	}
	
	/**
	 * Unlike CMMainActivity, leaves immersive mode unchanged; on tablets it uses the shared pad
	 * width.
	 */
	public void showRight(){

		tcSlideFragment.showRightFragment(new CMRightFragment(),
				(CMApplication.isPad ? CMMainActivity.PAD_SLIDE_WIDTH : middleFragment.getRightBtnWidth()));
	}
}
