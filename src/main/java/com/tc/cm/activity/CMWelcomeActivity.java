/*
 * Shows a two-page swipeable welcome screen, then leaves it for the download list or the main
 * screen. onCreate builds every page view up front into the views array, and the ViewPager adapter
 * only attaches and detaches those same instances. The last page holds a share checkbox and a go
 * button. The go button optionally shares a webpage, then picks the next activity from the
 * KEY_NEED_GOTO_DOWNLOAD_LIST intent extra and finishes this one.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tc.TCActivity;
import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.cm.R;

public class CMWelcomeActivity extends TCActivity {
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";
	private View shareCheckBox;
	private View[] views;

	@Override
	public void onBackPressed() {
		// Back is ignored on the welcome pages
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If immersive mode is not enabled, the activity falls back to plain full screen.
		if (!tcActivityAbstractClass.enableImmersiveMode(false)) {
			tcActivityAbstractClass.setActivityFullScreen();
		}				
		views = new View[2];
		for (int i = 0; i < views.length; i++) {
			views[i] = getLayoutInflater().inflate(R.layout.layout_welcome_item,null);			
			// Each page's picture is looked up by name, so page i needs a drawable named
			// cm_welcome_i: cm_welcome_0 and cm_welcome_1 for the two pages.
			views[i].findViewById(R.id.welcome_item_pic).setBackgroundResource(getResources().getIdentifier("cm_welcome_" + i, "drawable", getPackageName()));
			// Scales the picture height to keep a 640:960 ratio with the screen width, for example
			// a 720 px wide screen gives (720 / 640.0) * 960 = 1080 px.
			views[i].findViewById(R.id.welcome_item_pic).getLayoutParams().height = (int) ((TCApplication.screenWidth / 640.0) * 960);
			// Only the last page shows the options area, and only it sets shareCheckBox.
			if (i < views.length - 1) {
				views[i].findViewById(R.id.welcome_item_opt).setVisibility(View.GONE);
			} else {
				views[i].findViewById(R.id.welcome_item_opt).setVisibility(View.VISIBLE);
				shareCheckBox = views[i].findViewById(R.id.welcome_item_opt_checkbox);
				// The checkbox starts selected only when timeline sharing is reported as
				// supported.
				shareCheckBox.setSelected(tcApplication.getTCWeiXin().isTimeLineSupport(tcApplication, false));
				shareCheckBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Deselecting always works, but selecting again depends on the support
						// check, so the box may stay unselected.
						if (shareCheckBox.isSelected())
							shareCheckBox.setSelected(false);
						else
							shareCheckBox.setSelected(tcApplication.getTCWeiXin().isTimeLineSupport(tcApplication, true));
					}
				});
				views[i].findViewById(R.id.welcome_item_opt_go).setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							((ImageView) v).setAlpha(150);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							((ImageView) v).setAlpha(255);
						}
						// Returning false lets the click listener below still receive the tap
						// after the alpha change.
						return false;
					}
				});
				views[i].findViewById(R.id.welcome_item_opt_go).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (shareCheckBox.isSelected())
							tcApplication.getTCWeiXin().shareWebpage2WeiXin("坐地铁遇故障，地铁通送你100元！", "", 
									TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
									getString(R.string.cm_cdb_share_url), false);
						// The extra defaults to false, so an intent without it goes to the main
						// activity with no transition animation.
						if(getIntent().getBooleanExtra(KEY_NEED_GOTO_DOWNLOAD_LIST, false)){
							startActivity(new Intent(getApplicationContext(), CMDownloadActivity.class));
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}else{
							startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
							overridePendingTransition(0, 0);
						}
						// Finishing removes the welcome screen from the back stack, since back is
						// ignored while it is shown.
						finish();
					}
				});
			}
		}

		ViewPager viewPager = new ViewPager(this);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are keyed by the view instance itself, because instantiateItem returns the
				// view it added.
				return view == object;
			}

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				return views[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view is only detached and stays in views, so the next instantiateItem can
				// re-add the same instance.
				container.removeView(views[position]);
			}
		});
		setContentView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
