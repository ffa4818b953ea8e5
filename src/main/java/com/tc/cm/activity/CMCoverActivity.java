/*
 * Asks CMData for the current metro off the main thread, which loads the city data. Back on the
 * main thread it picks the next screen from the first-run flag and whether a metro exists. It
 * starts that screen without a transition and finishes.
 */
package com.tc.cm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.tc.TCActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;

/**
 * The launcher: shows the cover while the current city's data loads, then opens the welcome
 * pages on the first run, the city list when no city data is usable, or the main screen; then
 * it finishes, so the next screen is the base of the task.
 */
public class CMCoverActivity extends TCActivity {

	private static final String KEY_IS_FIRST_RUN = "KEY_IS_FIRST_RUN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Only whether a metro exists is passed on.
				return CMData.getInstance().getMetro() != null;
			}

			@Override
			protected void onPostExecute(Boolean hasMetro) {
				// The user may have left the cover while the data loaded; then nothing is started.
				if (isFinishing()) {
					return;
				}
				SharedPreferences sharedPreferences = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
				// The default true makes a fresh install the first run. The flag is cleared before
				// the welcome pages open, so they show only once even if the user leaves them
				// early.
				if (sharedPreferences.getBoolean(KEY_IS_FIRST_RUN, true)) {
					sharedPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, false).commit();
					startActivity(new Intent(getApplicationContext(), CMWelcomeActivity.class)
							.putExtra(CMWelcomeActivity.KEY_NEED_GOTO_DOWNLOAD_LIST, !hasMetro));
				} else if (!hasMetro) {
					startActivity(new Intent(getApplicationContext(), CMDownloadActivity.class));
				} else {
					startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
				}
				// No transition, so the cover gives way to the next screen directly.
				overridePendingTransition(0, 0);
				finish();
			}
		}.execute();
	}
}
