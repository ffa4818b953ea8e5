/*
 * Keeps one shared instance that holds the notice list and its unread count. refresh downloads the
 * list on a background thread for the metro id captured at call time, and marks each notice read
 * if its id is in the read-id file. Back on the UI thread it swaps in the new list and recounts
 * unread. setRead appends an id to that file once and updates the in-memory flags and count.
 * Callers therefore set the metro id before refresh and read unReadCount after the listener fires.
 */
package com.tc.cm;

import android.os.AsyncTask;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The operator notices of the current city, newest first, from the backend. A notice counts as
 * read once setRead was called for it; the read ids are kept in a file under appFileRoot.
 */
public class CMOperationsNotice {

	public static final String OPERATIONS_NOTICE_URL = "https://service.metroguide.example/restsvcs/operationsnotice/cityId/%1$d";
	private static final String READ_FILE = "operations_notice_read";

	/**
	 * Created lazily by getInstance and cleared by release.
	 */
	private static CMOperationsNotice instance;

	public List<OperationsNoticeData> operationsNoticeDatas = new ArrayList<OperationsNoticeData>();
	public int unReadCount;
	private int currentMetroId;
	/**
	 * Holds only the latest refresh, so release cancels just that one.
	 */
	private AsyncTask<Void, Void, ArrayList<OperationsNoticeData>> refreshTask;

	public static synchronized CMOperationsNotice getInstance() {
		if (instance == null) {
			instance = new CMOperationsNotice();
		}
		return instance;
	}

	/** Stops a running refresh and forgets the notices; the next getInstance() starts afresh. */
	public void release() {
		if (refreshTask != null) {
			// cancel(true) interrupts the background fetch; a cancelled AsyncTask runs onCancelled
			// instead of onPostExecute, so the listener is not called.
			refreshTask.cancel(true);
		}
		synchronized (CMOperationsNotice.class) {
			instance = null;
		}
	}

	public void setCurrentMetroId(int metroAppId) {
		currentMetroId = metroAppId;
	}

	/** Fetches the current city's notices; the listener hears (on the UI thread) whether that worked. */
	public void refresh(final TCStatusListener tcStatusListener) {
		// Captured so the request and the staleness check in onPostExecute both use the city that
		// was asked for, even if setCurrentMetroId runs in between.
		final int metroId = currentMetroId;
		refreshTask = new AsyncTask<Void, Void, ArrayList<OperationsNoticeData>>() {
			@Override
			protected ArrayList<OperationsNoticeData> doInBackground(Void... params) {
				String json = TCNetUtil.httpGet2String(String.format(OPERATIONS_NOTICE_URL, metroId), null, true);
				// A null body means the request failed; null is returned and the listener hears
				// false.
				if (json == null) {
					return null;
				}
				try {
					JSONArray notices = new JSONObject(json).getJSONArray("notices");
					List<String> readIds = getReadIds();
					ArrayList<OperationsNoticeData> datas = new ArrayList<OperationsNoticeData>();
					for (int i = 0; i < notices.length(); i++) {
						JSONObject notice = notices.getJSONObject(i);
						OperationsNoticeData data = new OperationsNoticeData();
						// getInt makes a notice without a numeric id fail the whole parse, while a
						// missing text field becomes an empty string through optString.
						data.id = notice.getInt("id");
						data.time = notice.optString("time");
						data.title = notice.optString("title");
						data.content = notice.optString("content");
						data.thumbUrl = notice.optString("thumbUrl");
						// Read ids are stored as text lines, so the int id is compared as its
						// decimal string.
						data.isRead = readIds.contains(String.valueOf(data.id));
						datas.add(data);
					}
					return datas;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<OperationsNoticeData> datas) {
				// A reply for a city that is no longer current is dropped.
				if (metroId != currentMetroId) {
					return;
				}
				if (datas != null) {
					// On failure the previous list and count stay unchanged.
					operationsNoticeDatas = datas;
					countUnread();
				}
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(datas != null, datas);
				}
			}
		}.execute();
	}

	/** Marks a notice read (it was opened). */
	public void setRead(int id) {
		List<String> readIds = getReadIds();
		// Skipping known ids keeps the file free of duplicates; opening in append mode adds one
		// line per new id.
		if (!readIds.contains(String.valueOf(id))) {
			try {
				FileOutputStream outputStream = new FileOutputStream(CMApplication.appFileRoot + READ_FILE, true);
				outputStream.write((id + "\n").getBytes("UTF-8"));
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (OperationsNoticeData data : operationsNoticeDatas) {
			if (data.id == id) {
				data.isRead = true;
			}
		}
		countUnread();
	}

	private void countUnread() {
		int count = 0;
		for (OperationsNoticeData data : operationsNoticeDatas) {
			if (!data.isRead) {
				count++;
			}
		}
		unReadCount = count;
	}

	private static List<String> getReadIds() {
		String read = TCUtil.file2String(CMApplication.appFileRoot + READ_FILE);
		// A null read means no ids yet; Arrays.asList gives a fixed-size list, which is used here
		// only for contains.
		return read == null ? new ArrayList<String>() : Arrays.asList(read.split("\n"));
	}

	public static class OperationsNoticeData {
		public int id;
		/** "yyyy-MM-dd HH:mm". */
		public String time;
		public String title;
		public String content;
		public String thumbUrl;
		public boolean isRead;
	}
}
