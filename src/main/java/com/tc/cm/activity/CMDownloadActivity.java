/*
 * Binds to CMDownloadService through the application context. Once connected, it copies the
 * service's CMDownloadData entries into a sorted list and registers onStateChangedListener on
 * each, so any state change redraws the list. The service's updateList refreshes the list again
 * when it is done. Taps, long presses and each row's right button act through doAction, open and
 * the delete dialog, on the service's entries and on CMData's current metro. Leaving depends on
 * how the list was opened. From the main screen it finishes, flagging CMMainFragment.needReLoad
 * when the city changed; otherwise it starts the main screen; with no metro at all it closes the
 * task. onDestroy removes the listeners and unbinds.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActivityAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.download.TCDownloadData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The city list (CMDownloadService's cities in orderIndex order): each city's size, data date and
 * state. The right button downloads, updates, cancels a download or opens the city; a tap on a
 * downloaded city opens it, a long press deletes its data. Extra KEY_IS_FROM_MAINPAGE: the main
 * screen is underneath.
 */
public class CMDownloadActivity extends CMActivity {

	public static final String KEY_IS_FROM_MAINPAGE = "KEY_IS_FROM_MAINPAGE";

	/**
	 * When true, leaving finishes back to the main screen below instead of starting a new one.
	 */
	private boolean isFromMainPage;
	// The metro the main screen showed when this list opened.
	private CMData.Metro mainPageMetro;

	/**
	 * Null until the service connects, and null again after onDestroy; the updateList callback
	 * checks it.
	 */
	private CMDownloadService cmDownloadService;
	/**
	 * This activity's sorted copy of the service's entries; the adapter reads only this list.
	 */
	private ArrayList<CMDownloadData> cmDownloadDatas = new ArrayList<CMDownloadData>();
	private DownloadAdapter downloadAdapter;

