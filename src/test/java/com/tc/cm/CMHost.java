package com.tc.cm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.download.TCDownloadData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app under Robolectric, as a device and its system would do it:
 * storage mounted, the app's services created when an activity binds them, each started
 * activity created in turn, and a screenshot and the visible texts of a screen.
 */
public final class CMHost {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private CMHost() {
	}

	/**
	 * Mounts the storage and registers the app's services, so that binding them connects. As in a
	 * new process, no metro is loaded yet (CMData's singleton outlives a test).
	 */
	public static void boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CMData.getInstance().refreshMetroData();
		Application app = RuntimeEnvironment.getApplication();
		// Each service is built once, and the binder from its onBind is what every later
		// bindService for that intent receives, so all binders share one service instance.
		for (Class<? extends Service> cls : new Class[] {CMDownloadService.class, CMService.class}) {
			Intent intent = new Intent(app, cls);
			Service service = Robolectric.buildService(cls, intent).create().get();
			// Robolectric connects a bindService call only for an intent registered this way;
			// without it, an activity that binds these services never gets its connection.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		}
	}

	/**
	 * Downloads the cities as the city list does and makes the first one current, then boots the
	 * host as a new process would; the next start from the launcher skips the welcome pages.
	 */
	public static void install(int... ids) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built directly rather than bound, so its downloads run outside boot's registration; boot
		// afterwards registers fresh service instances.
		CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
		for (int id : ids) {
			TCDownloadData city = service.downloadDataHashMap.get(id);
			city.start();
			// Cities install one at a time, each fully unpacked before the next starts.
			waitForInstalled(city);
		}
		// The first id becomes current, so an empty ids array throws
		// ArrayIndexOutOfBoundsException here, after any downloads.
		CMData.getInstance().setCurrentMetroAppId(ids[0]);
		// commit writes synchronously, so the flag is stored before boot and before any activity
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_IS_FIRST_RUN", false).commit();
		boot();
	}

	/** Waits until the city's package is downloaded and unpacked. */
	public static void waitForInstalled(final TCDownloadData city) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A finished download is not enough: the city counts as installed only once
				// unpacking is also over.
				return city.isDownloaded() && !city.isUnzipping();
			}
		});
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			// The intent must name an explicit component; its class is loaded by name, and a
			// missing class becomes a RuntimeException.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup drives create, start, resume and visibility; the idle that follows runs
			// whatever those callbacks posted.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the main screen and waits for its home page, which it builds once the metro has loaded. */
	public static Activity startMain() throws Exception {
		final Activity main = start(new Intent(RuntimeEnvironment.getApplication(), CMMainActivity.class));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list view exists only after the home page is built, so its presence marks
				// the end of loading.
				return main.findViewById(R.id.main_list) != null;
			}
		});
		return main;
	}

	/** Starts the app from its launcher and follows it to the main screen, which it comes to with a city installed. */
	public static Activity launch(long quietMs) throws Exception {
		Activity activity = follow(start(new Intent(RuntimeEnvironment.getApplication(), CMCoverActivity.class)), quietMs);
		assertTrue(activity instanceof CMMainActivity);
		return activity;
	}

	/** Follows the activities that this one starts, each in turn, and returns the last one started. */
	public static Activity follow(Activity activity, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// getNextStartedActivity removes the intent it returns, and intents without a
			// component are dropped without starting anything.
			if (next != null && next.getComponent() != null) {
				activity = start(next);
				// The deadline restarts on every new activity, so a chain is followed link by
				// link. With timeoutMs 500, a screen that starts another after 300 ms is followed,
				// and the last one is returned after 500 ms with no further start.
				end = System.currentTimeMillis() + timeoutMs;
			} else {
				// Real sleep, so background threads get time to finish work that may lead to the
				// next start.
				Thread.sleep(50);
			}
		}
		return activity;
	}

	/** Runs what is queued on the main thread. */
	public static void idle() {
		// Runs only tasks already due, without moving the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread for the time given, as it passes on a device. */
	public static void idleFor(long ms) {
		// Advances the looper clock, so tasks posted with delays inside the span run and
		// SystemClock moves forward with them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main thread until the condition holds; background threads run meanwhile. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The 30-second cap is wall-clock time; fail throws AssertionError out of the loop.
		long end = System.currentTimeMillis() + 30000;
		// Checked before any idle, so a condition that already holds returns at once.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits for an alert dialog to be shown and returns the latest one. */
	public static AlertDialog waitForAlert() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// Any dialog shown before the call also satisfies the wait, so the one returned may
		// predate it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Lays the activity's window out at the screen's size and writes it as a PNG (needs GraphicsMode NATIVE). */
	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// EXACTLY specs force the full screen size whatever the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Measures and lays the view out at a phone screen's size. */
	public static void layout(View view) {
		// Uses a fixed 720×1280, unlike screenshot, which uses the display metrics.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
	}

	/** The text of the activity's text view. */
	public static String text(Activity activity, int id) {
		// Throws if the id is absent or its view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false when the view or any ancestor is not visible, so a whole hidden subtree
		// is skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out; an EditText is a TextView and counts too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			// Depth-first, with a parent's own text before its children's, which gives top-down
			// layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
