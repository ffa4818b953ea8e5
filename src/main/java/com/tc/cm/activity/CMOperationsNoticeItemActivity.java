/*
 * Shows one notice, looked up by id in the list held by the shared CMOperationsNotice instance.
 * The id is marked read first, then showNotice scans the list. If the notice is not there, the
 * instance is pointed at the current metro and refreshed, and the callback runs showNotice again.
 * The picture comes from the intent extra, not from the notice data.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMOperationsNotice.OperationsNoticeData;
import com.tc.cm.R;
import com.tc.view.TCImageView;

/**
 * One operator notice (KEY_CM_BROADCAST_ID, picture KEY_CM_BROADCAST_THUMB_URL): its title, time
 * and content. Opening it marks it read. A notice not held yet (opened from a push) is fetched
 * with the current city's notices.
 */
public class CMOperationsNoticeItemActivity extends CMFragmentActivity {

	private CMOperationsNotice cmOperationsNotice;
	private int broadcastId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_item);

		// 0 when the extra is missing; the read mark and the lookup then use id 0.
		broadcastId = getIntent().getIntExtra("KEY_CM_BROADCAST_ID", 0);
		String thumbUrl = getIntent().getStringExtra("KEY_CM_BROADCAST_THUMB_URL");
		// The picture view is touched only when a URL is passed; otherwise it keeps the visibility
		// the layout gives it.
		if (!TextUtils.isEmpty(thumbUrl)) {
			TCImageView cm_operations_notice_item_img = (TCImageView) findViewById(R.id.cm_operations_notice_item_img);
			cm_operations_notice_item_img.setImageURL(thumbUrl);
			cm_operations_notice_item_img.setVisibility(View.VISIBLE);
		}

		cmOperationsNotice = CMOperationsNotice.getInstance();
		// Marked before the lookup, so when this screen is left, the list screen's onResume redraw
		// shows the notice as read.
		cmOperationsNotice.setRead(broadcastId);
		if (!showNotice()) {
			cmOperationsNotice.setCurrentMetroId(CMData.getInstance().getCurrentMetroAppId());
			cmOperationsNotice.refresh(new TCStatusListener() {

				@Override
				public void onTCStatus(boolean readyOrFinished, Object obj) {
					// The result is ignored: if the notice is still missing after the refresh, the
					// screen keeps the layout's empty fields.
					showNotice();
				}
			});
		}
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("站内广播");
	}

	/** Shows the notice if it is held; false if not. */
	private boolean showNotice() {
		// Linear scan; the first notice with a matching id is shown.
		for (OperationsNoticeData operationsNoticeData : cmOperationsNotice.operationsNoticeDatas) {
			if (operationsNoticeData.id == broadcastId) {
				((TextView) findViewById(R.id.cm_operations_notice_item_title)).setText(operationsNoticeData.title);
				((TextView) findViewById(R.id.time)).setText(operationsNoticeData.time);
				((TextView) findViewById(R.id.cm_operations_notice_item_content)).setText(operationsNoticeData.content.trim());
				return true;
			}
		}
		return false;
	}
}