	private TCStatusListener onStateChangedListener = new TCStatusListener() {

		@Override
		public void onTCStatus(boolean readyOrFinished, Object obj) {
			// Any entry's change redraws every visible row, and getView reads each entry's state
			// afresh.
			downloadAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_listview_layout);

		isFromMainPage = getIntent().getBooleanExtra(KEY_IS_FROM_MAINPAGE, false);
		if (isFromMainPage) {
			// Kept so back can compare by reference: a different object means the city was
			// changed, refreshed or deleted here.
			mainPageMetro = CMData.getInstance().getMetro();
		}

		ListView listView = (ListView) findViewById(R.id.tc_simple_listview);
		downloadAdapter = new DownloadAdapter();
		listView.setAdapter(downloadAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMDownloadData cmDownloadData = cmDownloadDatas.get(position);
				// A tap on an idle downloaded city opens it even when an update is offered; the
				// update starts only from the right button. All other rows behave like the button.
				if (cmDownloadData.isDownloaded() && !cmDownloadData.isDownloading() && !cmDownloadData.isUnzipping()) {
					open(cmDownloadData);
				} else {
					doAction(cmDownloadData);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final CMDownloadData cmDownloadData = cmDownloadDatas.get(position);
				// Only idle downloaded cities can be deleted. Returning false leaves other long
				// presses unhandled.
				if (!cmDownloadData.isDownloaded() || cmDownloadData.isDownloading() || cmDownloadData.isUnzipping()) {
					return false;
				}
				tcActivityAbstractClass.getAlertDialogBuilder(false, null, true,
						getString(R.string.cm_r_u_sure2delete_data, cmDownloadData.name))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								cmDownloadData.delete();
								// The loaded metro may be the deleted city's.
								if (cmDownloadData.id == CMData.getInstance().getCurrentMetroAppId()) {
									CMData.getInstance().refreshMetroData();
								}
							}
						}).show();
				return true;
			}
		});

		// Bound through the application context and unbound through the same context in onDestroy.
		// BIND_AUTO_CREATE starts the service if it is not running.
		getApplicationContext().bindService(new Intent(cmApplication, CMDownloadService.class), cmDownloadServiceConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftAction(R.drawable.tc_action_bar_cross, TCActivityAbstractClass.DEFAULT_BG,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		tcActivityAbstractClass.setTitle("城市列表");
	}

	private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
			cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
			// The list is filled first from what the service already holds, then again once
			// updateList finishes.
			refreshList();
			cmDownloadService.updateList(new TCStatusListener() {

				@Override
				public void onTCStatus(boolean readyOrFinished, Object obj) {
					// The callback may come after onDestroy has cleared the service; the list is
					// then left alone.
					if (cmDownloadService != null) {
						refreshList();
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** Takes the service's cities again, in orderIndex order. */
	private void refreshList() {
		// Rebuilt from scratch, so cities the service no longer holds disappear.
		cmDownloadDatas.clear();
		for (TCDownloadData tcDownloadData : cmDownloadService.downloadDataHashMap.values()) {
			// Each entry gets this activity's listener, and onDestroy sets it back to null.
			tcDownloadData.setOnStateChangedListener(onStateChangedListener);
			cmDownloadDatas.add((CMDownloadData) tcDownloadData);
		}
		Collections.sort(cmDownloadDatas, new Comparator<CMDownloadData>() {

			@Override
			public int compare(CMDownloadData lhs, CMDownloadData rhs) {
				// Ascending orderIndex: indexes 3, 1, 2 sort to 1, 2, 3. Collections.sort is
				// stable, so equal indexes keep the map's iteration order.
				return lhs.orderIndex < rhs.orderIndex ? -1 : (lhs.orderIndex == rhs.orderIndex ? 0 : 1);
			}
		});
		downloadAdapter.notifyDataSetChanged();
	}

	/** What the right button does in the city's state. */
	private void doAction(final CMDownloadData cmDownloadData) {
		// Unzipping rows ignore both the button and the tap that falls through to here.
		if (cmDownloadData.isUnzipping()) {
			return;
		}
		if (cmDownloadData.isDownloading()) {
			tcActivityAbstractClass.getAlertDialogBuilder(false, null, true,
					getString(R.string.cm_r_u_sure2cancel_download, cmDownloadData.name))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs only after the user confirms.
							cmDownloadData.resetDownloadData();
						}
					}).show();
		} else if (cmDownloadData.isDownloaded() && !cmDownloadData.hasUpdate()) {
			open(cmDownloadData);
		} else {
			// Covers both a city never downloaded and an installed city with an update.
			cmDownloadData.start();
		}
	}

	/** Makes the city the current one and shows it on the main screen. */
	private void open(CMDownloadData cmDownloadData) {
		// Set before leaving, so the main screen, whether new or reloaded, shows this city.
		CMData.getInstance().setCurrentMetroAppId(cmDownloadData.id);
		if (isFromMainPage) {
			// The flag tells the main screen underneath to reload with the new city.
			CMMainFragment.needReLoad = true;
		} else {
			// Opened from the launch flow there is no main screen below, so one is started.
			startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		if (CMData.getInstance().getMetro() == null) {
			// No city to show: the app closes.
			Toast.makeText(cmApplication, R.string.cm_no_city_selected, Toast.LENGTH_SHORT).show();
			// finishAffinity closes this activity and every one below it in the task.
			ActivityCompat.finishAffinity(this);
		} else if (isFromMainPage) {
			// The current city was updated or deleted here.
			if (CMData.getInstance().getMetro() != mainPageMetro) {
				CMMainFragment.needReLoad = true;
			}
			finish();
		} else {
			// There is a city but no main screen below, so one is started before this activity
			// finishes.
			startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including open and back, plays the top-down close animation.
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}

	@Override
	protected void onDestroy() {
		// The listeners come off first, so a late state change cannot reach this activity's
		// adapter.
		if (cmDownloadService != null) {
			for (TCDownloadData tcDownloadData : cmDownloadService.downloadDataHashMap.values()) {
				tcDownloadData.setOnStateChangedListener(null);
			}
			// Cleared so a late updateList callback skips refreshList.
			cmDownloadService = null;
		}
		// Matches the bindService call that onCreate always makes on the same context.
		getApplicationContext().unbindService(cmDownloadServiceConnection);
		super.onDestroy();
	}

	/**
	 * Under 1 MiB the size is whole KiB rounded up: 1500 bytes gives (1500 + 1023) / 1024 = 2,
	 * "2K", and 0 gives "0K". From 1 MiB it has one decimal: 5,500,000 bytes gives "5.2M".
	 */
	private static String getFormattedSize(long size) {
		if (size < 1024 * 1024) {
			return (size + 1023) / 1024 + "K";
		}
		return String.format("%.1fM", size / (1024.0 * 1024.0));
	}

	private class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cmDownloadDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return cmDownloadDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids change whenever the list is re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view below is set on each bind, whether it is visible or
			// not.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_download_item, parent, false);
			}
			final CMDownloadData cmDownloadData = cmDownloadDatas.get(position);
			TextView cm_download_name = (TextView) convertView.findViewById(R.id.cm_download_name);
			View cm_download_size_date = convertView.findViewById(R.id.cm_download_size_date);
			TextView cm_download_done_date = (TextView) convertView.findViewById(R.id.cm_download_done_date);
			View cm_download_done_date_arrow = convertView.findViewById(R.id.cm_download_done_date_arrow);
			TextView cm_download_date = (TextView) convertView.findViewById(R.id.cm_download_date);
			TextView cm_download_size = (TextView) convertView.findViewById(R.id.cm_download_size);
			View cm_download_downloading_area = convertView.findViewById(R.id.cm_download_downloading_area);
			ProgressBar cm_download_progressbar = (ProgressBar) convertView.findViewById(R.id.cm_download_progressbar);
			TextView cm_download_percent = (TextView) convertView.findViewById(R.id.cm_download_percent);
			TextView cm_download_percent_info = (TextView) convertView.findViewById(R.id.cm_download_percent_info);
			TextView cm_download_right_text = (TextView) convertView.findViewById(R.id.cm_download_right_text);

			cm_download_name.setText(cmDownloadData.name);

			boolean isDownloaded = cmDownloadData.isDownloaded();
			boolean hasUpdate = cmDownloadData.hasUpdate();
			// Installed data: its date; an update or a city not yet downloaded: the offered date and size.
			cm_download_done_date.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
			// The text is set even when the view is hidden.
			cm_download_done_date.setText(getString(R.string.cm_date_format,
					cmDownloadService.getFormattedDate(cmDownloadData.getCurrent())));
			// The arrow appears between the installed date and the offered one only when there is
			// an update.
			cm_download_done_date_arrow.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
			// The offered date shows for a city not yet downloaded or one with an update.
			cm_download_date.setVisibility(!isDownloaded || hasUpdate ? View.VISIBLE : View.GONE);
			// The size is hidden when the service reports no size, 0 or less.
			cm_download_size.setVisibility((!isDownloaded || hasUpdate) && cmDownloadData.getTotalSize() > 0 ? View.VISIBLE : View.GONE);
			String upgradeDate = cmDownloadService.getFormattedDate(cmDownloadData.getUpgradeTo());
			// With an update the bare date follows the arrow; for a new city it is wrapped in
			// cm_date_format like the installed date.
			cm_download_date.setText(hasUpdate ? upgradeDate : getString(R.string.cm_date_format, upgradeDate));
			cm_download_size.setText(getFormattedSize(cmDownloadData.getTotalSize()));

			// While downloading, the progress area replaces the size and date line, and the button
			// offers cancel.
			if (cmDownloadData.isDownloading()) {
				cm_download_size_date.setVisibility(View.GONE);
				cm_download_downloading_area.setVisibility(View.VISIBLE);
				cm_download_progressbar.setProgress(cmDownloadData.getProgress());
				cm_download_percent.setText(cmDownloadData.getProgress() + "%");
				// 3,000,000 of 10,000,000 bytes downloaded shows "2.9M/9.5M".
				cm_download_percent_info.setText(getFormattedSize(cmDownloadData.getDownloadedSize()) + "/"
						+ getFormattedSize(cmDownloadData.getTotalSize()));
				setRightText(cm_download_right_text, R.string.cm_cancel, R.color.TextColorGray);
			} else {
				cm_download_size_date.setVisibility(View.VISIBLE);
				cm_download_downloading_area.setVisibility(View.GONE);
				// Checked in this order: a row that is unzipping shows that, even when it also has
				// an update.
				if (cmDownloadData.isUnzipping()) {
					setRightText(cm_download_right_text, R.string.cm_unzipping, R.color.TextColorGray);
				} else if (hasUpdate) {
					setRightText(cm_download_right_text, R.string.cm_has_update, R.color.cm_booking_orange);
				} else if (isDownloaded) {
					setRightText(cm_download_right_text, R.string.cm_downloaded_open, R.color.cm_notice_green);
				} else {
					setRightText(cm_download_right_text, R.string.cm_download, R.color.cm_blue);
				}
			}
			// The listener is set on every bind because a recycled row may have shown another
			// city.
			convertView.findViewById(R.id.cm_download_right).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doAction(cmDownloadData);
				}
			});
			return convertView;
		}

		private void setRightText(TextView textView, int textRes, int colorRes) {
			textView.setText(textRes);
			textView.setTextColor(getResources().getColor(colorRes));
		}
	}
}
