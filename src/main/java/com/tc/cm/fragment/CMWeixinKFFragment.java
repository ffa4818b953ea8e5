/*
 * Builds the customer-service page in code: a padded vertical column holding a QR image and a text
 * naming the app's public account. The column is added to the simple container under the action
 * bar, and the page has a back action.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

/** "联系客服": how to reach customer service on WeChat. */
public class CMWeixinKFFragment extends CMBaseMainFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);
		enableImmersiveMode(false);
		tc_action_bar_title.setText("联系客服");
		view.setBackgroundColor(getResources().getColor(R.color.cm_common_bg));

		setShowLeftAction();

		// 24 dp, converted to pixels by the host activity. It pads the column on all sides and
		// separates the text from the image.
		int padding = getHostActivty().tcActivityAbstractClass.dp2px(24);
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setPadding(padding, padding, padding, padding);

		ImageView qrCode = new ImageView(getActivity());
		qrCode.setImageResource(R.drawable.cm_weixin_kefu);
		content.addView(qrCode);

		TextView info = new TextView(getActivity());
		info.setPadding(0, padding, 0, 0);
		info.setTextSize(15);
		info.setTextColor(getResources().getColor(R.color.TextColorBlack));
		// The account name comes from CMApplication.appName, so the text follows whichever app it
		// is built into.
		info.setText("在微信中搜索并关注公众号“" + CMApplication.appName + "”，或用微信扫描上方二维码关注，"
				+ "然后直接在公众号里发送消息，客服会尽快回复您。");
		content.addView(info);

		((ViewGroup) view.findViewById(R.id.tc_simple_container)).addView(content);
		return view;
	}
}
