/*
 * Stateless static helpers shared by the TC classes. The stream routines close the stream they are
 * given once it is read and report failure through their return value (false, null or an empty
 * string) instead of throwing, except readAll, which the others build on. initDefaultList builds
 * on newestList and timestampOf to keep the newest bundled list file copied into a directory.
 */
package com.tc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/** Static helpers: files, streams, bitmaps, view measuring, network state, text and distance. */
public class TCUtil {

	/** The share chooser's rows (see TCActivityAbstractClass.getRecommendDialog). */
	public interface TCRecommendListener {

		public void onWeixinTimeline();

		public void onWeixin();

		public void onTencentWeibo();

		public void onSinaWeibo();

		public void onSMS();

		public void onMail();
	}

	/**
	 * The name of the newest list file "prefix + timestamp" in dir. When dir has none, or only
	 * older ones than the list in the assets, the asset's list is copied there first.
	 */
	public static String initDefaultList(AssetManager assetManager, String prefix, String dir) {
		// File.list returns null for a missing directory, which newestList treats as no files.
		String newest = newestList(new File(dir).list(), prefix);
		try {
			String asset = newestList(assetManager.list(""), prefix);
			// Example with prefix "list_": dir holds "list_100" and the assets hold "list_200", so
			// list_200 is copied into dir and returned; with equal timestamps the local file is
			// kept.
			if (asset != null && (newest == null || timestampOf(asset, prefix) > timestampOf(newest, prefix))) {
				// The file name is appended to dir directly, so dir must end with a separator;
				// when the copy fails the local newest, possibly null, is returned.
				if (inputStream2File(assetManager.open(asset), dir + asset)) {
					newest = asset;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newest;
	}

	private static String newestList(String[] names, String prefix) {
		String newest = null;
		if (names != null) {
			for (String name : names) {
				// Names that aren't list files give -1 and are skipped; on equal timestamps the
				// first name found is kept.
				if (timestampOf(name, prefix) >= 0 && (newest == null || timestampOf(name, prefix) > timestampOf(newest, prefix))) {
					newest = name;
				}
			}
		}
		return newest;
	}

	/** The timestamp after the prefix, or -1 when the name is no list file. */
	private static long timestampOf(String name, String prefix) {
		if (name.startsWith(prefix)) {
			try {
				// A name equal to the prefix leaves an empty rest, which fails to parse and gives
				// -1; a negative number parses but is then skipped by newestList.
				return Long.parseLong(name.substring(prefix.length()));
			} catch (NumberFormatException e) {
				// not a list file
			}
		}
		return -1;
	}

	/** Opens root + path when that file exists, else the asset path; null when neither opens. */
	public static InputStream getAssetSdcardInputStream(AssetManager assetManager, String root, String path) {
		try {
			File file = new File(root + path);
			// A file at root + path overrides the asset of the same path; root is joined without a
			// separator.
			if (file.exists()) {
				return new FileInputStream(file);
			}
			return assetManager.open(path);
		} catch (IOException e) {
			return null;
		}
	}

	/** The whole stream as UTF-8 text, closing it; "" when it can't be read. */
	public static String inputStream2String(InputStream is) {
		// A null stream, as getAssetSdcardInputStream returns on failure, gives the empty string.
		if (is == null) {
			return "";
		}
		try {
			return new String(readAll(is), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Writes the stream to path (parent directories made, file replaced) and closes it. */
	public static boolean inputStream2File(InputStream is, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed whether the copy finished or not; true is returned only
				// when every read and write finished.
				os.close();
				is.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The file's text, or null when it can't be read. */
	public static String file2String(String path) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also gives null.
			return new String(readAll(new FileInputStream(path)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** The stream's bytes; the stream is closed. */
	public static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Moves a file; across file systems it copies and deletes. */
	public static boolean renameFile(String from, String to) {
		File src = new File(from);
		// When renameTo fails the file is copied and the source deleted; a missing source throws
		// FileNotFoundException and gives false.
		if (src.renameTo(new File(to))) {
			return true;
		}
		try {
			// If the copy succeeds but the delete fails, false is returned with both files in
			// place.
			return inputStream2File(new FileInputStream(src), to) && src.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isKitkatOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Measures a view before layout, so that its getMeasured* sizes can be read: exact sizes from
	 * its layout params are kept, the rest is measured unbounded.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0: an exact width stays exact, while
		// MATCH_PARENT and WRAP_CONTENT are measured unbounded.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		// Only a positive height is exact; 0, MATCH_PARENT and WRAP_CONTENT measure the view at
		// its natural height.
		int heightSpec = p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	/** Draws a view that is in no window (e.g. just inflated) into a bitmap of its natural size. */
	public static Bitmap takeViewShot(View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		// Laid out at its measured size so draw has bounds; the view must measure above 0 both
		// ways, since createBitmap rejects a 0 size.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A price without needless decimals: 199.0 gives "199", 19.5 gives "19.5". */
	public static String getDecimal(double value) {
		// At most two decimals, rounded half-even by DecimalFormat's default: 19.999 gives "20";
		// the decimal separator follows the default locale.
		return new DecimalFormat("0.##").format(value);
	}

	public static double getDistance(double x1, double y1, double x2, double y2) {
		// Plain Euclidean distance in the units of the inputs: (0, 0) to (3, 4) gives 5.
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/** Decodes a picture file scaled down to fit maxWidth x maxHeight, keeping its aspect ratio. */
	public static Bitmap getBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size while halving again still covers both limits. Example: a 4000 x
		// 3000 picture into 800 x 600 stops at 4 (a step to 8 would give 500 wide, short of 800),
		// decoding 1000 x 750.
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// An unreadable or non-picture file decodes to null.
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio fits both limits: 1000 x 750 into 800 x 600 gives min(0.8, 0.8), so
		// the result is 800 x 600; a scale of 1 or more keeps the bitmap as decoded, never
		// enlarging it.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		bitmap.recycle();
		return scaled;
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	/** The bottom picture, scaled to the top one's width, placed below it. */
	public static Bitmap add2Bitmap(Bitmap top, Bitmap bottom) {
		int width = top.getWidth();
		// Integer arithmetic keeps the ratio: a 360 x 200 bottom under a 720-wide top becomes 720
		// x 400.
		int bottomHeight = bottom.getHeight() * width / bottom.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, top.getHeight() + bottomHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(top, 0, 0, null);
		canvas.drawBitmap(Bitmap.createScaledBitmap(bottom, width, bottomHeight, true), 0, top.getHeight(), null);
		return bitmap;
	}

	/** The address as a web link: an address without a scheme gets "http://". */
	public static String getHttpUrl(String url) {
		// Any text containing "://" counts as having a scheme and is returned unchanged, as is
		// null.
		if (url == null || url.contains("://")) {
			return url;
		}
		return "http://" + url;
	}

	/**
	 * Whether every character is a Chinese character; with allowDot, the middle dot that joins
	 * the parts of a transcribed name is allowed too.
	 */
	public static boolean isAllChinese(String text, boolean allowDot) {
		// An empty string has no character to fail, so it counts as all Chinese.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!(c >= '\u4e00' && c <= '\u9fa5') && !(allowDot && c == '\u00b7')) {
				return false;
			}
		}
		return true;
	}
}
