/*
 * Moves one package through three stages. download streams the reply into a fixed zip name under
 * the cache root. unzip expands that zip under the local root. installed records upgradeTo as the
 * new current version and deletes the zip. download and unzip block and run on TCDownloadData's
 * worker threads, while installed, clearCache and setCurrent run on the UI thread. Subclasses can
 * give the URL late through onDownload and react to an install through onUpdateLatestTimeStamp.
 */
package com.tc.download;

import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One package of a TCDownloadData: fetched into the cache directory, then unzipped into the local
 * root. The installed version (current) is kept in a file in the local root, so it survives a
 * restart and goes when the root is deleted. Versions are timestamps in seconds; 0 means nothing
 * is installed.
 */
public abstract class TCDownloadTask {

	public static interface OnTCDownloadDoneListener {
		public void onTCDownloadDone(boolean isOK);
	}

	private static final String CURRENT_FILE = "tcdownload_current";
	private static final String CACHE_FILE = "download.zip";

	private final String cacheRoot;
	private final String downloadUrl;
	private final String localRoot;
	private int current;
	private int upgradeTo;
	private long updateSize;
	/**
	 * Volatile because the download thread writes it while getProgress() on the UI thread reads
	 * it.
	 */
	private volatile long downloadedSize;

	/** downloadUrl: what onDownload() gives unless a subclass says otherwise. */
	public TCDownloadTask(String cacheRoot, String downloadUrl, String localRoot, int upgradeTo, long updateSize) {
		this.cacheRoot = cacheRoot;
		this.downloadUrl = downloadUrl;
		this.localRoot = localRoot;
		this.upgradeTo = upgradeTo;
		this.updateSize = updateSize;
		// File names are appended to the roots as plain strings, so a root without a trailing
		// separator puts its files beside the directory, not in it. A missing file gives version
		// 0, and so does unparsable text.
		String saved = TCUtil.file2String(localRoot + CURRENT_FILE);
		try {
			current = saved == null ? 0 : Integer.parseInt(saved.trim());
		} catch (NumberFormatException e) {
			current = 0;
		}
	}

	/** The URL to fetch. */
	protected String onDownload() {
		return downloadUrl;
	}

	/** Called on the UI thread once the package is installed and current is upgradeTo; the result is not used. */
	protected int onUpdateLatestTimeStamp() {
		return 0;
	}

	public int getCurrent() {
		return current;
	}

	public int getUpgradeTo() {
		return upgradeTo;
	}

	public void setUpgradeTo(int upgradeTo) {
		this.upgradeTo = upgradeTo;
	}

	/** Expected size of the package, in bytes. */
	public long getUpdateSize() {
		return updateSize;
	}

	public void setUpdateSize(long updateSize) {
		this.updateSize = updateSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	/** Blocking: fetches the package into the cache, running onProgress as it grows; false when it did not arrive or was cancelled. */
	boolean download(AtomicBoolean cancelled, Runnable onProgress) {
		// Reset so that a retry counts from zero.
		downloadedSize = 0;
		String url = onDownload();
		// A null or empty URL, or a failed GET, returns false before the cache is touched.
		// TCNetUtil has already read the whole reply into memory, so progress below tracks the
		// copy to disk, not the network.
		InputStream inputStream = url == null || url.length() == 0 ? null : TCNetUtil.httpGet2InputStream(url, null, false);
		if (inputStream == null) {
			return false;
		}
		new File(cacheRoot).mkdirs();
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(cacheRoot + CACHE_FILE);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = inputStream.read(buffer)) != -1) {
				// Cancellation is checked once per 8 KB chunk. Returning here leaves a partial zip
				// in the cache until clearCache().
				if (cancelled.get()) {
					return false;
				}
				outputStream.write(buffer, 0, n);
				downloadedSize += n;
				onProgress.run();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(outputStream);
			close(inputStream);
		}
	}

	/** Blocking: unpacks the downloaded package over the local root. */
	boolean unzip() {
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(cacheRoot + CACHE_FILE));
			// The trailing separator stops a sibling from passing the prefix test. With root
			// /d/map, the entry "../map2/x" resolves to /d/map2/x, which does not start with
			// "/d/map/", so unzip returns false.
			String root = new File(localRoot).getCanonicalPath() + File.separator;
			ZipEntry entry;
			boolean any = false;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				File file = new File(localRoot + entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					return false;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// The parent is created here because an archive may list a file without
					// listing its directory.
					file.getParentFile().mkdirs();
					OutputStream outputStream = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = zipInputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, n);
						}
					} finally {
						outputStream.close();
					}
				}
				any = true;
			}
			// An archive with no entries counts as a failure.
			return any;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(zipInputStream);
		}
	}

	/** Records the version now installed (UI thread). */
	void installed() {
		// The zip is deleted first, then the version is written, then the hook runs. current
		// already equals upgradeTo when onUpdateLatestTimeStamp is called.
		clearCache();
		setCurrent(upgradeTo);
		onUpdateLatestTimeStamp();
	}

	void setCurrent(int current) {
		this.current = current;
		// Deleting the file makes the next constructor read 0 again.
		if (current == 0) {
			TCUtil.deleteFile(localRoot + CURRENT_FILE);
		} else {
			TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(current).getBytes()), localRoot + CURRENT_FILE);
		}
	}

	/** Drops the downloaded package. */
	void clearCache() {
		downloadedSize = 0;
		TCUtil.deleteFile(cacheRoot + CACHE_FILE);
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}
}
