/*
 * Lists the notices held in the shared CMOperationsNotice instance. The adapter and the click
 * handler index its operationsNoticeDatas directly, with no copy. onCreate points the instance at
 * the current metro and refreshes it, and the callback redraws the list. onResume redraws again so
 * that isRead changes made on CMOperationsNoticeItemActivity show. A tap passes the notice's id
 * and thumbnail URL to that screen.
 */
package com.tc.cm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMOperationsNotice.OperationsNoticeData;
import com.tc.cm.R;
import com.tc.view.TCImageView;

/**
 * The current city's operator notices, newest first, the unread ones marked. The list is fetched
 * again on opening; a tap opens the notice.
 */
public class CMOperationsNoticeActivity extends CMFragmentActivity {

	private CMOperationsNotice cmOperationsNotice;
	private OperationsNoticeAdapter operationsNoticeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice);

		cmOperationsNotice = CMOperationsNotice.getInstance();
		operationsNoticeAdapter = new OperationsNoticeAdapter(this);

		ListView cm_operations_notice_list = (ListView) findViewById(R.id.cm_operations_notice_list);
		// The empty view shows whenever the list has no items, for instance before the first
		// refresh answers.
		cm_operations_notice_list.setEmptyView(findViewById(android.R.id.empty));
		cm_operations_notice_list.setAdapter(operationsNoticeAdapter);
		cm_operations_notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position matches this index, since the adapter reads the same list.
				OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(position);
				startActivity(new Intent(CMOperationsNoticeActivity.this, CMOperationsNoticeItemActivity.class)
						.putExtra("KEY_CM_BROADCAST_ID", operationsNoticeData.id)
						.putExtra("KEY_CM_BROADCAST_THUMB_URL", operationsNoticeData.thumbUrl));
			}
		});

		// The metro id is set before refresh is called, the same order the item screen uses.
		cmOperationsNotice.setCurrentMetroId(CMData.getInstance().getCurrentMetroAppId());
		cmOperationsNotice.refresh(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean readyOrFinished, Object obj) {
				// Both callback arguments are ignored: the list is redrawn whatever the refresh
				// outcome.
				operationsNoticeAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("站内广播");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A notice opened meanwhile is read now.
		operationsNoticeAdapter.notifyDataSetChanged();
	}

	private class OperationsNoticeAdapter extends BaseAdapter {

		private Context context;

		public OperationsNoticeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cmOperationsNotice.operationsNoticeDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return cmOperationsNotice.operationsNoticeDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// The holder is created, and stored as the view's tag, only for a fresh view; recycled
			// views get theirs back from the tag, which saves the findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_operations_notice_item, parent, false);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(position);
			viewHolder.cm_operations_notice_item_title.setText(operationsNoticeData.title);
			viewHolder.time.setText(operationsNoticeData.time);
			viewHolder.cm_operations_notice_item_content.setText(operationsNoticeData.content.trim());
			// The unread marker shows only while isRead is false.
			viewHolder.cm_operations_notice_item_important.setVisibility(operationsNoticeData.isRead ? View.GONE : View.VISIBLE);
			// Both branches set visibility, because a recycled row may still show or hide the
			// picture of the notice it held before.
			if (TextUtils.isEmpty(operationsNoticeData.thumbUrl)) {
				viewHolder.cm_operations_notice_item_img.setVisibility(View.GONE);
			} else {
				viewHolder.cm_operations_notice_item_img.setImageURL(operationsNoticeData.thumbUrl);
				viewHolder.cm_operations_notice_item_img.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class ViewHolder {
			TCImageView cm_operations_notice_item_img;
			TextView cm_operations_notice_item_important;
			TextView cm_operations_notice_item_title;
			TextView time;
			TextView cm_operations_notice_item_content;

			public ViewHolder(View convertView) {
				cm_operations_notice_item_img = (TCImageView) convertView.findViewById(R.id.cm_operations_notice_item_img);
				cm_operations_notice_item_important = (TextView) convertView.findViewById(R.id.cm_operations_notice_item_important);
				cm_operations_notice_item_title = (TextView) convertView.findViewById(R.id.cm_operations_notice_item_title);
				time = (TextView) convertView.findViewById(R.id.time);
				cm_operations_notice_item_content = (TextView) convertView.findViewById(R.id.cm_operations_notice_item_content);

				// This tag is what getView reads back when the view is recycled.
				convertView.setTag(this);
			}
		}
	}
}
