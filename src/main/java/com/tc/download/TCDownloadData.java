/*
 * Tracks a group of tasks through download and unzip. start() runs each task's blocking download
 * on a new thread and posts the outcome to the main looper. onTCDownloadDone then either hands
 * over to the listener given to init or resets. doUnzip runs the same way and records versions
 * when it posts back. isDownloading and isUnzipping gate start(). A cancel flag made for each
 * start lets reset and delete drop a result that is still in flight. Installed state is read from
 * each task's current version.
 */
package com.tc.download;

import android.os.Handler;
import android.os.Looper;

import com.tc.TCStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data kept in a local root and brought by one or more TCDownloadTasks: start() downloads them
 * off the UI thread, onTCDownloadDone reports the result, and the done listener given to init
 * (called on success only) goes on with doUnzip. Every callback runs on the UI thread.
 */
public abstract class TCDownloadData implements TCDownloadTask.OnTCDownloadDoneListener {

	protected final String localDataRoot;
	private ArrayList<TCDownloadTask> tcDownloadTasks = new ArrayList<TCDownloadTask>();
	private TCDownloadTask.OnTCDownloadDoneListener onTCDownloadDoneListener;
	private TCStatusListener onStateChangedListener;
	private boolean isDownloading;
	private boolean isUnzipping;
	/**
	 * Holds the flag of the latest start() only. The old flag is captured by its own thread, so
	 * setting this one never touches a run that was started before.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();
	private Handler handler = new Handler(Looper.getMainLooper());

	protected TCDownloadData(String localDataRoot, TCDownloadService tcDownloadService) {
		this.localDataRoot = localDataRoot;
	}

	/**
	 * Until init the task list is empty, so isDownloaded() is false and both sizes are 0.
	 */
	protected void init(ArrayList<TCDownloadTask> tcDownloadTasks, TCDownloadTask.OnTCDownloadDoneListener onTCDownloadDoneListener) {
		this.tcDownloadTasks = tcDownloadTasks;
		this.onTCDownloadDoneListener = onTCDownloadDoneListener;
	}

	/** Told (on the UI thread, with this data as obj) whenever progress or state changes. */
	public void setOnStateChangedListener(TCStatusListener onStateChangedListener) {
		this.onStateChangedListener = onStateChangedListener;
	}

	/**
	 * Needs every task to have a nonzero installed version. One task at 0 gives false. So does an
	 * empty list, through the final check.
	 */
	public boolean isDownloaded() {
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.getCurrent() == 0) {
				return false;
			}
		}
		return !tcDownloadTasks.isEmpty();
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public boolean isUnzipping() {
		return isUnzipping;
	}

	/** Installed, and a newer version is offered. */
	public boolean hasUpdate() {
		if (!isDownloaded()) {
			return false;
		}
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			// Any difference counts, not only a higher offered version.
			if (tcDownloadTask.getCurrent() != tcDownloadTask.getUpgradeTo()) {
				return true;
			}
		}
		return false;
	}

	/** Bytes to download. */
	public long getTotalSize() {
		long size = 0;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			size += tcDownloadTask.getUpdateSize();
		}
		return size;
	}

	public long getDownloadedSize() {
		long size = 0;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			size += tcDownloadTask.getDownloadedSize();
		}
		return size;
	}

	/** Downloaded share in percent, 0 to 100. */
	public int getProgress() {
		long total = getTotalSize();
		// Multiplying before dividing keeps small shares. For example, 500000 of 2000000 bytes
		// gives 50000000 / 2000000 = 25. min() caps the value at 100 when more bytes arrive than
		// were expected. A total of 0 gives 0 instead of a division by zero.
		return total <= 0 ? 0 : (int) Math.min(100, getDownloadedSize() * 100 / total);
	}

	/** Starts the download; false when a download or unzip is already running. */
	public boolean start() {
		if (isDownloading || isUnzipping) {
			return false;
		}
		// The flag is set on the calling thread before the worker starts, so a second start()
		// right after is refused.
		isDownloading = true;
		final AtomicBoolean cancel = new AtomicBoolean();
		cancelled = cancel;
		stateChanged();
		// Run on the download thread: the state listener hears of each new percent.
		final Runnable onProgress = new Runnable() {
			// Starts at -1 so that the first chunk always reports, even at 0%.
			private int progress = -1;

			@Override
			public void run() {
				int now = getProgress();
				if (progress != now) {
					progress = now;
					// Posted because this runs on the download thread, and the listener is called
					// only from the main looper.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stateChanged();
						}
					});
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				boolean isOK = true;
				// Tasks are fetched in list order. The first failure stops the loop, so later
				// tasks are not fetched at all.
				for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
					isOK = tcDownloadTask.download(cancel, onProgress);
					if (!isOK) {
						break;
					}
				}
				final boolean result = isOK;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// After reset or delete this flag is set. The result is then dropped and
						// onTCDownloadDone does not run for this download.
						if (!cancel.get()) {
							onTCDownloadDone(result);
						}
					}
				});
			}
		}.start();
		return true;
	}

	/** The download ended: on success the done listener goes on, on failure the download is reset. */
	@Override
	public void onTCDownloadDone(boolean isOK) {
		isDownloading = false;
		if (isOK) {
			stateChanged();
			if (onTCDownloadDoneListener != null) {
				onTCDownloadDoneListener.onTCDownloadDone(true);
			}
		} else {
			// resetDownloadData clears the cache of every task, including packages that did
			// arrive, so a retry fetches them all again.
			resetDownloadData();
		}
	}

	/**
	 * Unpacks the downloaded packages into the local root off the UI thread. On success each task
	 * records its new version; the listener then gets the result.
	 */
	protected void doUnzip(final TCStatusListener tcStatusListener) {
		// Set before the worker starts, so start() refuses a download until the posted result
		// clears the flag.
		isUnzipping = true;
		stateChanged();
		new Thread() {
			@Override
			public void run() {
				boolean isOK = true;
				for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
					isOK = tcDownloadTask.unzip();
					if (!isOK) {
						break;
					}
				}
				final boolean result = isOK;
				handler.post(new Runnable() {
					@Override
					public void run() {
						isUnzipping = false;
						// On success each task deletes its zip and records upgradeTo as current.
						// On failure only the zips go and current stays as it was, so the data has
						// to be downloaded again.
						for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
							if (result) {
								tcDownloadTask.installed();
							} else {
								tcDownloadTask.clearCache();
							}
						}
						stateChanged();
						if (tcStatusListener != null) {
							tcStatusListener.onTCStatus(result, null);
						}
					}
				});
			}
		}.start();
	}

	/** Stops a running download and drops what was downloaded; installed data stays. */
	public void resetDownloadData() {
		// Only the latest start's flag is set. That is the only download that can still be
		// running.
		cancelled.set(true);
		isDownloading = false;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			tcDownloadTask.clearCache();
		}
		stateChanged();
	}

	/** Stops a running download and removes the local root with the installed data. */
	public void delete() {
		cancelled.set(true);
		isDownloading = false;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			tcDownloadTask.clearCache();
			// Version 0 deletes the version file. deleteDir below then removes the whole root
			// anyway.
			tcDownloadTask.setCurrent(0);
		}
		deleteDir(new File(localDataRoot));
		stateChanged();
	}

	private void stateChanged() {
		if (onStateChangedListener != null) {
			// Always reports true, with this object as obj.
			onStateChangedListener.onTCStatus(true, this);
		}
	}

	/**
	 * Depth-first, because File.delete() fails on a directory that still has entries. listFiles()
	 * gives null for a plain file, which ends the recursion.
	 */
	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}
}
