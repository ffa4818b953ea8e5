/*
 * Builds the seven-entry side menu as a ListView and forwards taps to the host CMMainActivity.
 * Most entries call showMid directly with their position. The orders entry first needs a saved
 * user with a UID. Without one, it either shows a no-network dialog or records the pending
 * position on the host and opens the bind screen for a result. If that screen is cancelled,
 * onActivityResult resets the pending position to -1. The POSITION_* constants serve as list row
 * indices, showMid arguments and the request code all at once.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCTrackAgent;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMMainActivity;

public class CMLeftFragment extends TCFragment {
	public static final int POSITION_MAINPAGE = 0;
	public static final int POSITION_MY = 1;
	public static final int POSITION_SETTING = 2;
	public static final int POSITION_REPORT = 3;
	public static final int POSITION_RATE = 4;
	public static final int POSITION_RECOMMAND = 5;
	public static final int POSITION_WEIXIN = 6;

	private CMLeftAdapter leftAdapter;
	private CMMainActivity cmMainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the fragment to be hosted by CMMainActivity, otherwise it throws a
		// ClassCastException.
		cmMainActivity = (CMMainActivity) getHostActivty();
		ListView listView = new ListView(getActivity());
		if (TCUtil.isKitkatOrHigher()){
			// On KitKat and later the top padding equals the status bar height, so the first row
			// starts below the status bar.
			listView.setPadding(0, getStatusBarHeight(), 0, 0);
		}
		enableImmersiveMode(false);
		listView.setBackgroundColor(Color.parseColor("#364048"));
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cm_divider_dark)));
		listView.setDividerHeight(getHostActivty().tcActivityAbstractClass
				.dp2px(1.0));
		leftAdapter = new CMLeftAdapter();
		listView.setAdapter(leftAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position equals a POSITION_* constant because the adapter lays rows out
				// in that same order.
				switch (position) {
				case POSITION_MAINPAGE:
				case POSITION_SETTING:
				case POSITION_REPORT:
				case POSITION_RATE:
				case POSITION_RECOMMAND:
				case POSITION_WEIXIN:
					cmMainActivity.showMid(position);
					break;
				case POSITION_MY:
					TCUserInfo userInfo = TCUserInfo
							.getSavedUserInfo(getActivity());
					// A saved user without a UID is treated the same as having no saved user.
					if (userInfo != null && userInfo.getUID() != null) {
						cmMainActivity.showMid(position);
					} else {
						if (!TCUtil.isNetAvailable(getActivity())) {
							new AlertDialog.Builder(getActivity())
									.setTitle("提示")
									.setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
									.setPositiveButton("朕知道了", null).show();
						}else{
							// The target position is stored before launching, so the host can show
							// it after login. POSITION_MY doubles as the request code that
							// onActivityResult checks.
							cmMainActivity.setPositionAfterLogin(POSITION_MY);
							startActivityForResult(new Intent(getActivity(), CMBindActivity.class)
									.putExtra("BIND_TYPE", "WEIXIN")
									.putExtra("category", "我的页面").putExtra("action", "我的订单")
									.putExtra("label", "微信登录按钮点击"), POSITION_MY);
							getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
							TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "我的页面",
									"我的订单", "微信登录页面打开");
						}
					}
					break;
				}
			}
		});
		return listView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("CMLeftFragment onActivityResult", requestCode + ":" + resultCode);
		// Only a cancelled bind clears the pending position; any other result code leaves
		// POSITION_MY pending on the host.
		if(requestCode == POSITION_MY && resultCode == Activity.RESULT_CANCELED){
			cmMainActivity.setPositionAfterLogin(-1);
		}
	}

	/**
	 * Rows are fixed and built from position alone, so getItem and getItemId carry no data.
	 */
	private class CMLeftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Must stay equal to the number of POSITION_* constants (0 to 6), and each new
			// position needs a case both here in getView and in the click handler.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its holder in the view tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_fragment_left_item_normal, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A position with no case leaves a recycled row's old icon and text in place.
			switch (position) {
			case POSITION_MAINPAGE:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_mainpage);
				viewHolder.left_item_txt.setText("首页");
				break;
			case POSITION_MY:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_my);
				viewHolder.left_item_txt.setText("我的订单");
				break;
			case POSITION_SETTING:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_setting);
				viewHolder.left_item_txt.setText("设置");
				break;
			case POSITION_REPORT:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_report);
				viewHolder.left_item_txt.setText("意见与建议");
				break;
			case POSITION_RATE:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_rate);
				viewHolder.left_item_txt.setText("求好评");
				break;
			case POSITION_RECOMMAND:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_recommand);
				viewHolder.left_item_txt.setText("推荐给朋友");
				break;
			case POSITION_WEIXIN:
				viewHolder.left_item_icon
						.setImageResource(R.drawable.left_item_weixin);
				viewHolder.left_item_txt.setText("联系客服");
				break;
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView left_item_icon;
			TextView left_item_tip;
			TextView left_item_txt;

			public ViewHolder(View convertView) {
				left_item_icon = (ImageView) convertView
						.findViewById(R.id.left_item_icon);
				left_item_tip = (TextView) convertView
						.findViewById(R.id.left_item_tip);
				left_item_txt = (TextView) convertView
						.findViewById(R.id.left_item_txt);
				// Storing the holder as the tag is what lets getView recover it from convertView.
				convertView.setTag(this);
			}
		}
	}
}
